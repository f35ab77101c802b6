package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.util.ArrayList;

/**
 * A SISO Sender is used when there is only one SISO sender going to transmit a data.
 * This SISO sender will commit many IPv4 and IPv6 DataPacketSender.
 * For IPv4, it will sends data to 224.xx.xx.xx
 * For IPv6, it will sends data to ff02::66xx:xxxx
 *
 */
class SmrtCfgSisoSender {
	/**
	 * Each packet's data length is its index plus this base, so the receiver can recover the pair
	 * index from length alone (pair 0 sends length 10, pair 3 sends length 13).
	 */
	private static final int BASE_DATA_LENGTH = 10;
	private static final int SEND_ROUNDS = 3;
	private ArrayList<DataPacketSender> ipv4Senders = new ArrayList<>();
	private ArrayList<DataPacketSender> ipv6Senders = new ArrayList<>();
	private int sendIndex;
	private int packetCount;

	public SmrtCfgSisoSender(byte[] data, int fillInValue) {
		initSettings();
		initPackets(data, fillInValue);
	}

	private void initSettings() {
		sendIndex=0;
		ipv4Senders.clear();
		ipv6Senders.clear();
	}

	private void initPackets(byte[] data, int fillInValue) {
		int index=0;

		// The loop runs over length+1 bytes, so 3 data bytes give pairs at i=0 and i=2, and 4 data
		// bytes give pairs at i=0, 2 and 4.
		for (int i=0; i < data.length+1; i += 2) {
			int b0, b1;
			if ((i + 2) < (data.length+1)) {
				// Take a pair of byte
				b0 = data[i] & 0xFF;
				b1 = data[i+1] & 0xFF;
			}
			else {
				// When length+1 is odd the data is fully consumed, so the last pair is just the
				// fill value and a zero; otherwise the last data byte is paired with the fill
				// value.
				if ((data.length + 1) % 2 != 0) {
					b0 = fillInValue & 0xFF;
					b1 = 0 & 0xFF;
				}
				else {
					b0 = data[i] & 0xFF;
					b1 = fillInValue & 0xFF;
				}
			}

			DataPacketSender sender  = getIPv4SenderFromIndex(index, (byte)b0, (byte)b1);
			sender.setDataLength(index+BASE_DATA_LENGTH);

			sender = getIPv6SenderFromIndex(index, (byte)b0, (byte)b1);
			sender.setDataLength(index+BASE_DATA_LENGTH);
			index++;
		}

		// send() takes indexes modulo this count, which is at least 1 because the loop always runs
		// once, even for empty data.
		packetCount = index;
	}

	private DataPacketSender getIPv4SenderFromIndex(int index, byte b0, byte b1) {
		DataPacketSender sender = new DataPacketSender();
		if (index < ipv4Senders.size()) {
			// A zero pair means lookup only: send() passes zeros to fetch an existing sender
			// instead of building one.
			if (b0 == 0 && b1 == 0)
				sender = ipv4Senders.get(index);
			else {
				// Address bytes are packed with the first octet (224) in the lowest byte
				int ipaddr = DataPacketSender.MULTICAST_FIRST_OCTET;
				ipaddr += (index<<8) + ((b0&0xFF)<<16) + ((b1&0xFF)<<24);
				sender.initWithAddress(ipaddr, 0);
				ipv4Senders.add(sender);
			}
		}
		else {
			int ipaddr = DataPacketSender.MULTICAST_FIRST_OCTET;
			ipaddr += (index<<8) + ((b0&0xFF)<<16) + ((b1&0xFF)<<24);
			sender.initWithAddress(ipaddr, 0);
			ipv4Senders.add(sender);
		}
		return sender;
	}

	private DataPacketSender getIPv6SenderFromIndex(int index, byte b0, byte b1) {
		DataPacketSender sender = new DataPacketSender();
		if (index < ipv6Senders.size()) {
			if (b0 == 0 && b1 == 0)
				sender = ipv6Senders.get(index);
			else {
				// Example: index 2 with bytes 0x12, 0x34 gives FF02::6602:1234.
				String ipaddr = "FF02::66" + String.format("%02x:%02x%02x", index, b0&0xFF, b1&0xFF);
				sender.initWithIPv6Address(ipaddr, 0);
				ipv6Senders.add(sender);
			}
		}
		else {
			String ipaddr = "FF02::66" + String.format("%02x:%02x%02x", index, b0&0xFF, b1&0xFF);
			sender.initWithIPv6Address(ipaddr, 0);
			ipv6Senders.add(sender);
		}
		return sender;
	}

	public void send() {
		for (int i=0; i<SEND_ROUNDS; i++) {
			// IPv4 walks the pairs forward while IPv6 walks them backward, so with 3 packets the
			// rounds pair index 0 with 2, 1 with 1, and 2 with 0.
			if (getIPv4SenderFromIndex(sendIndex % packetCount, (byte)0, (byte)0).send() == DataPacketSender.Result.SendFailed)
				DebugMessage.getInstance().debug("Send IPv4 packet failed", DebugMessage.DEBUG_NORMAL);
			if (getIPv6SenderFromIndex(((packetCount-1)-(sendIndex % packetCount)), (byte)0, (byte)0).sendIPv6() == DataPacketSender.Result.SendFailed)
				DebugMessage.getInstance().debug("Send IPv6 packet failed", DebugMessage.DEBUG_NORMAL);
			// sendIndex persists across calls, so each send() picks up where the last one stopped,
			// three packets at a time.
			sendIndex++;
		}
	}

	public void stop() {
		for (DataPacketSender one: ipv4Senders) {
			one.stop();
		}

		for (DataPacketSender one: ipv6Senders) {
			one.stop();
		}
	}
}
