/*
 * Holds process-wide timing values and limits in Threshold as public static fields with setters,
 * so callers can tune them before use. Each setter overwrites the value for every reader in the
 * process without a range check. The * 1000 factors show that most values are milliseconds.
 * MAX_SEQ_NUM is the only final value.
 */
package com.seltalin.omnicfgprivatelib.contants;

public class Constants {

    /**
     * Fixed at 63; unlike the Threshold values it cannot be changed at run time.
     */
    public static final int MAX_SEQ_NUM = 63;

    public static class Threshold {
        //Total apply timeout
        public static int TOTAL_APPLY_TIME = 120 * 1000;
        //ScreenOff Timeout
        public static int SCREEN_OFF_TIMEOUT = 180 * 1000;
        /**
         * A count, not a time; it is changed through setCmdDataLength.
         */
        public static int CMD_DATA_LENGTH = 18;
        //probe: the minimum interval time
        public static int PROBE_MIN_INTERVAL_TIME = 1000;
        //probe: the period to probe
        public static int PROBE_DEVICE_PERIOD = 2000;
        //apply: the minimum interval time
        public static int APPLY_MIN_INTERVAL_TIME = 10 * 1000;
        //service discovery period
        public static int SERVICE_DISCOVER_PERIOD = 1000;
        // the length of the update timeout
        public static int UPDATE_TIMEOUT_PERIOD = 1000;
        // the time of waiting device response
        public static int WAIT_DEVICE_RESPONSE = 2 * 60 * 1000;
        /**
         * 40 seconds by default; changed through setConnectOnlyApModeTime.
         */
        public static int CONNECT_ONLY_AP_MODE_TIME = 40 * 1000;
        //how long will the probe total last:
        public static int SEARCH_DEVICE_TIME = 20 * 1000;
        //wait device before obtainip
        public static int OBTAIN_IP_WAIT_TIME = 12 * 1000;
        /**
         * No setter exists for this value, but as a public non-final field it can still be
         * assigned directly.
         */
        public static int SEARCH_LEAVE_SNIFFER_DEVICE_TIME = 5 * 1000;
        //the time to get device IP
        public static int GET_DEVICE_IP_TIME = 30 * 1000;
        /**
         * A count rather than a time, 2 by default, changed through setApplyRetryCount.
         */
        public static int APPLY_RETRY_COUNT = 2;

        /**
         * Unlike the other values this one is private, reachable only through getHybridDelayTime
         * and setHybridDelayTime, and has no * 1000 factor.
         */
        private static int hybridDelayTime = 50;

        public static void setSearchDeviceTime(int searchDeviceTime) {
            SEARCH_DEVICE_TIME = searchDeviceTime;
        }

        public static void setGetDeviceIpTime(int getDeviceIpTime) {
            GET_DEVICE_IP_TIME = getDeviceIpTime;
        }

        /**
         * TOTAL_APPLY_TIME is the only public field with both a setter and a getter. Its default
         * of 120 * 1000 equals WAIT_DEVICE_RESPONSE's 2 * 60 * 1000, but changing one leaves the
         * other unchanged.
         */
        public static void setTotalApplyTime(int totalApplyTime) {
            TOTAL_APPLY_TIME = totalApplyTime;
        }

        public static int getTotalApplyTime() {
            return TOTAL_APPLY_TIME;
        }

        public static void setScreenOffTimeout(int screenOffTimeout) {
            SCREEN_OFF_TIMEOUT = screenOffTimeout;
        }

        public static void setCmdDataLength(int cmdDataLength) {
            CMD_DATA_LENGTH = cmdDataLength;
        }

        public static void setApplyRetryCount(int applyRetryCount) {
            APPLY_RETRY_COUNT = applyRetryCount;
        }

        public static void setProbeMinIntervalTime(int probeMinIntervalTime) {
            PROBE_MIN_INTERVAL_TIME = probeMinIntervalTime;
        }

        public static void setApplyMinIntervalTime(int applyMinIntervalTime) {
            APPLY_MIN_INTERVAL_TIME = applyMinIntervalTime;
        }

        public static void setProbeDevicePeriod(int probeDevicePeriod) {
            PROBE_DEVICE_PERIOD = probeDevicePeriod;
        }

        public static void setServiceDiscoverPeriod(int serviceDiscoverPeriod) {
            SERVICE_DISCOVER_PERIOD = serviceDiscoverPeriod;
        }

        public static void setUpdateTimeoutPeriod(int updateTimeoutPeriod) {
            UPDATE_TIMEOUT_PERIOD = updateTimeoutPeriod;
        }

        public static void setWaitDeviceResponse(int waitDeviceResponse) {
            WAIT_DEVICE_RESPONSE = waitDeviceResponse;
        }

        public static void setConnectOnlyApModeTime(int connectOnlyApModeTime) {
            CONNECT_ONLY_AP_MODE_TIME = connectOnlyApModeTime;
        }

        public static void setObtainIpWaitTime(int obtainIpWaitTime) {
            OBTAIN_IP_WAIT_TIME = obtainIpWaitTime;
        }

        public static int getHybridDelayTime() {
            return hybridDelayTime;
        }

        public static void setHybridDelayTime(int hybridDelayTime) {
            Threshold.hybridDelayTime = hybridDelayTime;
        }
    }
}
