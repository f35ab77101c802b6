/*
 * Carries configuration bytes to a device by writing them into the SSIDs of hidden open networks
 * that the phone saves and scans for. The constructor appends the CRC byte and splits the data
 * into 15-byte chunks. Each chunk becomes one SSID: "OMNI", the chunk index, a fixed byte, then
 * Base64 of the chunk. Each send call adds the next SSID in turn and starts a scan. clearNetworkId
 * removes saved networks whose SSID starts with "OMNI", including leftovers from earlier runs.
 */
package com.seltalin.omnicfgprivatelib.utils;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.util.ArrayList;
import java.util.List;

class SmrtCfgProber {
	private final static int maxPacketCount = 8;
	private final static int chunkSize = 15;
	private WifiManager wifiManager;
	private ArrayList<String> packets;
	private int sendIndex;
	
	public SmrtCfgProber(WifiManager wifiManager, byte[] configData, int crc8){
		this.wifiManager = wifiManager;
		sendIndex = 0;
		initPackets(configData, crc8);
		clearNetworkId();
	}
	
	private void initPackets(byte[] configData, int crc8){
		packets = new ArrayList<String>();
		byte[] mergeData = mergeDataWithCrc(configData, crc8);
		// Rounds up; 20 merged bytes make 2 packets, and the second is padded with 10 bytes of
		// 0x30. Reaching the threshold only logs a message, and every packet is still built.
		int packetCount = (mergeData.length + chunkSize - 1) / chunkSize;
		if(packetCount >= maxPacketCount){
			DebugMessage.getInstance().debug("Data over 120 bytes...", DebugMessage.DEBUG_NORMAL);
		}
		for(int idx = 0; idx < packetCount; idx++){
			StringBuilder builder = new StringBuilder();
			builder.append("OMNI");
			builder.append(String.format("%02x", idx));
			builder.append(String.format("%02x", 82));
			byte[] chunkData = new byte[chunkSize];
			for(int i = 0; i < chunkSize; i++){
				int position = (idx * chunkSize) + i;
				if(position < mergeData.length){
					chunkData[i] = mergeData[position];
				} else {
					chunkData[i] = 0x30;
				}
			}
			// Fifteen bytes encode to exactly 20 Base64 characters with no padding, so each SSID
			// is 4 + 2 + 2 + 20 = 28 characters, within the 32-byte SSID limit.
			byte[] bytes = Base64.encodeToString(chunkData, Base64.NO_WRAP).getBytes();
			for(byte b : bytes){
				builder.append((char)b);
			}
			packets.add(builder.toString());
		}
	}
	
	private byte[] mergeDataWithCrc(byte[] configData, int crc8){
		byte[] result = new byte[configData.length + 1];
		System.arraycopy(configData, 0, result, 0, configData.length);
		result[result.length - 1] = (byte)(crc8 & 0xFF);
		return result;
	}
	
	public void send(){
		if(wifiManager == null){
			DebugMessage.getInstance().debug("WifiManager is null in smartconfig method", DebugMessage.DEBUG_NORMAL);
			return;
		}

	    // Cycles through the packets in order. mergeData always has at least the CRC byte, so
	    // there is at least one packet to take the modulo over.
	    String ssid = packets.get(sendIndex++ % packets.size());
	    DebugMessage.getInstance().debug("Probe SSID = " + ssid, DebugMessage.DEBUG_NORMAL);
		try{
			WifiConfiguration config = new WifiConfiguration();
			config.allowedAuthAlgorithms.clear();
			config.allowedGroupCiphers.clear();
			config.allowedKeyManagement.clear();
			config.allowedPairwiseCiphers.clear();
			config.allowedProtocols.clear();
			
			config.SSID = "\"" + ssid + "\"";
			// A hidden SSID makes the platform probe for this name actively while it scans.
			config.hiddenSSID = true;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			// Removing an earlier entry with the same SSID keeps a single saved network per packet
			// name.
			WifiConfiguration tempConfig = this.isExsits(ssid);
			if (tempConfig != null) {
			    wifiManager.removeNetwork(tempConfig.networkId);
	        }

		    int netId = wifiManager.addNetwork(config);
		    // addNetwork returns -1 on failure; this packet is then skipped until its next turn.
		    if(netId == -1){
		    	return;
		    }
		    wifiManager.enableNetwork(netId, false);
		    wifiManager.startScan();
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}
	
	private WifiConfiguration isExsits(String SSID) {  
	    List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();  
	    for (WifiConfiguration existingConfig : existingConfigs) {  
	        // Saved SSIDs are stored in quotes, so the comparison quotes the plain name.
	        if (existingConfig.SSID.equals("\"" + SSID + "\"")) {  
	            return existingConfig;  
	        }  
	    }  
	    return null;  
	}
	
	public void clearNetworkId() {
		DebugMessage.getInstance().debug("clearNetworkId()", DebugMessage.DEBUG_NORMAL);
		List<WifiConfiguration> networkList = wifiManager.getConfiguredNetworks();
		if (networkList != null) {
			for (WifiConfiguration config : networkList) {
				String ssid = config.SSID.replace("\"","");

				if (ssid.startsWith("OMNI")){
					wifiManager.removeNetwork(config.networkId);
				}
			}
		}
		DebugMessage.getInstance().debug("clearNetworkId() finished", DebugMessage.DEBUG_NORMAL);
	}
}
