// Stand-in for Umeng's share SDK (not the real SDK): the platforms' keys are kept by the real SDK;
// this one shares through the platforms' apps and needs none. It keeps the FileProvider
// authorities that a bitmap image goes through to WeChat and QQ.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class PlatformConfig {
    private static String wxFileProvider;
    private static String qqFileProvider;

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setWXFileProvider(String authority) {
        wxFileProvider = authority;
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setQQFileProvider(String authority) {
        qqFileProvider = authority;
    }

    static String getFileProvider(SHARE_MEDIA platform) {
        return platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE ? wxFileProvider : qqFileProvider;
    }
}
