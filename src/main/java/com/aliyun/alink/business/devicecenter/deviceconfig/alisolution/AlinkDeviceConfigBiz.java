/*
 * Singleton that picks one provisioning manager per session (P2P or broadcast, soft AP, or router)
 * and holds the callbacks, parameters and trace event map for that session. startConfig stores the
 * parameters and callback, starts the chosen manager and sends a start trace event. stopConfig
 * stops managers according to the stored mode, or the prepare-phase managers when only prepare
 * parameters exist. prepareDeviceProvosion is a separate earlier phase that starts P2P or
 * broadcast and sets the mode to Broadcast. Results reach the caller through UI-thread runnables,
 * and destroy clears callbacks and parameters but leaves mode, eventParams and p2pSupport as they
 * are.
 */
package com.aliyun.alink.business.devicecenter.deviceconfig.alisolution;

import android.content.Context;

import com.aliyun.alink.business.devicecenter.BroadcastConfigManager;
import com.aliyun.alink.business.devicecenter.ConfigCallbackRunnable;
import com.aliyun.alink.business.devicecenter.P2PConfigManager;
import com.aliyun.alink.business.devicecenter.PrepareCallbackRunnable;
import com.aliyun.alink.business.devicecenter.ProvisionMonitor;
import com.aliyun.alink.business.devicecenter.RouterConfigManager;
import com.aliyun.alink.business.devicecenter.SoftApConfigManager;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.devicecenter.base.DCTraceHelper;
import com.aliyun.alink.business.devicecenter.deviceconfig.IConfigCallback;
import com.aliyun.alink.business.devicecenter.deviceconfig.IPrepareCallback;
import com.aliyun.alink.business.devicecenter.deviceconfig.model.DCAliMode;
import com.aliyun.alink.business.devicecenter.deviceconfig.model.configparams.DCAlibabaConfigParams;
import com.aliyun.alink.business.devicecenter.deviceconfig.model.configparams.DCPrepareParams;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;

import java.util.HashMap;
import java.util.Map;

/**
 * 配网选择器，按条件选择不同的配网方式
 */
public class AlinkDeviceConfigBiz {
    final private String logTag = "AlinkDC_AlinkDeviceConfigBiz";
    private IConfigCallback configCallback;
    private DCAlibabaConfigParams configParams = null;
    private IPrepareCallback prepareCallback;
    private DCPrepareParams prepareParams = null;
    /**
     * Defaults to true; in both startConfig and prepare, version 2 uses P2P only while this is
     * true, otherwise broadcast is used.
     */
    private boolean p2pSupport = true;
    /**
     * Mode of the last started session, or Broadcast after prepare; startConfig compares the new
     * mode with it to decide whether the running session must be stopped first.
     */
    private DCAliMode mode = null;
    /**
     * Created on first start and reused for every later session, so keys from one session stay
     * until overwritten or until stopConfig clears the map.
     */
    private Map<String, String> eventParams = null;

    private static AlinkDeviceConfigBiz instance = null;

    private AlinkDeviceConfigBiz() {
    }

    /**
     * The instance is created on the first call and the same one is returned afterwards.
     */
    public static AlinkDeviceConfigBiz getInstance() {
        if (instance == null) {
            instance = new AlinkDeviceConfigBiz();
        }
        return instance;
    }

    /**
     * 开始配网
     */
    public void startConfig(Context context, DCAlibabaConfigParams configParams, IConfigCallback callback) {
        ALog.d(logTag, "startConfig()," + configParams);
        // With null parameters nothing is stored, started or traced, and the callback is never
        // kept.
        if (configParams == null) {
            return;
        }
        // stopConfig runs before configParams is replaced, so it stops the old session's managers;
        // for example, SoftAP followed by Broadcast stops the SoftAP, router and monitor first,
        // while the same mode again only swaps the callback and parameters.
        if (mode != null && !mode.equals(configParams.aliMode)) {
            stopConfig();
        }
        configCallback = callback;
        this.configParams = configParams;
        mode = configParams.aliMode;

        if (eventParams == null) {
            eventParams = new HashMap();
        }
        eventParams.put("solution", configParams.type.toString());
        eventParams.put("ssid", configParams.ssid);
        // A mode without a case here starts no manager, but the start event below is still sent.
        switch (mode) {
            case Broadcast:
                // For example, aliVersion 2 with p2pSupport true starts P2P, and aliVersion 1 or
                // disabled P2P starts broadcast with prepare mode turned off.
                if (configParams.aliVersion == 2 && p2pSupport) {
                    ALog.d(logTag, "startProvosioin，p2p");
                    eventParams.put("solutionLinkType", DCTraceHelper.AliType.alinkP2P.toString());
                    P2PConfigManager.getInstance().startConfig(context, configParams.ssid, configParams.password);
                } else {
                    ALog.d(logTag, "startProvosioin，broadcast");
                    eventParams.put("solutionLinkType", DCTraceHelper.AliType.alinkBroadcast.toString());
                    BroadcastConfigManager.getInstance().setPrepareMode(false);
                    BroadcastConfigManager.getInstance().startConfig(context, configParams.ssid, configParams.password);
                }
                break;
            case SoftAP:
                eventParams.put("solutionLinkType", DCTraceHelper.AliType.alinkSoftAP.toString());
                SoftApConfigManager.getInstance().startConfig(context, configParams.ssid, configParams.password, configParams.ssidPre);
                break;
            case Router:
                eventParams.put("solutionLinkType", DCTraceHelper.AliType.alinkRouter.toString());
                RouterConfigManager.getInstance().startConfig(context);
                break;
        }
        DCTraceHelper.a().sendEvent("ALP_provisionStart", eventParams);
    }

    public static Map getEventParamsOf(AlinkDeviceConfigBiz biz) {
        return biz.eventParams;
    }

    public static IConfigCallback getConfigCallbackOf(AlinkDeviceConfigBiz biz) {
        return biz.configCallback;
    }

    /**
     * 销毁配网
     */
    public void destroy() {
        configCallback = null;
        prepareCallback = null;
        configParams = null;
        prepareParams = null;
    }

    public void stopConfig() {
        ALog.d(logTag, "stopConfig(),call");
        // When no session was started, managers are stopped only if prepare parameters were
        // stored; otherwise the call does nothing.
        if (configParams == null || configParams.aliMode == null) {
            if (prepareParams != null) {
                ALog.d(logTag, "stop prepare");
                P2PConfigManager.getInstance().stopConfig();
                BroadcastConfigManager.getInstance().stopConfig();
                RouterConfigManager.getInstance().stopConfig();
                ProvisionMonitor.getInstance().stop();
            }
            return;
        }
        ALog.d(logTag, "stopConfig(),mode=" + configParams.aliMode);
        // The event map is emptied here, so a success event sent after stopping carries no
        // parameters.
        eventParams.clear();
        try {
            switch (configParams.aliMode) {
                case Broadcast:
                    P2PConfigManager.getInstance().stopConfig();
                    BroadcastConfigManager.getInstance().stopConfig();
                    break;
                case SoftAP:
                    SoftApConfigManager.getInstance().stopConfig();
                    break;
            }
            // Router and monitor are stopped for every mode, and a failure in any stop is logged
            // rather than thrown to the caller.
            RouterConfigManager.getInstance().stopConfig();
            ProvisionMonitor.getInstance().stop();
        } catch (Exception e) {
            ALog.d(logTag, "stopConfig(),error," + e);
            e.printStackTrace();
        }
    }

    public DCAliMode getMode() {
        return mode;
    }

    public String getModel() {
        return configParams == null ? null : configParams.model;
    }

    public String getModelX() {
        return configParams == null ? null : configParams.modelX;
    }

    public boolean shouldFilterModel() {
        return configParams == null ? false : configParams.shouldFilterModel;
    }

    /**
     * 设置是否支持p2p配网
     *
     * @param support true 支持 false 不支持
     */
    public void setP2PSupport(boolean support) {
        p2pSupport = support;
    }

    public IConfigCallback getCallback() {
        return configCallback;
    }

    public IPrepareCallback getPrepareCallback(){
        return prepareCallback;
    }

    /**
     * The callback is checked at call time and the result is posted to the UI thread; with no
     * callback the result is dropped.
     */
    public void uiThreadConfigCallback(boolean success, Map map, DCErrorCode errorCode) {
        if (configCallback == null) {
            return;
        }
        ThreadTools.runOnUiThread(new ConfigCallbackRunnable(this, success, map, errorCode));
    }

    public static IPrepareCallback getPrepareCallbackOf(AlinkDeviceConfigBiz biz) {
        return biz.prepareCallback;
    }

    public void uiTHreadPrepareCallback(boolean success, DCErrorCode errorCode) {
        if (prepareCallback == null) {
            return;
        }
        ThreadTools.runOnUiThread(new PrepareCallbackRunnable(this, success, errorCode));
    }

    /**
     * Sends the map filled by startConfig, so the success event carries the same solution, ssid
     * and link type as the start event.
     */
    public void trackSuccProvision() {
        DCTraceHelper.a().sendEvent("ALP_provisionSuccess", eventParams);
    }

    public void prepareDeviceProvosion(Context context, DCPrepareParams params, IPrepareCallback callback) {
        ALog.d(logTag, "prepareDeviceProvosion()" + params);

        if (params == null) {
            return;
        }
        prepareParams = params;
        // Version 2 with P2P allowed prepares P2P on the given ssid; anything else prepares
        // broadcast.
        if (prepareParams.version == 2 && p2pSupport) {
            P2PConfigManager.getInstance().prepare(context, prepareParams.ssid);
        } else {
            BroadcastConfigManager.getInstance().prepare();
        }
        // Setting Broadcast here means a later Broadcast startConfig keeps the prepared managers
        // running, while another mode makes startConfig call stopConfig, which takes its prepare
        // branch because configParams is still null.
        mode = DCAliMode.Broadcast;
        prepareCallback = callback;
    }
}
