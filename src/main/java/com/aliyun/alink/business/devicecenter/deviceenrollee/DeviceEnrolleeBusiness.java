/*
 * Calls six enrollee server APIs and keeps a local cache of enrollee devices and per-status
 * configs in a singleton. Each req method checks its input, builds a request and attaches a
 * RequestListener that carries the API name, a DeviceEnrolleeData built from the inputs, and trace
 * params. The add, active and delete requests also send a trace event right after sending. On
 * success the listener updates the shared deviceMap or statusConfigs according to the API name
 * before it forwards the response to the caller. Status-get results are also sent to the
 * registered IDeviceEnrolleeListeners on the UI thread through StatusNotifyTask.
 */
package com.aliyun.alink.business.devicecenter.deviceenrollee;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.base.DCConfigure;
import com.aliyun.alink.business.devicecenter.base.DCTraceHelper;
import com.aliyun.alink.business.devicecenter.mtop.MtopAlinkUcEnrolleeActiveRequest;
import com.aliyun.alink.business.devicecenter.mtop.MtopAlinkUcEnrolleeAddRequest;
import com.aliyun.alink.business.devicecenter.mtop.MtopAlinkUcEnrolleeDeleteRequest;
import com.aliyun.alink.business.devicecenter.mtop.MtopAlinkUcEnrolleeIgnoreRequest;
import com.aliyun.alink.business.devicecenter.mtop.MtopAlinkUcEnrolleeListGetRequest;
import com.aliyun.alink.business.devicecenter.mtop.MtopAlinkUcEnrolleeStatusGetRequest;
import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopBusiness;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceEnrolleeBusiness {
    private final static String TAG = "DeviceEnrolleeBusiness";
    /**
     * RequestListener picks its branch by comparing the request's API name with these strings. A
     * request whose name matches none of them is only forwarded to the caller.
     */
    private final static String addApi = DCConfigure.mtopPre + "uc.enrollee.add";
    private final static String statusGetApi = DCConfigure.mtopPre + "uc.enrollee.status.get";
    private final static String activeApi = DCConfigure.mtopPre + "uc.enrollee.active";
    private final static String deleteApi = DCConfigure.mtopPre + "uc.enrollee.delete";
    private final static String listGetApi = DCConfigure.mtopPre + "uc.enrollee.list.get";
    private final static String ignoreApi = DCConfigure.mtopPre + "uc.enrollee.ignore";

    /**
     * Created on the first getInstance call, which also creates the three collections.
     */
    private static DeviceEnrolleeBusiness instance = null;
    /**
     * Keyed by device id. A list-get answer replaces it wholesale, add and status-get answers
     * merge into it, and delete or ignore answers remove entries.
     */
    private ArrayMap<String, DeviceEnrolleeData> deviceMap = null;
    private ArrayList<IDeviceEnrolleeListener> listeners = null;
    /**
     * Filled from the first list-get answer that arrives while this map is empty, and not
     * refreshed after that.
     */
    private ArrayMap<DeviceEnrolleeStatus, DeviceEnrolleeConfigStatus> statusConfigs = null;

    public static DeviceEnrolleeBusiness getInstance() {
        if (null == instance) {
            instance = new DeviceEnrolleeBusiness();
            instance.initCollections();
        }
        return instance;
    }

    private void initCollections() {
        ALog.d(TAG, "init()");
        this.deviceMap = new ArrayMap<>();
        this.listeners = new ArrayList<>();
        this.statusConfigs = new ArrayMap<>();
    }

    /**
     * Returns a new list of the cached devices, or null rather than an empty list when none are
     * cached.
     */
    public List<DeviceEnrolleeData> getAllDevices() {
        if (null != this.deviceMap && 0 != this.deviceMap.size()) {
            return new ArrayList<>(this.deviceMap.values());
        }
        return null;
    }

    public DeviceEnrolleeData getDeviceData(String id) {
        ALog.d(TAG, "getDeviceData(), id =" + id);
        if (TextUtils.isEmpty(id)
                || null == this.deviceMap
                || 0 == this.deviceMap.size()) {
            return null;
        }
        return deviceMap.get(id);
    }

    public DeviceEnrolleeConfigStatus getStatusConfig(DeviceEnrolleeStatus status) {
        if (null == this.statusConfigs) {
            return null;
        }
        return this.statusConfigs.get(status);
    }

    /**
     * Returns 0 until a list-get answer has supplied a TOBEACTIVE config.
     */
    public int getActiveRetryTimes() {
        int retTime = 0;
        DeviceEnrolleeConfigStatus configStatus = getStatusConfig(DeviceEnrolleeStatus.TOBEACTIVE);
        if (null != configStatus) {
            retTime = configStatus.retryTimes;
        }
        return retTime;
    }

    public void reqEnrolleeAddDevice(String model, String mac, String sn, boolean isFromApp, MTopBusiness.IListener listener) {
        // A model is required, plus a mac or an sn. Model "m", mac "" and sn "x" passes, while
        // model "m" with both empty returns without calling the listener.
        if (TextUtils.isEmpty(model) || (TextUtils.isEmpty(mac) && TextUtils.isEmpty(sn))) {
            ALog.d(TAG, "enrolleeAddDevice(),empty input");
            return;
        }

        ALog.d(TAG, "reqEnrolleeAddDevice: call");
        final Map<String, String> params = new HashMap();

        MTopBusiness mtopBusiness = new MTopBusiness();
        MtopAlinkUcEnrolleeAddRequest mtopRequest = new MtopAlinkUcEnrolleeAddRequest();

        // The request source is set only for app calls, but params always records "from" for the
        // trace events.
        if (isFromApp) {
            mtopRequest.setSource("app");
            params.put("from", "app");
        } else {
            params.put("from", "device");
        }
        mtopRequest.setModel(model);
        params.put("model", model);
        if (!TextUtils.isEmpty(mac)) {
            mtopRequest.setMac(mac);
            params.put("mac", mac);
        }
        if (!TextUtils.isEmpty(sn)) {
            mtopRequest.setSn(sn);
            params.put("sn", sn);
        }

        // Built from the caller's inputs rather than the response, so a successful add caches
        // exactly these mac, sn and model values.
        DeviceEnrolleeData deviceData = new DeviceEnrolleeData(mac, sn, model);
        RequestListener requestListener = new RequestListener(mtopRequest.getAPI_NAME(), listener);
        requestListener.setDeviceData(deviceData);
        requestListener.setExtraParams(params);
        mtopBusiness.setListener(requestListener);

        mtopBusiness.request(mtopRequest, null);

        // Sent right after the request is sent, whatever its outcome. Success and failure events
        // come later from RequestListener.
        DCTraceHelper.a().sendEvent("ALP_enrolleeAddDevice", params);
    }

    /**
     * No trace params are attached here. On success the response detail is parsed into deviceData,
     * cached and broadcast to the registered listeners.
     */
    public void reqEnrolleeStatusGet(String model, String mac, String sn, MTopBusiness.IListener listener) {
        if (TextUtils.isEmpty(model) || (TextUtils.isEmpty(mac) && TextUtils.isEmpty(sn))) {
            ALog.d(TAG, "reqEnrolleeStatusGet(),empty input");
            return;
        }

        ALog.d(TAG, "reqEnrolleeStatusGet: call");
        MTopBusiness mtopBusiness = new MTopBusiness();
        MtopAlinkUcEnrolleeStatusGetRequest mtopRequest = new MtopAlinkUcEnrolleeStatusGetRequest();

        mtopRequest.setModel(model);
        if (!TextUtils.isEmpty(mac)) {
            mtopRequest.setMac(mac);
        }
        if (!TextUtils.isEmpty(sn)) {
            mtopRequest.setSn(sn);
        }

        DeviceEnrolleeData deviceData = new DeviceEnrolleeData(mac, sn, model);
        RequestListener requestListener = new RequestListener(mtopRequest.getAPI_NAME(), listener);
        requestListener.setDeviceData(deviceData);
        mtopBusiness.setListener(requestListener);

        mtopBusiness.request(mtopRequest, null);
    }

    public void reqEnrolleeActive(String model, String mac, String sn, MTopBusiness.IListener listener) {
        if (TextUtils.isEmpty(model) || (TextUtils.isEmpty(mac) && TextUtils.isEmpty(sn))) {
            ALog.d(TAG, "reqEnrolleeActive(),empty input");
            return;
        }

        ALog.d(TAG, "reqEnrolleeActive: call");
        final Map<String, String> params = new HashMap();

        MTopBusiness mtopBusiness = new MTopBusiness();
        MtopAlinkUcEnrolleeActiveRequest mtopRequest = new MtopAlinkUcEnrolleeActiveRequest();

        mtopRequest.setModel(model);
        params.put("model", model);
        if (!TextUtils.isEmpty(mac)) {
            mtopRequest.setMac(mac);
            params.put("mac", mac);
        }
        if (!TextUtils.isEmpty(sn)) {
            mtopRequest.setSn(sn);
            params.put("sn", sn);
        }

        DeviceEnrolleeData deviceData = new DeviceEnrolleeData(mac, sn, model);
        RequestListener requestListener = new RequestListener(mtopRequest.getAPI_NAME(), listener);
        requestListener.setDeviceData(deviceData);
        requestListener.setExtraParams(params);
        mtopBusiness.setListener(requestListener);

        mtopBusiness.request(mtopRequest, null);

        DCTraceHelper.a().sendEvent("ALP_enrolleeActiveDevice", params);
    }

    public void reqEnrolleeDelete(String model, String mac, String sn, MTopBusiness.IListener listener) {
        if (TextUtils.isEmpty(model) || (TextUtils.isEmpty(mac) && TextUtils.isEmpty(sn))) {
            ALog.d(TAG, "reqEnrolleeDelete(),empty input");
            return;
        }

        ALog.d(TAG, "reqEnrolleeDelete: call");
        final Map<String, String> params = new HashMap();

        MTopBusiness mtopBusiness = new MTopBusiness();
        MtopAlinkUcEnrolleeDeleteRequest mtopRequest = new MtopAlinkUcEnrolleeDeleteRequest();

        mtopRequest.setModel(model);
        params.put("model", model);
        if (!TextUtils.isEmpty(mac)) {
            mtopRequest.setMac(mac);
            params.put("mac", mac);
        }
        if (!TextUtils.isEmpty(sn)) {
            mtopRequest.setSn(sn);
            params.put("sn", sn);
        }

        DeviceEnrolleeData deviceData = new DeviceEnrolleeData(mac, sn, model);
        RequestListener requestListener = new RequestListener(mtopRequest.getAPI_NAME(), listener);
        requestListener.setDeviceData(deviceData);
        requestListener.setExtraParams(params);
        mtopBusiness.setListener(requestListener);

        mtopBusiness.request(mtopRequest, null);

        DCTraceHelper.a().sendEvent("ALP_enrolleeDelDevice", params);
    }

    /**
     * No device data is attached, because the list-get branch rebuilds the cache from the response
     * alone.
     */
    public void reqEnrolleeListGet(MTopBusiness.IListener listener) {
        ALog.d(TAG, "reqEnrolleeListGet: call");
        MTopBusiness mtopBusiness = new MTopBusiness();
        MtopAlinkUcEnrolleeListGetRequest mtopRequest = new MtopAlinkUcEnrolleeListGetRequest();

        RequestListener requestListener = new RequestListener(mtopRequest.getAPI_NAME(), listener);
        mtopBusiness.setListener(requestListener);

        mtopBusiness.request(mtopRequest, null);
    }

    public void reqEnrolleeIgnoreDevice(String model, String mac, String sn, MTopBusiness.IListener listener) {
        if (TextUtils.isEmpty(model) || (TextUtils.isEmpty(mac) && TextUtils.isEmpty(sn))) {
            ALog.d(TAG, "reqEnrolleeIgnoreDevice: empty");
            return;
        }
        MTopBusiness mtopBusiness = new MTopBusiness();
        MtopAlinkUcEnrolleeIgnoreRequest mtopRequest = new MtopAlinkUcEnrolleeIgnoreRequest();

        JSONObject itemObj = new JSONObject();
        if (!TextUtils.isEmpty(mac)) {
            itemObj.put("mac", mac);
        }
        if (!TextUtils.isEmpty(sn)) {
            itemObj.put("sn", sn);
        }
        itemObj.put("model", model);

        // The device is sent as a one-element JSON array string, for example
        // [{"mac":"aa","model":"m"}].
        JSONArray arrayObj = new JSONArray();
        arrayObj.add(itemObj);

        mtopRequest.setDeviceList(arrayObj.toJSONString());

        DeviceEnrolleeData deviceData = new DeviceEnrolleeData(mac, sn, model);
        RequestListener requestListener = new RequestListener(mtopRequest.getAPI_NAME(), listener);
        requestListener.setDeviceData(deviceData);
        mtopBusiness.setListener(requestListener);

        mtopBusiness.request(mtopRequest, null);
    }

    /**
     * Duplicates are not checked, so a listener registered twice is notified twice per status
     * change.
     */
    public void registerDeviceEnrolleeListener(IDeviceEnrolleeListener listener) {
        if (null == listener) {
            return;
        }

        if (null == this.listeners) {
            this.listeners = new ArrayList<>();
        }

        ALog.d(TAG, "registerDeviceEnrolleeListener: call");
        this.listeners.add(listener);
    }

    public void unregisterDeviceEnrolleeListener(IDeviceEnrolleeListener listener) {
        if (null == listener
                || null == this.listeners
                || 0 == this.listeners.size()) {
            return;
        }

        ALog.d(TAG, "unregisterDeviceEnrolleeListener: call");
        // ArrayList.remove drops only the first matching entry.
        this.listeners.remove(listener);
    }

    private void parseConfigStatus(JSONObject obj) {
        ALog.d(TAG, "parseConfigStatus: call");
        if (null == obj) {
            return;
        }
        if (null == this.statusConfigs) {
            this.statusConfigs = new ArrayMap<>();
        }
        // Entries are read from the response's "statusConfig" array. An entry whose status could
        // not be parsed is skipped, and a later entry with the same status replaces an earlier
        // one.
        JSONArray array = obj.getJSONArray("statusConfig");
        if (null == array || 1 > array.size()) {
            return;
        }
        for (int index=0;index<array.size();index ++) {
            JSONObject itemObj = array.getJSONObject(index);
            DeviceEnrolleeConfigStatus configStatus = DeviceEnrolleeConfigStatus.parse(itemObj);
            if (null != configStatus && null != configStatus.status) {
                this.statusConfigs.put(configStatus.status, configStatus);
            }
        }
    }

    /**
     * A new id is inserted as given. For an id already cached, the cached object is kept and only
     * its status, statusExtra and statusStartTime are overwritten. Data without an id is ignored.
     */
    private void saveDevice(DeviceEnrolleeData data) {
        if (null == this.deviceMap) {
            return;
        }
        if (null != data && !TextUtils.isEmpty(data.id)) {
            if (!deviceMap.containsKey(data.id)) {
                deviceMap.put(data.id, data);
            } else {
                DeviceEnrolleeData orgData = deviceMap.get(data.id);
                orgData.status = data.status;
                orgData.statusExtra = data.statusExtra;
                orgData.statusStartTime = data.statusStartTime;
                deviceMap.put(orgData.id, orgData);
            }
        }
    }

    /**
     * One instance is made per request. It applies the response to the shared cache and then
     * forwards to the caller's listener.
     */
    class RequestListener implements MTopBusiness.IListener {
        private String apiName;
        private MTopBusiness.IListener listener;
        private DeviceEnrolleeData deviceData;
        private Map<String, String> extraParams;

        public RequestListener(String apiName, MTopBusiness.IListener listener) {
            this.apiName = apiName;
            this.listener = listener;
        }

        public void setDeviceData(DeviceEnrolleeData data) {
            this.deviceData = data;
        }

        public void setExtraParams(Map params) {
            this.extraParams = params;
        }

        @Override
        public void onSuccess(IMTopRequest iMTopRequest, MTopResponse mTopResponse) {
            if (!TextUtils.isEmpty(this.apiName)) {
                // Exceptions from parsing or tracing are logged here, so the caller's listener
                // below is still called.
                try {
                    if (listGetApi.equals(this.apiName)) {
                        // Status configs are parsed only while none are stored, so later list-get
                        // answers do not change them.
                        if (statusConfigs == null || statusConfigs.size() < 1) {
                            parseConfigStatus((JSONObject) mTopResponse.data.data);
                        }
                        JSONObject orgObj = (JSONObject) mTopResponse.data.data;
                        if (null == orgObj) {
                            return;
                        }
                        // The cache is cleared before the new list is read, so devices missing
                        // from this answer are dropped.
                        if (null != deviceMap) {
                            deviceMap.clear();
                        }

                        JSONArray array = orgObj.getJSONArray("deviceList");
                        if (null == array && 1 > array.size()) {
                            return;
                        }
                        if (null == deviceMap) {
                            deviceMap = new ArrayMap<>();
                        }
                        for (int index=0;index<array.size();index++) {
                            JSONObject itemObj = array.getJSONObject(index);
                            DeviceEnrolleeData deviceData = DeviceEnrolleeData.parse(itemObj);
                            if (null != deviceData
                                    && !TextUtils.isEmpty(deviceData.id)) {
                                deviceMap.put(deviceData.id, deviceData);
                            }
                        }
                    } else if (addApi.equals(this.apiName)) {
                        saveDevice(this.deviceData);
                        if (null == this.extraParams) {
                            this.extraParams = new HashMap<>();
                        }
                        DCTraceHelper.a().sendEvent("ALP_enrolleeAddDeviceSuccess", this.extraParams);
                    } else if (statusGetApi.equals(this.apiName)) {
                        JSONObject orgObj = (JSONObject) mTopResponse.data.data;
                        // The detail is parsed into this request's own deviceData, and that object
                        // is then merged into the cache and posted to the UI thread for the status
                        // listeners.
                        this.deviceData.parseDetailData(orgObj);
                        saveDevice(this.deviceData);
                        StatusNotifyTask task = new StatusNotifyTask(deviceData);
                        ThreadTools.runOnUiThread(task);
                    } else if (activeApi.equals(this.apiName)) {
                        if (null == this.extraParams) {
                            this.extraParams = new HashMap<>();
                        }
                        DCTraceHelper.a().sendEvent("ALP_enrolleeActiveDeviceSuccess", this.extraParams);
                    } else if (deleteApi.equals(this.apiName)
                            || ignoreApi.equals(this.apiName)) {
                        // Delete and ignore both drop the cached entry, but only delete sends a
                        // success trace.
                        if (null != deviceMap
                                && null != deviceData
                                && deviceMap.containsKey(deviceData.id)) {
                            deviceMap.remove(deviceData.id);
                        }
                        if (deleteApi.equals(this.apiName)) {
                            if (null == this.extraParams) {
                                this.extraParams = new HashMap<>();
                            }
                            DCTraceHelper.a().sendEvent("ALP_enrolleeDelDeviceSuccess", this.extraParams);
                        }
                    }
                } catch (Exception e) {
                    ALog.d(TAG, "onSuccess: handle Biz error, e=" + e);
                }
            }

            // The caller is told after the cache is updated, so reading getAllDevices inside its
            // callback already shows the change.
            if (null != listener) {
                listener.onSuccess(iMTopRequest, mTopResponse);
            }
        }

        @Override
        public void onFailed(IMTopRequest iMTopRequest, MTopResponse mTopResponse) {
            String subCode = "";
            String msg = "";
            if (null != listener) {
                listener.onFailed(iMTopRequest, mTopResponse);
            }

            if (!TextUtils.isEmpty(this.apiName)) {
                if (null == this.extraParams) {
                    this.extraParams = new HashMap<>();
                }
                if (null != mTopResponse && mTopResponse.isNetworkError()) {
                    this.extraParams.put("code", "1");
                } else {
                    this.extraParams.put("code", "4");
                }

                try {
                    subCode = mTopResponse.data.code;
                    msg = mTopResponse.toString();
                } catch (Exception e) {
                }

                this.extraParams.put("subCode", subCode);
                this.extraParams.put("msg", msg);

                try {
                    if (addApi.equals(this.apiName)) {
                        DCTraceHelper.a().sendEvent("ALP_enrolleeAddDeviceFailed", this.extraParams);
                    } else if (activeApi.equals(this.apiName)) {
                        DCTraceHelper.a().sendEvent("ALP_enrolleeActiveDeviceFailed", this.extraParams);
                    } else if (deleteApi.equals(this.apiName)) {
                        DCTraceHelper.a().sendEvent("ALP_enrolleeDelDeviceFailed", this.extraParams);
                    }
                } catch (Exception exception) {
                    ALog.d(TAG, "onFailed: tacker error, e=" + exception);
                }
            }
        }

        /**
         * Without a caller listener this reports false.
         */
        @Override
        public boolean needUISafety() {
            boolean needSafety = false;
            if (null != listener) {
                needSafety = listener.needUISafety();
            }
            return needSafety;
        }
    }

    /**
     * Posted to the UI thread by the status-get branch. Each listener call has its own catch, so
     * one failing listener does not stop the rest.
     */
    class StatusNotifyTask implements Runnable {
        public DeviceEnrolleeData deviceData;

        public StatusNotifyTask(DeviceEnrolleeData data) {
            this.deviceData = data;
        }

        @Override
        public void run() {
            if (null != listeners && 0 != listeners.size()) {
                for (IDeviceEnrolleeListener listener : listeners) {
                    try {
                        listener.onDeviceStatusChange(this.deviceData);
                    } catch (Exception e) {
                        ALog.d(TAG, "NotifyMainTask: onDeviceStatusChange error," + e);
                    }
                }
            }
        }
    }
}
