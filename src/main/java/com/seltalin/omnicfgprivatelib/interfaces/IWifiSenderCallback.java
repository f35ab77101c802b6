package com.seltalin.omnicfgprivatelib.interfaces;

import com.seltalin.omnicfgprivatelib.utils.OmniCfgReceiver;

import java.util.ArrayList;

/**
 * Callbacks of OmniCfgSender: the outcome of each configuration step and of the device search.
 */
public interface IWifiSenderCallback {
    /**
     * Every outcome has its own method. An implementer must give each one a body, even for steps
     * it never starts, because the interface has no defaults.
     */
    void onSetDevicePassSuccess();
    void onSetChangePassSuccess();
    void onSetWifiInfoSuccess();
    void onSetNonceSuccess(int type, boolean success);
    void onAuthDevicePassFailed(boolean needChange);
    void onAuthDevicePassSuccess();
    void onChangeDevicePassFailed();
    void onChangeDevicePassSuccess();
    void onApplyWifiConfigFailed();
    void onApplyWifiConfigSuccess();
    void onGetDeviceStatusFailed();
    void onGetDeviceStatusSuccess(String status);
    void onUpdateProbeInfo(ArrayList<OmniCfgReceiver> receivers);
    void onGetProbeInfoSuccess(ArrayList<OmniCfgReceiver> receivers);
    void onGetProbeInfoFailed();
    void onConfigDeviceSuccess(OmniCfgReceiver receiver);
    void onConfigAllDevicesSuccess();
    void onConfigAllDevicesFailed(String msg);
    void onShowApplyFailMessage(int code, String msg);
    void onGetDeviceAddressSuccess(String address);
    void onGetDeviceAddressFailed();
    void onConfigInDirectModeSuccess();
    void onConfigInDirectModeFailed(String msg);
}
