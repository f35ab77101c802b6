// Stand-in for Umeng's share SDK (not the real SDK): the platforms' keys are kept by the real SDK;
// this one shares through the platforms' apps and needs none.
package com.umeng.socialize;

public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setWXFileProvider(String authority) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setQQFileProvider(String authority) {
    }
}
