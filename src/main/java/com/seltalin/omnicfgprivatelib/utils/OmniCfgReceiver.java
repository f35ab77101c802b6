/*
 * Holds what is known about one discovered device, built from one of three sources: a Wi‑Fi scan
 * name plus a colon-separated hex data string, an mDNS ServiceInfo, or a JSON UDP broadcast with
 * its sender address. The scan source keeps the split hex pairs in bssidArray, and later getters
 * decode bits and bytes from that array, so they need an object built from a scan. The service and
 * broadcast sources set findByService, and getAddress then returns the stored address instead of
 * decoding bytes. Callers move the flags through an apply cycle, and two CountDownTimers gate
 * re-applying and count down the device's config timeout.
 */
package com.seltalin.omnicfgprivatelib.utils;

import android.os.CountDownTimer;

import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import javax.jmdns.ServiceInfo;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class OmniCfgReceiver {
	private String wifiName;
	private String wifiData;
	private String[] bssidArray;
	private String ssidMac;
	private String deviceMac;
	private int seqNum = 1; // response cmd have range 1-63 change by ending
	private long timeStamp = 0;
	private int scanNonce = 0;
	private ServiceInfo serviceInfo;
	private String serviceAddress;
	private String servicePort;
	private boolean findByProbe = false;
	private boolean findByService = false;
	private boolean needAuthPass = false;
	private boolean havePassAuth = false;
	private boolean pureStaMode = false;
	private boolean cmdSuccess = true;
	private boolean config = false;
	private boolean connect = false;
	private boolean permitApply = true;
	private boolean noResponse = false;
	private boolean haveApply = false;
	private boolean controlValid = true;
	private boolean needScanAgain = false;
	private boolean haveWifiStatus = false;
	private boolean connectBeforeApply = false;
	private boolean preNotApMode = false;
	private String version = "";
	private String strVid = "", strPid = "";
	private int vendorId = -1, productId = -1;
	private boolean supportConfigTimeout = false;
	private int configTimeout = 0;
	private CountDownTimer configTimeoutTimer;
	private long startGetStatusTime = -1;
	/*DeviceApInfo*/
	private String deviceApInfo;
	private int deviceApType = -1;
	/* for signal wifi */
	public static final int WIFI_SECURITY_NONE = -1;
	public static final int WIFI_SECURITY_WEP = 0;
	public static final int WIFI_SECURITY_WPA_TKIP = 1;
	public static final int WIFI_SECURITY_WPA_AES = 2;
	public static final int WIFI_SECURITY_WPA_TKIP_AES = 3;
	//UDP
	private JSONObject jsonUdpData;
	private InetAddress udpAddress;
	private boolean currentConfig;
	private boolean validBroadcast;
	
	public OmniCfgReceiver(){
		
	}
	
	public OmniCfgReceiver(ServiceInfo serviceInfo){
		this.serviceInfo = serviceInfo;
		parseServiceInfo(serviceInfo);
	}
	
	/**
	 * Returns early when the name lacks the "OMNI" prefix or pair 1 is "00", leaving bssidArray or
	 * the identity fields unset. For a name "OMNIa1b2c3d4e5f6", ssidMac is "a1b2c3d4e5f6" and
	 * deviceMac becomes "a1:b2:c3:d4:e5:f6". The colon is skipped only at i == 10, so the suffix
	 * is expected to be 12 hex digits.
	 */
	public OmniCfgReceiver(String wifiName, String wifiData){
		if(!wifiName.startsWith("OMNI")) return;
		bssidArray = wifiData.split(":");
		if(bssidArray[1].equals("00")) return;
		
		this.wifiName = wifiName;
		this.wifiData = wifiData;
		ssidMac = wifiName.substring(4);
		deviceMac = "";
		for(int i=0; i < ssidMac.length(); i += 2){
			deviceMac += ssidMac.substring(i, i+2);
			if(i != 10) deviceMac += ":";
		}
		String seqHighDigit = bssidArray[1].substring(0, 1);
		String seqLowDigit = bssidArray[1].substring(1, 2);
		// Equals pair 1's byte value shifted right by 2. For "2d": 2*4 + 13/4 = 11, the same as
		// 0x2d >> 2. The two low bits that are left over are what getResponseCmd returns.
		seqNum = Byte.parseByte("0"+seqHighDigit, 16) * 4  + Byte.parseByte("0"+seqLowDigit, 16) / 4;
		// Each hex digit is parsed alone, so it fits in a byte as 0–15. Bit 2 of pair 0's low
		// digit marks a failed command, and bit 0 of its high digit marks that a password is
		// needed.
		Byte b = Byte.parseByte("0" + bssidArray[0].substring(1, 2), 16);
		int result = (b >> 2) & 1;
		if(result == 1) cmdSuccess = false;
		b = Byte.parseByte("0" + bssidArray[0].substring(0, 1), 16);
		result = b  & 1;
		if(result == 1) needAuthPass = true;
		findByProbe = true;
		pureStaMode = false;
	}
	
	public OmniCfgReceiver(JSONObject jsonUdpData, InetAddress udpAddress) throws JSONException {
		this.jsonUdpData = jsonUdpData;
		this.udpAddress = udpAddress;
		parseBroadcastInfo(jsonUdpData, udpAddress);
	}
	
	/**
	 * Copies the scan-derived identity and auth flag from another receiver. bssidArray, seqNum and
	 * cmdSuccess are not copied, so the decoding getters still read this object's own array.
	 */
	protected void parseProbeInfo(OmniCfgReceiver oCR){
		wifiName = oCR.getWifiName();
		wifiData = oCR.getWifiData();
		ssidMac = oCR.getSsidMac();
		deviceMac = oCR.getDeviceMac();
		needAuthPass = oCR.isNeedAuthPass();
		findByProbe = true;
		pureStaMode = false;
	}
	
	protected void parseServiceInfo(ServiceInfo serviceInfo){
		wifiName = serviceInfo.getName();
		// The MAC hex starts at index 8 of the service name here, not at index 4 as in the scan
		// constructor.
		ssidMac = wifiName.substring(8);
		deviceMac = "";
		for(int i=0; i < ssidMac.length(); i += 2){
			deviceMac += ssidMac.substring(i, i+2);
			if(i != 10) deviceMac += ":";
		}
		serviceAddress = serviceInfo.getHostAddresses()[0];
		servicePort = String.valueOf(serviceInfo.getPort());
		
		String localIp = serviceInfo.getPropertyString("lan_ip");
		version = serviceInfo.getPropertyString("ver");
		strVid = serviceInfo.getPropertyString("sw_vid");
		if(strVid != null && !strVid.isEmpty())
			vendorId = Integer.parseInt(strVid, 16);
		strPid = serviceInfo.getPropertyString("sw_pid");
		if(strPid != null && !strPid.isEmpty())
			productId = Integer.parseInt(strPid, 16);
		
		/* after probe should add check if localip is not equal to serviceAddress, then means station mode.
		 * some AP mode devices sometime may response probe, but not want it can conifgure easlity */
		if(serviceAddress.equals(localIp) && !OmniSetting.isInDirectMode()){
			// Returning here leaves config, connect, pureStaMode and findByService at their
			// defaults.
			return;
		}
		config = true;
		haveWifiStatus = true;
		connect = true;
		pureStaMode = true;
		findByService = true;
	}
	
	/*UDP format*/
	protected void parseBroadcastInfo(JSONObject broadcastInfo, InetAddress adress) throws JSONException{
		// getString throws JSONException for a missing key, so every key read here must be present
		// in the broadcast.
		wifiName = broadcastInfo.getString("name");
		ssidMac = wifiName.substring(8);
		deviceMac = "";
		for(int i=0; i < ssidMac.length(); i += 2){
			deviceMac += ssidMac.substring(i, i+2);
			if(i != 10) deviceMac += ":";
		}
		serviceAddress = adress.getHostAddress();
		version = broadcastInfo.getString("version");
		strVid = broadcastInfo.getString("sw_vid");
		if(strVid != null && !strVid.isEmpty())
			vendorId = Integer.parseInt(strVid, 16);
		strPid = broadcastInfo.getString("sw_pid");
		if(strPid != null && !strPid.isEmpty())
			productId = Integer.parseInt(strPid, 16);
		config = true;
		connect = true;
		haveWifiStatus = true;
		pureStaMode = true;
		findByService = true;
		// Once a broadcast has set currentConfig to true, a later parse on the same object never
		// clears it.
		if(!currentConfig){
			currentConfig = broadcastInfo.getString("new_conf").equals("1");
		}
		
		// Reads "ver", a different key from the "version" string stored above.
		validBroadcast = broadcastInfo.getString("ver").equals("1");
		
	}
	
	/**
	 * Wraps past Constants.MAX_SEQ_NUM back to 1, so the counter never holds 0.
	 */
	protected void plusSeqNum(){
		seqNum++;
		if(seqNum > Constants.MAX_SEQ_NUM) seqNum = 1;
	}
	
	protected int getSeqNum(){
		return seqNum;
	}
	
	protected void setSeqNum(int seqNum){
		this.seqNum = seqNum;
	}
	
	protected long getTimeStamp() {
		return timeStamp;
	}

	protected void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	protected int getScanNonce(){
		return scanNonce;
	}
	
	protected void setScanNonce(int scanNonce){
		this.scanNonce = scanNonce;
	}
	
	/**
	 * Joins pairs 2–5 into one 32-bit hex value, e.g. "12:34:56:78" gives 0x12345678. Values above
	 * 7fffffff make parseInt throw NumberFormatException.
	 */
	protected int getDeviceNonce(){
		String str = bssidArray[2] + bssidArray[3] + bssidArray[4] + bssidArray[5];
		return Integer.parseInt(str, 16);
	}
	
	protected String getWifiName() {
		return wifiName;
	}
	
	public String getSsidMac() {
		return ssidMac;
	}
	
	public String getDeviceMac() {
		return deviceMac;
	}
	
	/**
	 * Low hex digit of pair 5, so the value is 0–15.
	 */
	protected int getWifiStatus(){
		Byte b = Byte.parseByte("0" + bssidArray[5].substring(1, 2), 16);
		return b;
	}
	
	/**
	 * High hex digit of pair 0 without its lowest bit (the password flag), giving 0–7.
	 */
	protected int getDetailWifiStatus(){
		Byte b = Byte.parseByte("0" + bssidArray[0].substring(0, 1), 16);
		return b >> 1 ;
	}
	
	public void setHaveWifiStatus(boolean haveWifiStatus) {
		this.haveWifiStatus = haveWifiStatus;
	}

	public boolean isHaveWifiStatus() {
		return haveWifiStatus;
	}
	
	public String getAddress(){
		if(!findByService){
			String ip = bssidArray[2] + bssidArray[3] + bssidArray[4] + bssidArray[5];
			serviceAddress = "";
			for(int i=0; i < ip.length(); ){
				Integer octet = Integer.parseInt(ip.substring(i, i+2), 16);
				serviceAddress += octet;
				i += 2;
				if(i != 8) serviceAddress += ".";
			}
		}
		return serviceAddress;
	}
	
	protected boolean isCmdSuccess() {
		return cmdSuccess;
	}
	
	protected void resetCmdSuccess(){
		this.cmdSuccess = true;
	}

	public void setConfig(boolean config) {
		this.config = config;
	}

	public boolean isConfig() {
		return config;
	}

	public void setConnect(boolean connect) {
		this.connect = connect;
	}

	public boolean isConnect() {
		return connect;
	}
	
	protected int getResponseCmd(){
		Byte b = Byte.parseByte("0" + bssidArray[1].substring(1, 2), 16);
		return b % 4;
	}
	
	/**
	 * Bit 3 of pair 0's low digit can only set config; it never clears it.
	 */
	public void checkIsConfiged(){
		Byte b = Byte.parseByte("0" + bssidArray[0].substring(1, 2), 16);
		int result = (b >> 3) & 1;
		if(result == 1) config = true;
	}
	
	public void setStartGetStatusTime(long startSec){
		startGetStatusTime = startSec;
	}
	
	protected long getStartGetStatusTime(){
		return startGetStatusTime;
	}

	/**
	 * Blocks applying at once. A one-shot timer, whose tick interval equals its length, re-enables
	 * it after APPLY_MIN_INTERVAL_TIME.
	 */
	public void applyPermitCountDown(){
		this.permitApply = false;
		new CountDownTimer(Constants.Threshold.APPLY_MIN_INTERVAL_TIME,Constants.Threshold.APPLY_MIN_INTERVAL_TIME) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
			
			@Override
			public void onFinish() {
				permitApply = true;
			}
		}.start();
	}
	
	public boolean isPermitApply() {
		return permitApply;
	}
	
	protected String getWifiData() {
		return wifiData;
	}

	protected boolean isNeedAuthPass() {
		return needAuthPass;
	}

	public void setHavePassAuth(boolean havePassAuth) {
		this.havePassAuth = havePassAuth;
	}

	public boolean isHavePassAuth() {
		return havePassAuth;
	}
	
	public void setFindByProbe(boolean findByProbe) {
		this.findByProbe = findByProbe;
	}

	protected boolean isFindByProbe() {
		return findByProbe;
	}
	public boolean isFindByService() {
		return findByService;
	}
	
	public boolean isPureStaMode() {
		return pureStaMode;
	}

	public void setPureStaMode(boolean pureStaMode) {
		this.pureStaMode = pureStaMode;
	}

	protected ServiceInfo getServiceInfo(){
		return serviceInfo;
	}
	
	public String getServiceAddress() {
		return serviceAddress;
	}

	protected String getVersion() {
		return version;
	}

	/**
	 * Pairs 2–3 give the vendor id and pairs 4–5 the product id. For "12:34:ab:cd" that is 4660
	 * and 43981.
	 */
	protected void initVendorAndProduct() {
		strVid = bssidArray[2] + bssidArray[3];
		strPid = bssidArray[4] + bssidArray[5];
		vendorId = Integer.parseInt(strVid, 16);
		productId = Integer.parseInt(strPid, 16);
	}

	protected String getStrVid() {
		return strVid;
	}

	protected String getStrPid() {
		return strPid;
	}

	public int getVendorId() {
		return vendorId;
	}
	
	public int getProductId() {
		return productId;
	}
	
	/**
	 * Takes a snapshot of the current connect flag, so it has to run before connect is cleared.
	 */
	public void setIsConnectBeforeApply(){
		connectBeforeApply = connect;
	}

	protected boolean isConnectBeforeApply() {
		return connectBeforeApply;
	}

	protected String[] getArrayBssid(){
		return bssidArray;
	}


	/**
	 * Reads the passed array, not the field. Both flags can only be set here. The earlier timer is
	 * cancelled first so that only one counts down.
	 */
	protected void checkIsSupportConfigTimeout(String[] bssidArray) {
		Byte b = Byte.parseByte("0" + bssidArray[0].substring(1, 2), 16);
		int result = (b >> 3) & 1;
		if(result == 1) preNotApMode = true;
		b = Byte.parseByte("0" + bssidArray[2].substring(0, 1), 16);
		result = (b >> 3) & 1;
		if(result == 1) supportConfigTimeout = true;
		
		if(configTimeoutTimer != null) configTimeoutTimer.cancel();
		if(supportConfigTimeout){
			// The timeout is 12 bits: the low digit of pair 2 followed by pair 3. With pair 2 "80"
			// and pair 3 "1e", support is on and "01e" gives 30 seconds. A value of 2 or less
			// marks control as invalid.
			String timeoutHex = bssidArray[2].substring(1, 2) + bssidArray[3];
			configTimeout = Integer.parseInt(timeoutHex, 16);
			if(configTimeout <= 2) controlValid = false;
			// Runs one second longer than the timeout and decrements once per tick. It cancels
			// itself at zero, and onFinish forces 0 in case a tick was missed.
			configTimeoutTimer =  new CountDownTimer((configTimeout+1) * 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					if(configTimeout > 0) configTimeout--;
					if(configTimeout == 0){
						cancel();
					}
				}
				@Override
				public void onFinish() {
					configTimeout = 0;
				}
			};
			configTimeoutTimer.start();
		}
	}

	public void stopTimer(){
		if(configTimeoutTimer != null) 	configTimeoutTimer.cancel();
	}
	
	public boolean isSupportConfigTimeout() {
		return supportConfigTimeout;
	}

	public int getConfigTimeout() {
		return configTimeout;
	}

	public boolean isControlValid() {
		return controlValid;
	}

	public void setControlValid(boolean controlValid) {
		this.controlValid = controlValid;
	}

	public boolean isNeedScanAgain() {
		return needScanAgain;
	}

	public void setNeedScanAgain(boolean needScanAgain) {
		this.needScanAgain = needScanAgain;
	}

	public boolean isPreNotApMode() {
		return preNotApMode;
	}

	public boolean isHaveApply() {
		return haveApply;
	}

	public void setHaveApply(boolean haveApply) {
		this.haveApply = haveApply;
	}

	/**
	 * Checks WEP before WPA, and "WPA" also matches "WPA2". "[WPA2-PSK-CCMP+TKIP]" gives 3 and
	 * "[WPA2-PSK-CCMP]" gives 2. Capabilities with neither keep the previous type, which starts at
	 * -1.
	 */
	protected void setDeviceApInfo(String ssid, String bssid, String capabilities){
		deviceApInfo = ssid;
		deviceMac = bssid;
		ssidMac = deviceMac.replace(":", "");
		if (capabilities.contains("WEP")) {
			deviceApType = WIFI_SECURITY_WEP;
        } else if (capabilities.contains("WPA")) {
            if (capabilities.contains("CCMP+TKIP")){
            	deviceApType = WIFI_SECURITY_WPA_TKIP_AES;
            } else if(capabilities.contains("TKIP")) {
            	deviceApType = WIFI_SECURITY_WPA_TKIP;
            } else {
            	deviceApType = WIFI_SECURITY_WPA_AES;
            }
        } 
	}
	
	public String getDeviceApInfo() {
		return deviceApInfo;
	}

	public int getDeviceApType() {
		return deviceApType;
	}

	/**
	 * Passing true also invalidates control and requests a rescan. Passing false does not restore
	 * those two flags.
	 */
	public void setNoResponse(boolean noResponse) {
		this.noResponse = noResponse;
		if(this.noResponse){
			controlValid = false;
			needScanAgain = true;
		}
	}

	public boolean isNoResponse() {
		return noResponse;
	}
	
	/**
	 * setIsConnectBeforeApply runs before setConnect(false), so it records the connection state
	 * from before the apply.
	 */
	public void setStatusAfterApplySuccess(){
		setHaveApply(true);
		setIsConnectBeforeApply();
		setConfig(true);
		setConnect(false);
		setStartGetStatusTime(-1);
		stopTimer();
		if(OmniSetting.getDeviceMode() == OmniSetting.PURE_STA_MODE){
			// not use probe to check device anymore
			setFindByProbe(false);
			setPureStaMode(true);
		}		
	}
	
	public boolean isSupportSpotify() {
		// Compares the product id text as received, so the prefix must match in width and case.
		return strPid != null && strPid.startsWith("01");
	}

	protected JSONObject getJsonUdpData() {
		return jsonUdpData;
	}
	
	protected InetAddress getUdpAddress(){
		return udpAddress;
	}
	
	protected boolean isCurrentConfig(){
		return currentConfig;
	}
	
	protected boolean isValidBroadcast(){
		return validBroadcast;
	}
	
	@Override
	public boolean equals(Object o) {
		// Receivers are equal when their deviceMac strings match exactly, including letter case,
		// whichever path found them.
		if(o instanceof OmniCfgReceiver){
			return deviceMac.equals(((OmniCfgReceiver) o).getDeviceMac());
		}
		return super.equals(o);
	}
	
}
