/*
 * Static entry point for page navigation. init stores the environment and boneKey in the shared
 * ArouterConfig, registers the built-in sub-routers and a timing URL interceptor, and loads the
 * local target table. It must run with a non-empty boneKey before navigating, because ArouterCore
 * refuses to navigate without one. Each navigate variant first offers the URL to BoneV2Router, and
 * only if that does not handle it, builds a fresh ArouterCore for this single call with the given
 * request code and listener.
 */
package com.aliyun.alink.page.pageroutor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.aliyun.alink.page.pageroutor.bean.ModelBean;
import com.aliyun.alink.page.pageroutor.bean.RouterBean;
import com.aliyun.alink.page.pageroutor.interceptor.TimingUrlInterceptor;
import com.aliyun.alink.page.pageroutor.interceptor.UrlInterceptorManager;
import com.aliyun.alink.page.pageroutor.listener.IRouterListener;
import com.aliyun.alink.page.pageroutor.listener.PanelListener;
import com.aliyun.alink.utils.ALog;

public class ARouter {

    private static final String TAG = "ARouter";

    private static ArouterConfig mConfig = ArouterConfig.config;

    /**
     * arouter初始化
     * @param context
     * @param h5Env
     * @param rnEnv
     * @param boneKey
     */
    public static void init(Context context, String h5Env, String rnEnv, String boneKey) {
        // An empty boneKey leaves the router unconfigured: no sub-routers, interceptor or local
        // targets are set up.
        if (TextUtils.isEmpty(boneKey)) {
            return;
        }
        mConfig.setH5Env(h5Env);
        mConfig.setRNEnv("3.0.0");
        setBoneKey(boneKey);
        initLocalUrl(context);
        // Sub-routers are stored by name in a map, so registering again under the same name
        // replaces the earlier one.
        registerSubRouter(BaseRouter.NAME, new BaseRouter());
        registerSubRouter(NativeRouter.NAME, new NativeRouter());
        registerSubRouter("VideoRouter", new VideoRouter());
        registerSubRouter(SkipToAPPRouter.NAME, new SkipToAPPRouter());
        ///////注册拦截器/////////////////////////////////////////
        UrlInterceptorManager.getInstance().registerHandler("TimingURLInterceptor", new TimingUrlInterceptor());

        ARouterUtil.updateTarget(context);
        ALog.i(TAG, "arouter init h5Env=" + h5Env);
        ALog.i(TAG, "arouter init rnEnv=" + rnEnv);
        ALog.i(TAG, "arouter init boneKey=" + boneKey);
    }


    /**
     * 统一路由地址跳转
     *
     * @param context
     * @param url     路由地址
     * @return
     */
    public static boolean navigate(Context context, String url) {
        // A true result from BoneV2Router ends the call here. Otherwise, requestCode -1 tells
        // ArouterCore to start the page without expecting a result, with a default PanelListener
        // receiving the callbacks.
        boolean isHandle = BoneV2Router.getInstance().toUrl(context, url);
        if (!isHandle) {
            ArouterCore arouterCore = new ArouterCore(context, -1, new PanelListener(), null);
            return arouterCore.navigate(url);
        } else {
            return true;
        }

    }
    /**
     * 纯回调跳转
     * @param context
     * @param url
     * @param listener
     * @return
     */
    public static boolean navigateForCallBack(Context context, String url, IRouterListener listener) {
        // Works the same as navigate, but the caller's listener, which may be null, receives the
        // routing callbacks instead of a default PanelListener.
        boolean isHandle = BoneV2Router.getInstance().toUrl(context, url);
        if (!isHandle) {
            ArouterCore arouterCore = new ArouterCore(context, -1, listener, null);
            return arouterCore.navigate(url);
        } else {
            return true;
        }
    }
    /**
     * 统一路由地址跳转
     *
     * @param context     默认使用启动activity context
     * @param url         路由地址
     * @param requestCode 请求码，请与onActivityResult()方法对应
     * @return
     */
    public static boolean navigateForResult(Context context, String url, int requestCode) {
        // With a request code other than -1, ArouterCore casts the context to Activity to call
        // startActivityForResult. With any other context type, that launch fails and is reported
        // as not started.
        boolean isHandle = BoneV2Router.getInstance().toUrl(context, url, requestCode);
        if (!isHandle) {
            ArouterCore arouterCore = new ArouterCore(context, requestCode, new PanelListener(), null);
            return arouterCore.navigate(url);
        } else {
            return true;
        }
    }
    /**
     * 返回结果的跳转
     * @param context
     * @param url
     * @param requestCode
     * @param listener
     * @return
     */
    public static boolean navigateForResultCallBack(Context context, String url, int requestCode, IRouterListener listener) {
        boolean isHandle = BoneV2Router.getInstance().toUrl(context, url, requestCode);
        if (!isHandle) {
            ArouterCore arouterCore = new ArouterCore(context, requestCode, listener, null);
            return arouterCore.navigate(url);
        } else {
            return true;
        }
    }

    /**
     * 设置bone key
     *
     * @param boneKey
     */
    public static void setBoneKey(String boneKey) {
        mConfig.setBoneKey(boneKey);
    }

    /**
     * 获取boneKey
     */
    public static String getBoneKey() {

        return mConfig.getBoneKey();
    }

    /**
     * 注册子路由
     *
     * @param name      子路由名称
     * @param subRouter 子路由
     */
    public static void registerSubRouter(String name, ISubRouter subRouter) {
        mConfig.registerSubRouter(name, subRouter);
    }

    public static ExtraBundle putExtras(Bundle bundle) {
        return new ExtraBundle().putExtras(bundle);
    }

    public static Intent generateIntent(String url) {
        return ARouterUtil.generateIntent(url);
    }

    /**
     * 路由地址校验
     *
     * @param url
     * @return
     */
    public static boolean isValidURL(String url) {
        return ARouterUtil.isValidURL(url);
    }

    /**
     * 打印日志
     */
    public static void openLog() {
        mConfig.openLog();
    }

    public static boolean isLog() {
        return mConfig.isLog();
    }

    /**
     * Binds each built-in native page URL that ARouterUtil can turn into a ModelBean as an inner
     * target, skipping URLs without one, then applies the JSON read from the app assets to the
     * target map.
     */
    public static void initLocalUrl(Context context) {
        //初步设置一次本地的adpaterUrl
        String[] adapterList = ARouterUtil.URL_ALL_NATIVE_PAGE;

        for (int i = 0; i < adapterList.length; i++) {
            String adapterUrl = adapterList[i];
            ModelBean bean = ARouterUtil.getNativeModelBean(adapterUrl);
            if (bean != null) {
                RouterBean routerBean = new RouterBean(bean.uri, bean.type, "", bean.pt);
                TargetManager.bindInnerTarget(adapterUrl, routerBean);
            }
        }
        String json = ARouterUtil.getFromAssets(context);
        ARouterUtil.updateTargetMap(json);
    }
}
