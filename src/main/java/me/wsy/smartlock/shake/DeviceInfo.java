/*
 * Serializable record of one lock device's identity, keys, timing and version data; the fixed
 * `serialVersionUID` keeps serialized forms matching across builds.
 */
package me.wsy.smartlock.shake;

import java.io.Serializable;

public class DeviceInfo implements Serializable{
    private static final long serialVersionUID = -3868022440090790616L;
    public String id;
    public String name;
    public String phoneNum;
    public int[] lockkey;
    public int[] admpwd;
    public int rssi;
    public int userID;
    public String startTime = null;
    public String endTime = null;
    /**
     * -1 marks a version type that has not been set.
     */
    public int versionType = -1;
    public int version;
    public int openTimes;
}
