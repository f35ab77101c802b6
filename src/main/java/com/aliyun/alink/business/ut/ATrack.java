/*
 * Measures how long named events take and reports them. commitEventBegin records a start time and
 * properties under the event name in a shared map. A later commitEventEnd with the same name
 * removes that entry and sends one event through UTBusiness, carrying the elapsed milliseconds
 * plus the merged properties. Both methods synchronize on one lock object, so begin and end calls
 * from different threads never touch the map at the same time, and an end with no pending begin
 * sends nothing.
 */
package com.aliyun.alink.business.ut;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.mtl.log.model.LogField;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ATrack {

    private static final String PAGE_EXTEND = "Page_Extend";
    /**
     * Pending begins keyed by event name; an entry lives from its begin until the matching end or
     * until the map is cleared for size.
     */
    private static HashMap<String, DelayEventObject> mDelayEventObject = new HashMap<String, DelayEventObject>();
    private static Object lCommitEventLockObj = new Object();

    public static void commitEventBegin(String eventName, Properties properties) {
        if (!TextUtils.isEmpty(eventName)) {
            synchronized (lCommitEventLockObj) {
                // Caps growth from begins that never get an end: once more than 2000 entries are
                // pending, every pending event is dropped, including ones that might still be
                // ended later.
                if (mDelayEventObject.size() > 2000) {
                    mDelayEventObject.clear();
                }

                // A repeated begin for the same name replaces the earlier entry, so timing
                // restarts from the latest begin.
                if (mDelayEventObject.containsKey(eventName)) {
                    mDelayEventObject.remove(eventName);
                }

                DelayEventObject delayEventObject = new DelayEventObject();
                delayEventObject.setTimestamp(System.currentTimeMillis());

                delayEventObject.setProperties(properties);
                delayEventObject.setBegin();
                mDelayEventObject.put(eventName, delayEventObject);
            }
        }
    }

    public static void commitEventEnd(String eventName, Properties properties) {
        if (!TextUtils.isEmpty(eventName)) {

            synchronized (lCommitEventLockObj) {
                // The entry is removed before sending, so a second end for the same name finds
                // nothing and sends no event.
                if (mDelayEventObject.containsKey(eventName)) {
                    DelayEventObject delayEventObject = mDelayEventObject.get(eventName);
                    mDelayEventObject.remove(eventName);
                    if (delayEventObject != null && delayEventObject.isBegin()) {
                        Properties beginprops = delayEventObject.getProperties();
                        Map<String, String> props = new HashMap<String, String>();
                        if (beginprops != null) {
                            props.putAll(convertPropertiesToMap(beginprops));
                        }

                        // End properties are merged after begin properties, so on a duplicate key
                        // the end value wins.
                        if (properties != null) {
                            props.putAll(convertPropertiesToMap(properties));
                        }

                        Map<String, String> fields = new HashMap<String, String>();
                        fields.put(LogField.EVENTID.toString(), "19999");
                        fields.put(LogField.ARG1.toString(), eventName);
                        // Elapsed time in milliseconds; for example, a begin at 1000 and an end at
                        // 1350 give "350".
                        fields.put(LogField.ARG3.toString(), (System.currentTimeMillis() - delayEventObject.getTimestamp()) + "");
                        // Properties are added after the fixed fields, so a property whose key
                        // matches one of those field names replaces it, while _bmbu is written
                        // last and keeps its value.
                        fields.putAll(props);
                        fields.put("_bmbu","yes");
                        UTBusiness.sendUTEvent(eventName, null, (System.currentTimeMillis() - delayEventObject.getTimestamp()) + "", JSON.toJSONString(fields));
                    }
                }
            }

        }
    }

    /**
     * Returns null for null input. Otherwise it keeps only entries whose key is a String and whose
     * key and value both convert to non-empty strings, so null or empty values are dropped.
     */
    private static Map<String, String> convertPropertiesToMap(Properties properties) {
        if (properties != null) {
            Map<String, String> map = new HashMap<String, String>();
            Set<Object> keys = properties.keySet();
            for (Object key : keys) {
                if (key instanceof String) {
                    String keyString = convertObjectToString(key);
                    String value = convertObjectToString(properties.get(key));
                    if (!TextUtils.isEmpty(keyString) && !TextUtils.isEmpty(value)) {
                        map.put(keyString, value);
                    }
                }
            }
            return map;
        } else {
            return null;
        }
    }

    /**
     * Null becomes the empty string. Boxed numbers, booleans and characters use their usual string
     * form (Double 2.0 becomes "2.0"), and anything else uses toString().
     */
    private static String convertObjectToString(Object obj) {
        String valueString = "";
        if (obj != null) {
            if (obj instanceof String) {
                valueString = ((String) obj).toString();
            } else if (obj instanceof Integer) {
                valueString = ((Integer) obj).intValue() + "";
            } else if (obj instanceof Long) {
                valueString = ((Long) obj).longValue() + "";
            } else if (obj instanceof Double) {
                valueString = ((Double) obj).doubleValue() + "";
            } else if (obj instanceof Float) {
                valueString = ((Float) obj).floatValue() + "";
            } else if (obj instanceof Short) {
                valueString = ((Short) obj).shortValue() + "";
            } else if (obj instanceof Byte) {
                valueString = ((Byte) obj).byteValue() + "";
            } else if (obj instanceof Boolean) {
                valueString = ((Boolean) obj).toString();
            } else if (obj instanceof Character) {
                valueString = ((Character) obj).toString();
            } else {
                valueString = obj.toString();
            }
        }

        return valueString;
    }


    /**
     * Holds one pending begin: its start time and the properties passed at begin, with isBegin
     * deciding whether an end call reports it.
     */
    private static class DelayEventObject {

        private long mTimestamp = 0;
        private Properties mProperties = null;

        private String mBeginOrEnd = "begin";

        public DelayEventObject() {
        }

        public void setTimestamp(long timestamp) {
            this.mTimestamp = timestamp;
        }

        public long getTimestamp() {
            return mTimestamp;
        }

        public void setProperties(Properties properties) {
            this.mProperties = properties;
        }

        public Properties getProperties() {
            return mProperties;
        }

        public void setBegin() {
            this.mBeginOrEnd = "begin";
        }

        public void setEnd() {
            this.mBeginOrEnd = "end";
        }

        public boolean isBegin() {
            return this.mBeginOrEnd.equals("begin");
        }
    }
}
