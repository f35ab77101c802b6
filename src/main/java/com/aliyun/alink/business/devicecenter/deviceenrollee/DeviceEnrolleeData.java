/*
 * Holds one device's enrollment record: its identity fields, product display fields, and a status
 * with its start time and optional extra JSON. A record is built either from mac, sn and model
 * directly, or from a fastjson object through parse, which fills the fields, derives the id and
 * then reads the status details. writeToParcel writes the fields in a fixed order, and the creator
 * assigned to CREATOR has to read them back in that same order.
 */
package com.aliyun.alink.business.devicecenter.deviceenrollee;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.DeviceEnrolleeDataCreator;
import com.aliyun.alink.linksdk.tools.ALog;

public class DeviceEnrolleeData implements Parcelable {
    private static final String TAG = "DeviceEnrolleeData";

    /**
     * 设备id（model + mac + sn）
     */
    public String id = "";

    public String mac = "";

    public String sn = "";

    public String model = "";

    /**
     * 进入当前设备状态的时间戳
     */
    public long statusStartTime;

    /**
     * 设备状态
     */
    public DeviceEnrolleeStatus status = null;

    /**
     * 设备状态数据，可选
     */
    public JSONObject statusExtra = null;

    /**
     * 配网列表中，手动添加的设备为true
     * 自动发现的设备为false
     */
    public boolean isEnrolleeAddFromApp = false;

    public String productName = "";

    public String productIcon = "";

    public String category = "";

    /**
     * Leaves id as the empty string until createDeviceID runs; parse starts from this constructor.
     */
    public DeviceEnrolleeData() {

    }

    /**
     * The id is derived at once, so fields changed later are not reflected in it.
     */
    public DeviceEnrolleeData(String mac, String sn, String model) {
        this.mac = mac;
        this.sn = sn;
        this.model = model;
        createDeviceID();
    }

    /**
     * Builds id as model + mac + sn and skips empty or null parts; model is prefixed only when mac
     * or sn already gave a non-empty id. Example: mac "AA", sn "01", model "M" gives "MAA01"; mac
     * empty, sn "01", model "M" gives "M01"; model alone leaves id empty.
     */
    private void createDeviceID() {
        if (!TextUtils.isEmpty(mac)) {
            id = mac;
        }
        if (!TextUtils.isEmpty(sn)) {
            id += sn;
        }
        if (!TextUtils.isEmpty(model)) {
            if (!TextUtils.isEmpty(id)) {
                id = model + id;
            }
        }
    }

    /**
     * Fields are assigned in order, and the first exception stops the rest. A missing "status" key
     * makes getString return null, so toUpperCase throws and statusExtra is never read, while
     * statusStartTime is already set. An unknown status name likewise throws from valueOf.
     * Upper-casing lets lower-case status text match the constant names.
     */
    public void parseDetailData(JSONObject detail) {
        if (null == detail) {
            return;
        }
        try {
            statusStartTime = detail.getLongValue("statusStartTime");
            status = DeviceEnrolleeStatus.valueOf(detail.getString("status").toUpperCase());
            statusExtra = detail.getJSONObject("statusExtra");
        } catch (Exception e) {
            ALog.d(TAG, "parseDetailData(), error" + e);
        }
    }

    /**
     * Returns null only for null input. Otherwise it returns an object, which is only partly
     * filled if a read throws; the error is logged at debug level. Missing keys turn the ""
     * defaults into null.
     */
    public static DeviceEnrolleeData parse(JSONObject jo) {
        if (null == jo) {
            return null;
        }

        DeviceEnrolleeData data = new DeviceEnrolleeData();
        try {
            data.mac = jo.getString("mac");
            data.sn = jo.getString("sn");
            data.model = jo.getString("model");
            data.productName = jo.getString("productName");
            data.productIcon = jo.getString("productIcon");
            data.category = jo.getString("category");

            // Must run after mac, sn and model are read, because it builds the id from them.
            data.createDeviceID();
            data.parseDetailData(jo);
        } catch (Exception e) {
            ALog.d(TAG, "parse(), error" + e);
        }
        return data;
    }

    /**
     * A null status or statusExtra prints as empty text.
     */
    @Override
    public String toString() {

        String statusStr = "";
        if (status != null) {
            statusStr = status.toString();
        }
        String statusExtraStr = "";
        if (statusExtra != null) {
            statusExtraStr = statusExtra.toString();
        }

        return "DeviceEnrolleeData: id=" + id + " status=" + statusStr + " statusExtra = " + statusExtraStr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format for the parcel.
        dest.writeString(this.id);
        dest.writeString(mac);
        dest.writeString(sn);
        dest.writeString(model);
        dest.writeLong(this.statusStartTime);
        dest.writeString(productName);
        dest.writeString(productIcon);
        dest.writeString(category);
        // An empty string stands for a null status or statusExtra, since both are written as
        // strings.
        dest.writeString(status != null ? status.name() : "");
        dest.writeString(statusExtra != null ? statusExtra.toJSONString() : "");
    }

    public static final Parcelable.Creator<DeviceEnrolleeData> CREATOR = new DeviceEnrolleeDataCreator();

}
