/*
 * Static entry point that holds the SDK's environment choices and init flags and starts the SDK in
 * two stages. init hands the login adaptor and appkey to LinkSDK. initBoneKit then builds a
 * BoneKitConfig from the stored CDN and server environments, starts BoneKitSDK, registers the
 * bridge plugins under their names, and sets up routing, package config and tracking. setEnv must
 * come before init and setCdnEnv before initBoneKit, because each throws once the matching flag is
 * set.
 */
package com.aliyun.alink;

import android.app.Application;
import android.content.Context;

import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.bone.CdnEnv;
import com.aliyun.alink.business.alink.ALinkEnv;
import com.aliyun.alink.business.login.IAlinkLoginAdaptor;
import com.aliyun.alink.business.ut.UTHelper;
import com.aliyun.alink.open.UserTracker;
import com.aliyun.alink.page.pageroutor.ARouter;
import com.aliyun.alink.page.pageroutor.ArouterConfig;
import com.aliyun.alink.sdk.bone.plugins.deviceconfig.BoneDeviceHotspotConfigure;
import com.aliyun.alink.sdk.bone.plugins.deviceconfig.BoneDeviceWifiConfigure;
import com.aliyun.alink.sdk.bone.plugins.devicewatcher.BoneDeviceWatcher;
import com.aliyun.alink.sdk.bone.plugins.request.BoneRequestPlugin;
import com.aliyun.alink.sdk.bone.plugins.router.BoneRTCRouter;
import com.aliyun.alink.sdk.bone.plugins.useraccount.BoneUserAccount;
import com.aliyun.alink.sdk.bone.plugins.ut.BoneUTBridgePlugin;
import com.aliyun.alink.sdk.bonekit.BoneKitConfig;
import com.aliyun.alink.sdk.bonekit.BoneKitSDK;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;
import com.aliyun.alink.utils.ALog;
import com.aliyun.alink.utils.PackageConfigHelper;

/**
 * SDK初始化入口
 */
public class AlinkSDK {
    /**
     * 版本
     */
    public static final String VERSION = "4.0.0";
    private static final String TAG = AlinkSDK.class.getName();

    /**
     * sdk是否初始化
     */
    static boolean sdkInitialized = false;

    /**
     * boneKit是否初始化
     */
    static boolean boneKitInitialized = false;

    /**
     * cdn环境
     */
    static CdnEnv cdnEnv = CdnEnv.Release;

    /**
     * alink环境变量
     */
    static ALinkEnv alinkEnv = ALinkEnv.Online;

    /**
     * SDK初始化, 仅SDK其他组件初始化, 不涉及boneKit初始化
     * @param appContext application上下文, 不能为空
     * @param appkey appkey
     * @param loginAdaptor IAlinkLoginAdaptor 登陆适配器
     */
    public static void init(Context appContext, String appkey, IAlinkLoginAdaptor loginAdaptor) {
        // 避免初始化多次
        if (sdkInitialized) {
            return;
        }

        // The flag is set before the LinkSDK calls, so a repeat call returns early even if the
        // first one threw partway.
        sdkInitialized = true;

        // 设置登陆适配器
        LinkSDK.setLoginAdaptor(loginAdaptor);
        // 初始化LinkSDK
        LinkSDK.init(appContext, appkey);
    }

    /**
     * boneKit 初始化, 必须在初始化SDK以后才能调用
     * @param appContext    application上下文, 不能为空
     * @param appkey        appkey
     * @param appVersion    应用版本
     * @param debug         是否开启debug模式
     */
    public static void initBoneKit(Context appContext, String appkey, String appVersion, boolean debug) {
        // 避免初始化多次
        if (boneKitInitialized) {
            return;
        }

        // 必须在初始化SDK以后才能调用
        if (!sdkInitialized) {
            throw new RuntimeException("please call init() before initBoneKit()");
        }

        // 检测boneKitSDK是否可用
        if (!isBoneKitAvailable()) {
            throw new RuntimeException("can not initialize BoneKit, please import the dependencies for BoneKit");
        }

        // The flag is set only after both checks pass, so a failed check leaves initBoneKit
        // callable again. It is set before the setup work, so a throw during setup blocks a retry.
        boneKitInitialized = true;

        // 初始化boneKit配置参数
        BoneKitConfig config = new BoneKitConfig();
        // appkey
        config.appKey = appkey;
        // appVersion
        config.appVersion = appVersion;
        // SDK Version
        config.sdkVersion = AlinkSDK.VERSION;
        // SDK类型, 当前BoneKit被作为SDK而使用, true ， 反之为false
        config.isOpenSDK = true;
        // 设置bonekit是否输出debug信息
        config.debuggable = debug;
        // 配置CDN环境
        config.cdnEnv = "release";
        // Every CdnEnv other than Test maps to "release".
        if (CdnEnv.Test == AlinkSDK.cdnEnv) {
            config.cdnEnv = "test";
        }
        // 配置服务端环境
        config.serverEnv = "release";
        // Online, and any value not listed here, maps to "release"; Preview maps to "pre".
        if (ALinkEnv.Daily == AlinkSDK.alinkEnv) {
            config.serverEnv = "daily";
        } else if (ALinkEnv.Sandbox == AlinkSDK.alinkEnv) {
            config.serverEnv = "sandbox";
        } else if (ALinkEnv.Preview == AlinkSDK.alinkEnv) {
            config.serverEnv = "pre";
        }
        config.userTracker = new UserTracker(appkey);

        /**
         * BoneKitSDK 基本初始化
         */
        BoneKitSDK.init(appContext, config);


        /**
         * 注册 BoneDeviceWatcher
         */
        BonePluginRegistry.register("BoneDeviceWatcher", BoneDeviceWatcher.class);

        /**
         * 注册 BoneUTBridgePlugin
         */
        BonePluginRegistry.register("BoneUserTrack", BoneUTBridgePlugin.class);

        /**
         * 注册 BoneRequestPlugin
         */
        BonePluginRegistry.register("BoneRequest", BoneRequestPlugin.class);

        /**
         * 注册 BoneUserAccount
         */
        BonePluginRegistry.register("BoneUserAccount", BoneUserAccount.class);

        /**
         * 注册 BoneRTCRouter
         */
        BonePluginRegistry.register("BoneRCTRouter", BoneRTCRouter.class);
        // The first argument is the name the plugin is registered under, which is not always the
        // class name.
        BonePluginRegistry.register("BoneDeviceHotspotConfigure", BoneDeviceHotspotConfigure.class);
        BonePluginRegistry.register("BoneDeviceWifiConfigure", BoneDeviceWifiConfigure.class);

        // ARouter初始化, RN相关
        ARouter.init(appContext, RNGlobalConfig.pluginEnv, "2.0.0", appkey);
        // Gets the same appkey, appVersion and SDK version that went into the BoneKit config.
        PackageConfigHelper.init(appContext,
                appkey, "android",
                appVersion, RNGlobalConfig.pluginEnv,
                ArouterConfig.config.getRNEnv(), AlinkSDK.VERSION);

        // 初始化UT埋点
        UTHelper.initSDK((Application)appContext);
    }

    /**
     * 设置日志输出等级
     * @param level 日志等级
     */
    public static void setLogLevel(byte level) {
        // Sets the level for this module's ALog and, through LinkSDK, for the linksdk.tools ALog,
        // which is a separate class.
        ALog.setLevel(level);
        LinkSDK.setLogLevel(level);
    }

    /**
     * 设置SDK运行环境
     * 必须在初始化SDK之前调用, 否则将抛出异常
     * @param appContext application上下文
     * @param env 运行环境
     */
    @Deprecated
    public static void setEnv(Context appContext, ALinkEnv env) {
        // 必须在SDK初始化之前调用, 否则抛出异常
        if (sdkInitialized) {
            throw new RuntimeException("please call setEnv() before init()");
        }

        // Stored here so initBoneKit can map it to the server environment string, and also passed
        // to LinkSDK for the network layers.
        AlinkSDK.alinkEnv = env;

        LinkSDK.setEnv(appContext, env);
    }

    /**
     * 设置CDN环境
     * 必须在初始化boneKit之前, 否则抛出异常
     * @param env 运行环境
     */
    public static void setCdnEnv(CdnEnv env) {
        // 必须在初始化boneKit之前
        if (boneKitInitialized) {
            throw new RuntimeException("please call setCdnEnv() before initBoneKit()");
        }

        // Only initBoneKit reads this value, so a change made after it has run would have no
        // effect; the check above prevents that.
        AlinkSDK.cdnEnv = env;
    }

    /**
     * 判断bonKitSDK是否可用
     */
    static boolean isBoneKitAvailable() {
        boolean isAvailable = false;
        try {
            // The class is looked up by name, and any Exception, ClassNotFoundException included,
            // counts as unavailable.
            Class.forName("com.aliyun.alink.sdk.bonekit.BoneKitSDK");
            isAvailable = true;
        } catch (Exception e) {
        }
        return isAvailable;
    }
}
