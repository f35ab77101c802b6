package com.seltalin.omnicfglib.contants;

/**
 * Default timing values, in milliseconds unless named as a count or length; PluginList copies
 * them into Constants.Threshold at initSystem.
 */
public class DefaultThreshold {

	/**
	 * 20 * 1000 ms is 20 s. The other products read the same way, so 2 * 60 * 1000 is two minutes
	 * and 180 * 1000 is three.
	 */
	protected int searchDeviceTime = 20 * 1000;
	protected int getDeviceIpTime = 30 * 1000;
	protected int totalApplyTime = 120 * 1000;
	protected int screenOffTimeout = 180 * 1000;
	/**
	 * A length, not milliseconds.
	 */
	protected int cmdDataLength = 18;
	/**
	 * A count of retries, not milliseconds.
	 */
	protected int applyRetryCount = 2;
	protected int probeMinIntervalTime = 1000;
	protected int applyMinIntervalTime = 10 * 1000;
	protected int probeDevicePeriod = 2000;
	protected int serviceDiscoverPeriod = 1000;
	protected int updateTimeoutPeriod = 1000;
	protected int waitDeviceResponse = 2 * 60 * 1000;
	protected int connectOnlyApModeTime = 40 * 1000;
	protected int obtainIpWaitTime = 12 * 1000;

	public int getSearchDeviceTime() {
		return searchDeviceTime;
	}

	public int getGetDeviceIpTime() {
		return getDeviceIpTime;
	}

	public int getTotalApplyTime() {
		return totalApplyTime;
	}

	public int getScreenOffTimeout() {
		return screenOffTimeout;
	}

	public int getCmdDataLength() {
		return cmdDataLength;
	}

	public int getApplyRetryCount() {
		return applyRetryCount;
	}

	public int getProbeMinIntervalTime() {
		return probeMinIntervalTime;
	}

	public int getApplyMinIntervalTime() {
		return applyMinIntervalTime;
	}

	public int getProbeDevicePeriod() {
		return probeDevicePeriod;
	}

	public int getServiceDiscoverPeriod() {
		return serviceDiscoverPeriod;
	}

	public int getUpdateTimeoutPeriod() {
		return updateTimeoutPeriod;
	}

	public int getWaitDeviceResponse() {
		return waitDeviceResponse;
	}

	public int getConnectOnlyApModeTime() {
		return connectOnlyApModeTime;
	}

	public int getObtainIpWaitTime() {
		return obtainIpWaitTime;
	}
}
