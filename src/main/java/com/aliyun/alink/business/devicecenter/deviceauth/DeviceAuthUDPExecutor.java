/*
 * Handles the device side of binding authorization over one UDP socket. It sends JSON commands to
 * a fixed host and port, and passes each datagram from that host to a listener as a string. The
 * socket is opened lazily by whichever send or receive method runs first and is then shared by all
 * of them. The send loops and the receive loop block their thread until an interrupt or close ends
 * them, so callers run them on separate threads and call close to release them.
 */
package com.aliyun.alink.business.devicecenter.deviceauth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tools.ALog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * 通过udp与设备收发绑定授权指令.
 */
public class DeviceAuthUDPExecutor {
    /**
     * volatile so loops on other threads see the socket once openSocket publishes it.
     */
    private volatile DatagramSocket socket;                                     // udp通讯包.
    /**
     * Resolved from host in openSocket. It is both the send target and the filter for received
     * packets.
     */
    private InetAddress address = null;
    private String host = null;                                                 // 目标ip.
    private int port = -1;                                                      // 目标端口.
    private DatagramPacket sendPacket = null;
    private DatagramPacket recvPacket = null;

    public interface IDeviceAuthUDPRecvListener {
        void onReceive(String message);
    }

    public DeviceAuthUDPExecutor(String host_, int port_) throws RuntimeException {
        host = host_;
        port = port_;
        // validateConfig only returns true or throws, so construction fails by exception on an
        // empty host or a port outside 0 to 65535.
        if (!validateConfig()) {
        }
    }

    private boolean validateConfig() {
        if (TextUtils.isEmpty(host)) {
            throw new RuntimeException("DeviceAuthUDPExecutor,host empty");
        }
        if (port < 0 || port > 65535) {
            throw new RuntimeException("DeviceAuthUDPExecutor,port error");
        }
        return true;
    }

    /**
     * Synchronized with close. The null check means concurrent first calls from several loops
     * create just one socket.
     */
    private synchronized void openSocket() {
        if (socket != null) {
            return;
        }
        ALog.d("DeviceAuthUDPExecutor", "initSocket()");
        if (!validateConfig()) {
            return;
        }

        DatagramSocket newSocket = null;
        try {
            address = InetAddress.getByName(host);
            // The socket is created unbound so setReuseAddress takes effect before bind. It binds
            // the local port equal to the device port, and is shared only once bound.
            newSocket = new DatagramSocket(null);
            newSocket.setReuseAddress(true);
            newSocket.bind(new InetSocketAddress(port));
            socket = newSocket;
            ALog.d("DeviceAuthUDPExecutor", "initSocket(),init done");
        } catch (Exception e) {
            ALog.d("DeviceAuthUDPExecutor", "initSocket(),error" + e);
            if (newSocket != null) {
                newSocket.close();
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * 循环向设备发送获取uuid的指令,阻塞直到线程被中断.
     *
     * @throws RuntimeException
     */
    public void acquireUUID() throws RuntimeException {
        ALog.d("DeviceAuthUDPExecutor", "acquireUUID");
        if (socket == null) {
            openSocket();
        }
        try {
            String command = "{\"method\":\"getUuid\"}";
            byte[] content = command.getBytes("UTF-8");
            sendPacket = new DatagramPacket(content, content.length, address, port);
            // Resends every second. An interrupt during sleep, or a send on a closed socket,
            // throws out of the loop, and the method then returns normally after logging.
            while (true) {
                // 这里需要循环发送.
                socket.send(sendPacket);
                ALog.d("DeviceAuthUDPExecutor", "send 1 time");
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            ALog.d("DeviceAuthUDPExecutor", "acquireUUID(),error," + e);
        }
    }

    /**
     * 循环向设备发送绑定授权token.
     */
    public void sendBindAuthToken(String authToken) throws RuntimeException {
        ALog.d("DeviceAuthUDPExecutor", "sendBindAuthToken()");
        if (TextUtils.isEmpty(authToken)) {
            throw new RuntimeException("DeviceAuthUDPExecutor,authToken is empty!");
        }

        // The token check comes before the socket opens, so an empty token opens nothing.
        if (socket == null) {
            openSocket();
        }
        try {
            Map<String, Object> stringObjectMap = new HashMap<String, Object>();
            stringObjectMap.put("method", "setBindingAuthToken");
            stringObjectMap.put("authToken", authToken);
            // Building the JSON from a map makes fastjson escape the token as a JSON string.
            JSONObject jsonObject = new JSONObject(stringObjectMap);
            String command = jsonObject.toJSONString();
            ALog.d("DeviceAuthUDPExecutor", "sendAuthToken()");
            byte[] content = command.getBytes("UTF-8");
            sendPacket = new DatagramPacket(content, content.length, address, port);
            while (true) {
                socket.send(sendPacket);
                ALog.d("DeviceAuthUDPExecutor", "send 1 time");
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            ALog.d("DeviceAuthUDPExecutor", "sendBindAuthToken(),error," + e);
        }
    }

    /**
     * 回复设备已收到绑定结果,发送两次.
     */
    public void ackBindResul() {
        ALog.d("DeviceAuthUDPExecutor", "ackBindResul");
        if (socket == null) {
            openSocket();
        }
        try {
            String command = "{\"method\":\"notifyBindingResultResponse\",\"code\":\"0\"}";
            byte[] content = command.getBytes("UTF-8");
            sendPacket = new DatagramPacket(content, content.length, address, port);
            // Two sends 100 ms apart, not a loop, so the method returns after about 100 ms.
            socket.send(sendPacket);
            Thread.sleep(100);
            socket.send(sendPacket);
        } catch (Exception e) {
            ALog.d("DeviceAuthUDPExecutor", "ackBindResul(),error," + e);
        }
    }

    /**
     * 接收数据,接收到的都丢给listener进行处理.
     */
    public void recvData(IDeviceAuthUDPRecvListener listener) throws RuntimeException {
        ALog.d("DeviceAuthUDPExecutor", "recvData()");
        if (listener == null) {
            return;
        }
        if (!validateConfig()) {
            return;
        }

        if (socket == null) {
            openSocket();
        }
        try {
            // Datagrams longer than 1024 bytes are cut to the buffer size.
            byte[] buf = new byte[1024];
            recvPacket = new DatagramPacket(buf, buf.length);
            String data = "";
            while (true) {
                try {
                    ALog.d("DeviceAuthUDPExecutor", "recvData(),recv...");
                    socket.receive(recvPacket);
                } catch (Exception e) {
                    // Receive errors are logged and the loop keeps waiting, until close ends it.
                    ALog.d("DeviceAuthUDPExecutor", "recvData(),recv error," + e);
                    if (socket.isClosed()) {
                        break;
                    }
                    continue;
                }
                // Packets from any other host are dropped. With no resolved address, every packet
                // is dropped.
                if (address == null || !address.equals(recvPacket.getAddress())) {
                    ALog.d("DeviceAuthUDPExecutor", "recvData(),ignore packet from " + recvPacket.getAddress());
                    continue;
                }
                // Only the bytes just received are decoded, using the platform default charset.
                data = new String(recvPacket.getData(), recvPacket.getOffset(), recvPacket.getLength());
                if (!TextUtils.isEmpty(data)) {
                    ALog.d("DeviceAuthUDPExecutor", "recvData(),recv=" + data);
                    listener.onReceive(data);
                }
            }
        } catch (Exception e) {
            ALog.d("DeviceAuthUDPExecutor", "recvData(),error," + e);
        }
    }

    /**
     * 关闭socket,结束收发循环.
     */
    public synchronized void close() {
        // The socket field is kept after close, so openSocket will not reopen it and the instance
        // cannot be used again.
        if (socket != null) {
            socket.close();
        }
    }

}
