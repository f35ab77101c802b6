/*
 * Holds one per-status config (timeout and retry count) parsed from a JSON entry of a list-get
 * response.
 */
package com.aliyun.alink.business.devicecenter.deviceenrollee;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tools.ALog;

public class DeviceEnrolleeConfigStatus {
    private static final String TAG = "DeviceEnrolleeConfigStatus";
    public DeviceEnrolleeStatus status;
    public int timeout;
    public int retryTimes;

    static DeviceEnrolleeConfigStatus parse(JSONObject obj) {
        if (null == obj) {
            return null;
        }

        DeviceEnrolleeConfigStatus configStatus = new DeviceEnrolleeConfigStatus();
        try {
            // The status text is upper-cased before the enum lookup, so "tobeactive" maps to
            // TOBEACTIVE. A missing or unknown status throws before timeout and retryTimes are
            // read, leaving them 0 and status null, and the caller skips such a config.
            configStatus.status = DeviceEnrolleeStatus.valueOf(obj.getString("status").toUpperCase());
            configStatus.timeout = obj.getIntValue("timeout");
            configStatus.retryTimes = obj.getIntValue("retryTimes");
        } catch (Exception e) {
            ALog.d(TAG, "parse: e" + e);
        }
        return configStatus;
    }
}
