/*
 * Runs a background loop that pushes configuration data through two channels: probe SSIDs from
 * SmrtCfgProber and SmrtCfgSisoSender's send. init builds the config bytes and CRC that both
 * channels share, and it should come before startSender, since the loop skips a null channel. Each
 * pass sleeps for the hybrid delay and then sends once on each channel until running is cleared.
 * stopSender joins the thread, drops both channels and clears the singleton, so the next
 * getInstance returns a new sender.
 */
package com.seltalin.omnicfgprivatelib.utils;

import android.net.wifi.WifiManager;

import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import com.seltalin.omnicfgprivatelib.system.DebugMessage;

class SmrtCfgSender implements Runnable {

	public static SmrtCfgSender instance = null;

	private SmrtCfgProber prober;
	private SmrtCfgSisoSender sisoSender;
	private Thread senderThread;
	private boolean started; // indicate thread started
	private volatile boolean running; // indicate thread running
	private static final int udpPort = 4208;

	private SmrtCfgSender(){}

	public static SmrtCfgSender getInstance() {
		if(instance == null){
			instance = new SmrtCfgSender();
		}
		return instance;
	}
	
	public void init(WifiManager wm, String ssid, String password) {
		byte[] configData = createConfigData(ssid, password);
		int crc8 = getCrc8(configData, configData.length);
		prober = new SmrtCfgProber(wm, configData, crc8);
		sisoSender = new SmrtCfgSisoSender(configData, crc8);
	}
	
	/**
	 * Layout is total length, device mode, SSID length, SSID bytes, password length, password
	 * bytes. "ab" and "1234" give 10 bytes: 0a, mode, 02, 'a', 'b', 04, '1', '2', '3', '4'.
	 * Lengths are cast to byte, so a value above 255 wraps.
	 */
	private byte[] createConfigData(String ssid, String password) {
		byte[] ssidByteArray = ssid.getBytes();
		byte[] pwdByteArray = password.getBytes();
		int ssidLength = ssidByteArray.length;
		int pwdLength = pwdByteArray.length;
		int configDataLength = ssidLength + pwdLength + 4;
		byte[] configData = new byte[configDataLength];
		int index = 0;
		configData[index++] = (byte)configDataLength;
		configData[index++] = (byte)OmniSetting.getDeviceMode();
		configData[index++] = (byte)ssidLength;
		for (byte o : ssidByteArray) {
			configData[index++] = o;
		}
		configData[index++] = (byte)pwdLength;
		for (byte o : pwdByteArray) {
			configData[index++] = o;
		}
		
		return configData;
	}

	private int getCrc8(byte[] data, int len){
		int crc = 0;
		for(int i = 0; i < len; ++i) {
			// Masking after the shift drops the sign extension of negative bytes, keeping the
			// register within 16 bits.
			crc = crc ^ (data[i] << 8 & 0xFFFF);
			for(int j = 0; j < 8; ++j) {
				// When bit 15 is set, the XOR with 0x8380 clears it before the shift, so the
				// register never grows past 16 bits. The result is bits 8–15.
				if((crc & 0x8000) != 0) {
					crc = crc ^ 0x8380;
				}
				crc = crc << 1;
			}
		}

		crc = (crc >> 8) & 0xFF;
		DebugMessage.getInstance().debug("Crc = " + crc, DebugMessage.DEBUG_NORMAL);
		return crc;
	}

	/**
	 * The started flag makes repeat calls do nothing until stopSender resets it.
	 */
	public void startSender() {
		if(started){
			return;
		}
		startThread();
		started = true;
	}

	public void stopSender() {
		if(!started){
			return;
		}
		stopThread();
		if(prober != null){
			prober = null;
		}
		if(sisoSender != null){
			sisoSender.stop();
			sisoSender = null;
		}
		if(instance != null){
			instance = null;
		}
		started = false;
	}

	private void startThread(){
		running = true;
		senderThread = new Thread(this);
		senderThread.start();
	}

	/**
	 * Clears running before joining, so the loop can exit. The join is retried after an interrupt
	 * until the thread has ended.
	 */
	private void stopThread(){
		running = false;
		boolean join = true;
		if(senderThread != null){
			while(join){
				try {
					senderThread.join();
					join = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void run(){
		// The delay is read once, so a change to the hybrid delay setting applies only to the next
		// start.
		int delayTime = Constants.Threshold.getHybridDelayTime();
		while(running){
			try {
				if (delayTime != 0) {
					Thread.sleep(delayTime);
				}
				
				sendNotifyProbe(); 
				sendSmartConfigPacket();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void sendNotifyProbe(){
		if(prober != null){
			prober.send();
		}
	}
	
	private void sendSmartConfigPacket(){
		if(sisoSender != null){
			sisoSender.send();
		}
	}
	
}
