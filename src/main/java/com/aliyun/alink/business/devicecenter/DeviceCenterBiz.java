/*
 * Single shared entry point that forwards network provisioning calls to a config delegate and runs
 * binding authorization for a locally discovered device through DeviceAuthBusiness. Only one auth
 * run is active at a time, tracked by the authing flag together with the current auth business.
 * authDevice starts a run against the ip and port that device discovery recorded for the id.
 * stopDeviceConfig stops the config delegate and cancels an active run. getInstance is the only
 * way to obtain it, so every caller shares the delegate and the auth state.
 */
package com.aliyun.alink.business.devicecenter;

import android.content.Context;
import android.util.Log;

import com.aliyun.alink.business.devicecenter.base.AlinkHelper;
import com.aliyun.alink.business.devicecenter.deviceauth.DeviceAuthBusiness;
import com.aliyun.alink.business.devicecenter.deviceauth.IDeviceAuthListener;
import com.aliyun.alink.business.devicecenter.deviceconfig.IConfigCallback;
import com.aliyun.alink.business.devicecenter.deviceconfig.IPrepareCallback;
import com.aliyun.alink.business.devicecenter.deviceconfig.model.configparams.DCConfigParams;
import com.aliyun.alink.business.devicecenter.deviceconfig.model.configparams.DCPrepareParams;
import com.aliyun.alink.business.devicecenter.devicediscovery.LocalDevice;
import com.aliyun.alink.business.devicecenter.devicediscovery.LocalDeviceBusiness;
import com.aliyun.alink.linksdk.tools.ALog;

public class DeviceCenterBiz implements IDeviceCenterBiz {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile DeviceCenterBiz instance = null;

    private DeviceConfigDelegate configBiz = null;
    private DeviceAuthBusiness authBusiness = null;
    /**
     * Set by authDevice and cleared only by stopDeviceConfig. authDevice also treats the run as
     * over once the current auth business has destroyed itself.
     */
    private boolean authing = false;

    private DeviceCenterBiz() {
        configBiz = new DeviceConfigDelegateImpl();
    }

    /**
     * The unsynchronized check keeps later calls lock-free. The second check inside the lock stops
     * two concurrent first callers from building two instances.
     */
    public static DeviceCenterBiz getInstance() {
        if (instance == null) {
            synchronized (DeviceCenterBiz.class) {
                if (instance == null) {
                    instance = new DeviceCenterBiz();
                }
            }
        }
        return instance;
    }

    @Override
    public void prepareDeviceConfig(Context context, DCPrepareParams prepareParams, IPrepareCallback prepareCallback) {
        ALog.d("AlinkDC_DeviceCenterBiz", "prepareDeviceConfig(),call");
        // The delegate is rebuilt if absent, so each config call always has one to forward to.
        if (configBiz == null) {
            configBiz = new DeviceConfigDelegateImpl();
        }
        configBiz.prepareDeviceConfig(context, prepareParams, prepareCallback);
    }

    @Override
    public void startDeviceConfig(Context context, DCConfigParams dcConfigParams, IConfigCallback iConfigCallback) {
        ALog.d("AlinkDC_DeviceCenterBiz", "startDeviceConfig(),call");
        if (configBiz == null) {
            configBiz = new DeviceConfigDelegateImpl();
        }
        configBiz.startDeviceConfig(context, dcConfigParams, iConfigCallback);
    }

    @Override
    public void stopDeviceConfig() {
        ALog.d("AlinkDC_DeviceCenterBiz", "stopDeviceConfig(),call");
        if (configBiz != null) {
            configBiz.stopDeviceConfig();
        }
        // Only an active run is cancelled, and cancel does nothing on a business that is already
        // destroyed.
        if (authing && authBusiness != null) {
            authBusiness.cancel();
            authing = false;
        }
    }

    @Override
    public void authDevice(String deviceId, String productModel, IDeviceAuthListener deviceAuthListener) {
        Log.d("AlinkDC_DeviceCenterBiz", "authDevice: call,flag = " + authing);
        // A call made while a run is active returns at once, and its listener never receives a
        // callback. A run that has ended, by success or failure, has destroyed its auth business.
        if (authing && !DeviceAuthBusiness.isDestroyed(authBusiness)) {
            return;
        }
        authing = true;
        LocalDevice localDevice = LocalDeviceBusiness.getInstance().getLocalDeviceWithId(deviceId);
        // The device is looked up by id among locally discovered devices. Its ip and port become
        // the UDP target for the whole run. An unknown id leaves no target, so the run fails
        // through its timeout tasks.
        authBusiness = new DeviceAuthBusiness(null != localDevice ? localDevice.ip : null, null != localDevice ? localDevice.port : -1);
        authBusiness.setProductModel(productModel);
        authBusiness.setDeviceAuthListener(deviceAuthListener, true);
        authBusiness.start();
    }

    @Override
    public String getCurrentSsid(Context context) {
        return AlinkHelper.getWifiSsid(context);
    }
}
