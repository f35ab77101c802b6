/*
 * Static facade that starts the persistent and transitory network layers and, when services are
 * enabled, the downstream, sender and channel-binding helpers. init and initWithAlinkKey both go
 * through initInternal, which stores the application context and credentials in ALinkConfigure and
 * then calls initServices. setLoginAdaptor can also enable services and call initServices.
 * initServices does nothing until a context is stored, so nothing starts before initInternal has
 * run in the main process. servicesEnabled decides whether the three business helpers start
 * alongside the two network layers.
 */
package com.aliyun.alink;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.alink.business.account.OALoginBusiness;
import com.aliyun.alink.business.account.TaobaoLoginBusiness;
import com.aliyun.alink.business.alink.ALinkConfigure;
import com.aliyun.alink.business.alink.ALinkEnv;
import com.aliyun.alink.business.downstream.DownStreamBusiness;
import com.aliyun.alink.business.helper.AlinkSenderHelper;
import com.aliyun.alink.business.helper.ChannelBindHelper;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginAdaptor;
import com.aliyun.alink.linksdk.InitResultCallback;
import com.aliyun.alink.linksdk.TransitoryNet;
import com.aliyun.alink.linksdk.SdkVersion;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.sdk.net.anet.api.INet;
import com.aliyun.alink.sdk.net.anet.persistentnet.PersistentNet;

/**
 * alink sdk api entry
 */
public class LinkSDK {

    private static boolean servicesEnabled = false;

    private static Context appContext = null;

    private static final String TAG = LinkSDK.class.getName();

    /**
     * 决定 LinkSDK 是否开启各个服务
     *
     * @param servicesEnabled .
     * @return .
     */
    public static boolean setServicesEnabled(boolean servicesEnabled) {
        // Only stores the flag. Nothing starts until initServices runs through startServices,
        // setLoginAdaptor or init.
        LinkSDK.servicesEnabled = servicesEnabled;

        return LinkSDK.servicesEnabled;
    }

    /**
     * get tag
     * @return
     */
    public static String getTag() {
        return TAG;
    }

    /**
     * @description 启动各个功能服务
     */
    public static void startServices(){
        initServices();
    }

    /**
     * using mtop secure guard(just for mtop security mode)
     *
     * @param appContext application context
     * @param appkey appkey
     */
    public static void init(Context appContext, String appkey) {
        // true selects security-guard mode. The appkey goes to ALinkConfigure.appkey, and the
        // security value passed is null.
        initInternal(appContext, true, appkey, null);
    }

    /**
     * not using mtop secure guard(password mode)
     *
     * @param appContext application context
     * @param alinkKey alink key
     * @param alinkSercurity alink security
     */
    public static void initWithAlinkKey(Context appContext, String alinkKey, String alinkSercurity) {
        initInternal(appContext, false, alinkKey, alinkSercurity);
    }

    /**
     * @description 停止所有服务
     */
    public static void uninit() {
        // Stops only the sender and channel helpers and the persistent connection.
        AlinkSenderHelper.getInstance().uninit();
        ChannelBindHelper.getInstance().uninit();
        PersistentNet.getInstance().destroy();
    }

    /**
     * get context
     *
     * @return
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * 设置登陆接口
     *
     * @param loginAdaptor .
     * @description 设置登陆接口
     */
    public static void setLoginAdaptor(IAlinkLoginAdaptor loginAdaptor) {
        // A null adaptor is ignored, leaving servicesEnabled and the login state unchanged.
        if (null == loginAdaptor) {
            return;
        }

        AlinkLoginBusiness.getInstance().init(loginAdaptor);

        // For these two adaptor types, services are not started here; an InitResultCallback is
        // handed to the adaptor instead.
        if (loginAdaptor instanceof OALoginBusiness || loginAdaptor instanceof TaobaoLoginBusiness) {
            //调用登录回调
            loginAdaptor.setInitResultCallback(new InitResultCallback());
        } else {
            // Any other adaptor enables services at once. If no context is stored yet,
            // initServices does nothing, and a later init starts everything with the flag already
            // true.
            servicesEnabled = true;
            initServices();
        }
    }

    private static void initServices() {
        if (null != appContext) {
            // The two network layers start whatever servicesEnabled is. initServices can run more
            // than once (for example init followed by setLoginAdaptor), so these init calls may be
            // repeated.
            PersistentNet.getInstance().init(appContext);

            // 初始化TransitoryService
            TransitoryNet.getInstance().init(appContext);

            if (servicesEnabled) {

                DownStreamBusiness.getInstance().init(appContext);

                AlinkSenderHelper.getInstance().init();

                ChannelBindHelper.getInstance().init();
            }
        }
    }

    /**
     * 设置长连接和无连接协议
     *
     * @description 设置默认长连和无连接传输协议
     */
    public static void setDefaultProtocol(String defaultPersistentProtocol, String defaultTransitoryProtocol) {
        PersistentNet.getInstance().setDefaultProtocol(defaultPersistentProtocol);
        TransitoryNet.getInstance().setDefaultProtocol(defaultTransitoryProtocol);
    }

    public static String getCurProcessName(Context context) {

        // Finds this process by matching its pid against the running app processes and returns
        // null when none matches.
        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {

            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    private static void initInternal(Context appContext, boolean isMtop, String appkey,
                                     String alinkSecurity) {
        ALog.i(TAG, "LinkSDK init start...SDK Ver: " + SdkVersion.getVersion());
        // Proceeds only when the current process name equals the package name, that is, in the
        // main process. In a process such as "pkg:remote", or when the lookup returns null, it
        // returns before storing anything.
        if (!appContext.getPackageName().equalsIgnoreCase(getCurProcessName(appContext))) {
            Log.e(TAG, "no need to init LinkSDK in other process...return");
            return;
        }
        //设置登录方式
        ALinkConfigure.isSecurityGuard = isMtop;
        // The application context is stored, not the one passed in, so a shorter-lived context
        // such as an Activity is not held.
        LinkSDK.appContext = appContext.getApplicationContext();
        //获取app版本
        try {
            // If reading the version fails, the error is logged and init continues with whatever
            // appVersion was already set.
            ALinkConfigure.appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "init: cannot get app version,e=" + e.toString());
        }
        //获取alink包名
        ALinkConfigure.alinkHost = appContext.getPackageName();

        // A non-empty value already in ALinkConfigure is kept, so later calls do not overwrite it.
        // In security-guard mode the key goes into appkey, otherwise into alinkKey.
        if (ALinkConfigure.isSecurityGuard && TextUtils.isEmpty(ALinkConfigure.appkey)) {
            ALinkConfigure.appkey = appkey;
        } else if (!ALinkConfigure.isSecurityGuard && TextUtils.isEmpty(ALinkConfigure.alinkKey)) {
            ALinkConfigure.alinkKey = appkey;
        }

        // The same rule applies to the security value. From init it is null, so it stays empty
        // unless it was set earlier.
        if (TextUtils.isEmpty(ALinkConfigure.alinkSecurity)) {
            ALinkConfigure.alinkSecurity = alinkSecurity;
        }
        //真正初始化
        initServices();
    }

    /**
     * 设置日志输出等级
     *
     * @param level 日志等级
     * @description 设置日志输出等级
     */
    public static void setLogLevel(byte level) {
        // Affects only the linksdk.tools ALog.
        ALog.setLevel(level);
    }

    /**
     * 设置运行环境
     *
     * @param env 指定环境
     * @description 设置运行环境
     */
    public static void setEnv(Context appContext, ALinkEnv env) {
        // Stored in ALinkConfigure and passed on to both network layers.
        ALinkConfigure.alinkEnv = env;

        PersistentNet.getInstance().setEnv(appContext, env);

        TransitoryNet.getInstance().setEnv(env);
    }

    /**
     * PersistenNet
     */
    public static INet getPersistenNet() {

        return PersistentNet.getInstance();
    }

    /**
     * TransitoryNet
     */
    public static INet getTransitoryNet() {
        return TransitoryNet.getInstance();
    }
}
