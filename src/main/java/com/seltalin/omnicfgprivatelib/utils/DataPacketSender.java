/*
 * Sends UDP datagrams of a chosen length, filled with ASCII '1' bytes, to port 9 of one IPv4 or
 * IPv6 address with a chosen traffic class. Callers set the length and the address first, call
 * send or sendIPv6 repeatedly, and call stop to close the socket. The socket and packet are built
 * on the first send and reused afterward, so changes to the length or address made later do not
 * reach the packet.
 */
package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

/**
 * Implement for send data packet with different data packet length.
 */
class DataPacketSender {
    private final static int PACKET_PORT = 9;
    private   int dataLength;
    private   MulticastSocket socket;
    private DatagramPacket packet;
    private InetAddress address;
    private int trafficClass;
    public enum Result {
        Success,
        SocketCreateFailed,
        SendFailed
    }

    public void setDataLength(int length) {
        dataLength = length;
    }

    /**
     * addr holds the first octet in its lowest byte, and int2Bytes reverses it into network order;
     * if the address cannot be built, the previous address is kept.
     */
    public void initWithAddress(int addr, int trafficClass) {
        this.trafficClass = trafficClass;
        try {
            address = Inet4Address.getByAddress(int2Bytes(addr));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes the value big-endian, then swaps the bytes end for end to give little-endian.
     * Example: 0x0100A8C0 becomes C0 A8 00 01, which is 192.168.0.1.
     */
    private byte[] int2Bytes(int value) {
        byte[] rst = ByteBuffer.allocate(4).putInt(value).array();
        for (int i = 0; i < rst.length/2; i++) {
            byte tmp = rst[i];
            rst[i] = rst[rst.length-i-1];
            rst[rst.length-i-1] = tmp;
        }
        return rst;
    }

    public void initWithIPv6Address(String addr, int trafficClass) {
        this.trafficClass = trafficClass;
        try {
            address = Inet6Address.getByName(addr);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public Result send() {
        return sendSpecifiedDataLength();
    }

    public final static int MULTICAST_FIRST_OCTET = 224;
    public final static int DEFAULT_VALUE = 0;

    private Result sendSpecifiedDataLength() {
        // The socket is built lazily, on the first call only; a failure leaves socket null, so the
        // next call tries creation again.
        if (socket == null) {
            if (!createSocket()) {
                DebugMessage.getInstance().debug("Create IPv4 socket failed", DebugMessage.DEBUG_NORMAL);
                return Result.SocketCreateFailed;
            }
        }

        try {
            // Applied before every send so a changed trafficClass takes effect; DatagramSocket
            // rejects values outside 0 to 255 with IllegalArgumentException, which is not caught
            // here.
            socket.setTrafficClass(trafficClass);
            if (packet != null) {
                socket.send(packet);
            }
        } catch (IOException e) {
            DebugMessage.getInstance().debug("Exception: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            e.printStackTrace();
            return Result.SendFailed;
        }
        return Result.Success;
    }

    private boolean createSocket() {
        try {
            // The no-argument constructor binds an ephemeral local port.
            socket = new MulticastSocket();
            StringBuilder builder = new StringBuilder(dataLength);
            for (int i=0;i<dataLength;++i) {
                builder.append("1");
            }
            // The payload is dataLength ASCII '1' bytes, so the datagram carries exactly
            // dataLength bytes; a length of zero gives an empty datagram.
            packet = new DatagramPacket(builder.toString().getBytes(), dataLength, address, PACKET_PORT);
        } catch (IOException e) {
            DebugMessage.getInstance().debug("Exception: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same flow as send, except that a first call builds the socket through createIPv6Socket.
     */
    public Result sendIPv6() {
        return sendSpecifiedDataLengthIPv6();
    }

    private Result sendSpecifiedDataLengthIPv6() {
        if (socket == null) {
            if (!createIPv6Socket()) {
                DebugMessage.getInstance().debug("Create IPv6 socket failed", DebugMessage.DEBUG_NORMAL);
                return Result.SocketCreateFailed;
            }
        }
        try {
            socket.setTrafficClass(trafficClass);
            if (packet != null) {
                socket.send(packet);
            }
        } catch (IOException e) {
            DebugMessage.getInstance().debug("Exception: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            e.printStackTrace();
            return Result.SendFailed;
        }
        return Result.Success;
    }

    private boolean createIPv6Socket() {
        try {
            socket = new MulticastSocket();
            Enumeration<NetworkInterface> interfaces =
                    NetworkInterface.getNetworkInterfaces();
            // Picks the first interface whose display name is wlan0 so multicast leaves through
            // it; if none matches, the system default interface is used.
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.getDisplayName().equals("wlan0")) {
                    socket.setNetworkInterface(networkInterface);
                    break;
                }
            }
            StringBuilder builder = new StringBuilder(dataLength);
            for (int i=0;i<dataLength;++i) {
                builder.append("1");
            }
            packet = new DatagramPacket(builder.toString().getBytes(), dataLength, address, PACKET_PORT);
        } catch (IOException e) {
            DebugMessage.getInstance().debug("Exception: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Closes the socket but keeps the reference, so a later send uses the closed socket and
     * reports SendFailed.
     */
    public void stop() {
        if (socket != null && !socket.isClosed())
            socket.close();
    }
}
