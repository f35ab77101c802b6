/*
 * Holds process-wide mutable settings; BundleManager's proxy returns empty results from every
 * query while enable is false and reports h5Env with its hit events.
 */
package com.aliyun.alink.business.acache;

public class BundleManagerConfig {
    /**
     * 为false时BundleManager的查询接口直接返回空
     */
    public static boolean enable = true;

    public static String apiVersion = "1.0.0";

    public static String boneAppkey = "";

    public static String boneKey = "1";

    public static boolean debuggable = false;

    /**
     * H5环境，随埋点一起上报
     */
    public static String h5Env = "release";

    public static String pluginEnv = "release";

    public static String rnVersion = "3.0.0";


}
