/*
 * Carries out one navigation, with each instance holding the context, request code, listener and
 * extras for a single call. navigate rejects empty input or a missing boneKey, lets registered
 * interceptors rewrite the URL and extras, and tries a statically matched target first. If nothing
 * starts, it records the origin in BoneV2Router and either requests the resolved config path
 * asynchronously, with SingleRequestListener finishing the job, or goes straight to the fallback
 * match. Pages are launched through startIntent, which adds the extras, checks that the intent
 * resolves and wraps the start in listener callbacks.
 */
package com.aliyun.alink.page.pageroutor;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.page.pageroutor.bean.ModelBean;
import com.aliyun.alink.page.pageroutor.bean.RouterResult;
import com.aliyun.alink.page.pageroutor.interceptor.UrlInterceptorManager;
import com.aliyun.alink.page.pageroutor.interceptor.UrlInterceptorResult;
import com.aliyun.alink.page.pageroutor.listener.IPanelListener;
import com.aliyun.alink.page.pageroutor.listener.IRouterListener;
import com.aliyun.alink.page.pageroutor.listener.ISingleRouterListener;
import com.aliyun.alink.utils.ALog;

/**
 * 路由核心
 * 封装统一入口，传入url即可，其余能力交由实现
 */
public class ArouterCore {

    public static final String TAG = "ArouterCore";

    private Context context;
    private Bundle extras; // 跳转参数
    /**
     * listener and requestCode belong to each instance, so an earlier instance whose request is
     * still pending keeps its own caller's listener and request code.
     */
    private IRouterListener listener; //路由监听

    /**
     * Read from the extras in navigate and passed back to the listener in failure callbacks.
     */
    private String fromDetail = null;   //设备详情页面标记

    private int requestCode; //请求码

    /**
     * 构造函数
     *
     * @param context     上下文 context
     * @param requestCode 请求码，请与onActivityResult()方法对应
     * @param listener    路由监听
     * @param extras      跳转参数
     */
    public ArouterCore(Context context, int requestCode, IRouterListener listener, Bundle extras) {
        this.context = context;
        this.requestCode = requestCode;
        this.listener = listener;
        this.extras = extras;
    }

    /**
     * 获取到对应的路由页面,并跳转
     *
     * @return
     */
    protected boolean navigate(String url) {

        ALog.d(TAG, "ARouter navigate() start: " + url);

        // Returns true only when a matched page starts right away. When the config request path is
        // taken, the result is false even if the page opens later, and failures reach the caller
        // only through the listener.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (context == null) {
            return false;
        }

        String boneKey = ARouter.getBoneKey();
        if (TextUtils.isEmpty(boneKey)) {
            ALog.i(TAG, "Arouter bonekey is empty, please set bonekey");

            return false;
        }
        // handle interceptor
        UrlInterceptorResult urlInterceptorResult = UrlInterceptorManager.getInstance().handlerUrl(url, extras);
        // An interceptor result replaces both the URL and the extras, so a result with a null
        // bundle discards the caller's extras.
        if (urlInterceptorResult != null) {
            url = urlInterceptorResult.url;
            extras = urlInterceptorResult.bundle;
        }

        if (extras != null) {
            fromDetail = extras.getString("fromDetail");
        }

        boolean isValid = ARouterUtil.isValidURL(url);
        if (isValid) {
            // Targets are refreshed from context only when the table is empty, before the first
            // match attempt.
            if (TargetManager.isTargetEmpty()) {
                ARouterUtil.updateTarget(context);
            }
            if (tryNavigateMatched(url)) {
                return true;
            }
        }

        //request
        SingleRequestListener singleRequestListener = new SingleRequestListener(context, url, listener);
        BoneV2Router.getInstance().setOriginInfo(context, url, requestCode, extras);
        // A non-empty resolved path means the target comes from a remote config: the listener is
        // told loading has started, and the answer arrives in SingleRequestListener. An empty path
        // skips the request and goes to the fallback match, which reports failure only when the
        // URL is not handled.
        String bv2Url = BoneV2Router.getInstance().resolvePath(url);
        //走bone 逻辑
        if (!TextUtils.isEmpty(bv2Url)) {
            if (listener != null) {
                listener.loadingConfig(context);
            }
            ARouterUtil.requestUrl(bv2Url, singleRequestListener);

        } else if (!tryNavigateWithFallback(url)) {
            if (listener != null) {
                listener.loadConfigFail(url, context, "", fromDetail);
            }

        }

        return false;
    }

    /**
     * This is an inner, non-static class, so its callbacks read the enclosing instance's
     * requestCode, extras and fromDetail. Both callbacks return at once when
     * ARouterUtil.mSingleRequest is false, without calling the listener.
     */
    class SingleRequestListener implements ISingleRouterListener {
        private Context context;
        private IRouterListener listener;
        private String url;

        public SingleRequestListener(Context context, String url, IRouterListener listener) {
            this.context = context;
            this.listener = listener;
            this.url = url;
        }

        @Override
        public void onSuccess(String boneKey, String result) {
            ALog.i(TAG, "ARouter SinglePackageResult sueccess code=" + boneKey);
            ALog.i(TAG, "ARouter SinglePackageResult sueccess data=" + result);
            if (!ARouterUtil.mSingleRequest) {
                return;
            }

            // loadConfigSuccess is called before the body is checked, so the listener leaves its
            // loading state even when parsing then leads to a failure callback.
            if (listener != null) {
                listener.loadConfigSuccess(context);
            }

            // An empty key or body goes straight to the fallback match; this failure passes an
            // empty fromDetail, unlike the other failure paths.
            if (TextUtils.isEmpty(boneKey) || TextUtils.isEmpty(result)) {
                if (!tryNavigateWithFallback(url)) {
                    if (listener != null) {
                        listener.loadConfigFail(url, context, "navigate single parse error", "");
                    }
                }
                return;
            }
            //v2
            JSONObject data = JSONObject.parseObject(result);
            JSONObject boneKeyObject = data.getJSONObject("v1");
            JSONObject v2Object = data.getJSONObject("v2");
            JSONObject routerObject = null;
            if (v2Object != null) {
                routerObject = v2Object.getJSONObject("routers");
            }
            // A non-empty v2 "routers" object takes precedence. v1 "router" is used only when v2
            // has no routers, and if neither is present the fallback or failure path runs.
            if (routerObject != null && routerObject.size() > 0) {
                // This request's own origin is stored again, since a later navigation may have
                // replaced it while this one was pending.
                BoneV2Router.getInstance().setOriginInfo(context, url, requestCode, extras);
                BoneV2Router.getInstance().singleRequest(JSONObject.toJSONString(v2Object));
            } else {
                if (boneKeyObject != null) {
                    JSONObject router = boneKeyObject.getJSONObject("router");
                    if (router != null) {
                        //v1配置方式
                        //解析
                        ARouterUtil.updateTarget(boneKey, JSON.toJSONString(router));
                    }
                }
                // The fallback match runs whether or not a v1 router was applied, and only when it
                // does not handle the URL is the whole response body passed as the failure reason.
                if (!tryNavigateWithFallback(url)) {
                    if (listener != null) {
                        listener.loadConfigFail(url, context, "" + result, fromDetail);
                    }
                }
            }
        }

        @Override
        public void onFail(String msg) {
            ALog.i(TAG, "ARouter SinglePackageResult onFail=" + msg);

            if (!ARouterUtil.mSingleRequest) {
                return;
            }

            // A failed request also ends the loading state before the fallback match is tried, and
            // the failure message is passed on if that match does not handle the URL.
            if (listener != null) {
                listener.loadConfigSuccess(context);
            }

            if (!tryNavigateWithFallback(url)) {
                if (listener != null) {
                    listener.loadConfigFail(url, context, "" + msg, fromDetail);
                }
            }
        }
    }

    /**
     * @param context
     * @param modelBean
     * @param intent
     * @return
     */
    private boolean tryStartIntent(Context context, ModelBean modelBean, int requestCode, Intent intent) {

        // Any exception from the launch is logged and turned into false, such as the
        // ClassCastException thrown when a request code is given with a non-Activity context.
        try {
            return startIntent(context, modelBean, requestCode, intent);

        } catch (Exception e) {
            ALog.e(TAG, "ARouter execute()", e);
            return false;
        }
    }

    /**
     * 开启intent
     *
     * @param context
     * @param modelBean
     * @param intent
     * @return
     */
    private boolean startIntent(Context context, ModelBean modelBean, int requestCode, Intent intent) {
        if (intent == null) {
            return false;
        }

        // Extras are attached before the resolve check; if no activity resolves, nothing starts
        // and no listener callback fires.
        if (extras != null) {
            intent.putExtras(extras);
        }
        boolean isResolve = ARouterUtil.isResolveActivity(context, intent);
        if (!isResolve) {
            return false;
        }

        // The panel notice and beginSkip come before the start, and endSkip comes after it.
        notifyPanelListener(modelBean, intent);

        if (listener != null) {
            listener.beginSkip();
        }
        //开始启动
        if (-1 == requestCode) {
            // Starting an activity from an Application or Service context needs
            // FLAG_ACTIVITY_NEW_TASK; setFlags replaces any flags already on the intent.
            if (context instanceof Application || context instanceof Service) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                context.startActivity(intent);
            }
        } else {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }

        if (listener != null) {
            listener.endSkip();
        }

        return true;
    }

    /**
     * 统一 注册 的 跳转 （优先匹配静态路由）
     *
     * @param url
     * @return
     */
    private boolean tryNavigateMatched(String url) {
        // Device-panel H5 URLs return false here, so navigate moves on to the config request path
        // instead of opening them from the static table.
        RouterResult routerResult = ARouterUtil.getMatchResult(url);
        //找不到intent

        if (routerResult == null) {
            return false;
        }

        Intent intent = routerResult.intent;
        ModelBean modelBean = routerResult.modelBean;
        if (modelBean != null && ARouterUtil.isALinkH5DeviceUrl(modelBean.uri)) {
            return false;
        }
        return tryStartIntent(context, modelBean, requestCode, intent);
    }

    //检查activity
    //try fallback to failBack
    private boolean tryNavigateWithFallback(String url) {
        // Returns true when the URL was handled, which includes reporting a failure. With a
        // listener, device-panel URLs (H5 or native) and intents no activity resolves go to
        // loadConfigFail and count as handled, so callers send no second failure. Without a
        // listener, these checks are skipped and tryStartIntent decides.
        RouterResult routerResult = ARouterUtil.getMatchResult(url);
        //找不到intent
        if (routerResult == null) {
            return false;
        }

        Intent intent = routerResult.intent;
        ModelBean modelBean = routerResult.modelBean;


        //找不到FallBackModel
        if (modelBean == null || intent == null) {
            return false;
        }
        //通知listener找不到activity
        if (listener != null && (ARouterUtil.isALinkH5DeviceUrl(modelBean.uri) || ARouterUtil.isAlinkNativeDeviceUrl(modelBean.uri))) {
            listener.loadConfigFail(modelBean.uri, context, "面板打开失败", fromDetail);
            return true;
        } else if (listener != null && !ARouterUtil.isResolveActivity(context, intent)) {
            listener.loadConfigFail(modelBean.uri, context, "页面打开失败", fromDetail);
            return true;
        }
        return tryStartIntent(context, modelBean, requestCode, intent);
    }

    //设备详情 特殊设备后续处理
    private void notifyPanelListener(ModelBean modelBean, Intent intent) {
        // Only a listener that also implements IPanelListener hears about device panels; a missing
        // model or empty uri skips the check.
        if (null == modelBean) {
            return;
        }
        String inputUrl = modelBean.uri;

        if (TextUtils.isEmpty(inputUrl)) {
            return;
        }

        //设备详情 特殊设备后续处理
        boolean bDevicePanel = ARouterUtil.isDevicePanel(modelBean);
        if (bDevicePanel) {
            if (listener != null && listener instanceof IPanelListener) {
                IPanelListener panelListener = (IPanelListener) listener;
                panelListener.isDevicePanel(inputUrl, intent);
            }
        }
    }

}
