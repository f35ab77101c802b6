/*
 * Describes a device with public JSON-serializable fields, plus static helpers that compare single
 * records or lists by comparing their fastjson serialization. Two records count as equal when they
 * serialize to the same string, so any field fastjson writes takes part in the comparison. The
 * transient onlineState and data fields are left out of Java serialization, and out of fastjson
 * output under its default settings.
 */
package com.aliyun.alink.business.downstream;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.List;

public class DeviceData implements Cloneable {
    private static final String TAG = "DeviceData";

    /**
     * 信息一致，返回true，否则返回false
     */
    public static boolean compare(DeviceData cmp1, DeviceData cmp2) {
        // Same reference or both null gives true; exactly one null gives false. Otherwise the
        // result is whether both JSON strings are equal. Any serialization exception is logged and
        // yields false.
        boolean ret = false;
        try {
            if ((null == cmp1 && cmp1 == cmp2) || cmp1 == cmp2) {
                ret = true;
            } else if ((null == cmp1 && null != cmp2)
                    || (null != cmp1 && null == cmp2)) {
                ret = false;
            } else {
                String json1 = JSONObject.toJSONString(cmp1);
                String json2 = JSONObject.toJSONString(cmp2);
                if (null != json1 && null != json2) {
                    do {
                        ret = null != json1 && json1.equals(json2);
                        if (ret) {
                            break;
                        }
                        ret = null != json2 && json2.equals(json1);
                        if (ret) {
                            break;
                        }
                    } while (false);
                }
            }
        } catch (Exception e) {
            ALog.e(TAG, "compare()", e);
        }
        return ret;
    }

    /**
     * Size is checked before serializing, and only once both lists are known to be non-null. Lists
     * of equal size are equal only if their whole JSON matches, so element order matters: [A,B]
     * against [B,A] is false unless A and B serialize identically.
     */
    public static boolean compare(List<DeviceData> cmp1, List<DeviceData> cmp2) {
        boolean ret = false;
        do {
            if ((null == cmp1 && cmp1 == cmp2) || cmp1 == cmp2) {
                ret = true;
            } else if ((null == cmp1 && null != cmp2)
                    || (null != cmp1 && null == cmp2)
                    || cmp1.size() != cmp2.size()) {
                ret = false;
            } else {
                try {
                    String json1 = JSONObject.toJSONString(cmp1);
                    String json2 = JSONObject.toJSONString(cmp2);
                    if (null == json1 && null == json2) {
                        ret = true;
                        break;
                    } else if (null != json1 && null != json2) {
                        do {
                            ret = null != json1 && json1.equals(json2);
                            if (ret) {
                                break;
                            }
                            ret = null != json2 && json2.equals(json1);
                            if (ret) {
                                break;
                            }
                        } while (false);
                    }
                } catch (Exception e) {
                    ALog.e(TAG, "compare(List<>)", e);
                }
            }
        } while (false);
        return ret;
    }

    /**
     * Concatenates five fields, and null fields become the text "null". Example: uuid "u1" with
     * the rest null gives "u1nullnullnullnull". A null record gives null.
     */
    private static String getDataId(DeviceData data) {
        String id = null;
        if (null != data) {
            id = data.uuid
                    + data.model
                    + data.version
                    + data.mac
                    + data.sn;
        }
        return id;
    }

    public static class OnlineState {

    }

    public static class DataHolder {

    }

    public String uuid = null;

    public String name = null;

    public String nickname = null;

    public String displayName = null;

    public String model = null;

    public String type = null;

    public String category = null;

    public String sn = null;

    public String mac = null;

    public String version = null;

    public String image = null;

    public String logo = null;

    /**
     * Read and written under the JSON key "serverUUID", which is also the key the JSON comparison
     * sees.
     */
    @JSONField(name = "serverUUID")
    public String serviceUUID;
    public String characteristicUUID;

    public String parentId = null;

    public String netType;
    /**
     * Transient, so not part of the serialized form used by compare.
     */
    public transient OnlineState onlineState = null;
    public transient DataHolder data = null;

}
