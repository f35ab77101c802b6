/*
 * Receives callbacks from the OmniCfg Wi-Fi configuration library and forwards three outcomes to
 * JavaScript as "DeviceSearchStatus" events. They are single-device success, all-devices success
 * and all-devices failure. Each event is a map with `code`, `msg` and a nested `data` map holding
 * `result`, and the single-device event also adds `mac`. The other callbacks have empty bodies, so
 * those library events never reach JS. The React context is given at construction and used for
 * every emit.
 */
package me.wsy.smartlock.omnicfghelper;

import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.seltalin.omnicfgprivatelib.interfaces.IWifiSenderCallback;
import com.seltalin.omnicfgprivatelib.utils.OmniCfgReceiver;

import java.util.ArrayList;

public class DeviceSearchListener  implements IWifiSenderCallback {

    /**
     * Set once in the constructor; a null value makes every `sendEvent` call log an error and drop
     * the event.
     */
    private ReactContext reactContext;

    public DeviceSearchListener(ReactContext context) {
        reactContext = context;
    }

    /**
     * Emits through `RCTDeviceEventEmitter`, so JS listeners subscribed to `eventName` receive
     * `params`, which may be null.
     */
    private void sendEvent(String eventName,
                           @Nullable WritableMap params) {

        if (this.reactContext == null){
            Log.e("searchdevice","reactContext is null");
            return;
        }

        this.reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


    /**
     * The callbacks from here through `onGetProbeInfoFailed` have empty bodies and produce no
     * event.
     */
    @Override
    public void onSetDevicePassSuccess() {

    }

    @Override
    public void onSetChangePassSuccess() {

    }

    @Override
    public void onSetWifiInfoSuccess() {

    }

    @Override
    public void onSetNonceSuccess(int i, boolean b) {

    }

    @Override
    public void onAuthDevicePassFailed(boolean b) {

    }

    @Override
    public void onAuthDevicePassSuccess() {

    }

    @Override
    public void onChangeDevicePassFailed() {

    }

    @Override
    public void onChangeDevicePassSuccess() {

    }

    @Override
    public void onApplyWifiConfigFailed() {

    }

    @Override
    public void onApplyWifiConfigSuccess() {

    }

    @Override
    public void onGetDeviceStatusFailed() {

    }

    @Override
    public void onGetDeviceStatusSuccess(String s) {

    }

    @Override
    public void onUpdateProbeInfo(ArrayList<OmniCfgReceiver> arrayList) {

    }

    @Override
    public void onGetProbeInfoSuccess(ArrayList<OmniCfgReceiver> arrayList) {

    }

    @Override
    public void onGetProbeInfoFailed() {

    }

    /**
     * Reports one configured device by MAC; JS can tell it from the all-devices event by `code`
     * "onekeyconfigSuccess" and the presence of `data.mac`.
     */
    @Override
    public void onConfigDeviceSuccess(OmniCfgReceiver receive) {
        Log.e("omnicfg", "onConfigDeviceSuccess "+receive.getDeviceMac());


        WritableMap params = Arguments.createMap();
        params.putString("code", "onekeyconfigSuccess");
        params.putString("msg", "设备已连接网络");

        WritableMap data = Arguments.createMap();
        data.putString("result","activeSuccess");
        data.putString("mac",receive.getDeviceMac());

        params.putMap("data",data);
        sendEvent("DeviceSearchStatus", params);

    }

    /**
     * Uses the same `data.result` "activeSuccess" as the per-device event, so JS must tell them
     * apart by `code`.
     */
    @Override
    public void onConfigAllDevicesSuccess() {
        Log.e("omnicfg", "onConfigAllDevicesSuccess");

        WritableMap params = Arguments.createMap();
        params.putString("code", "onekeyconfigAllSuccess");
        params.putString("msg", "全部设备连接网络成功");

        WritableMap data = Arguments.createMap();
        data.putString("result","activeSuccess");

        params.putMap("data",data);
        sendEvent("DeviceSearchStatus", params);
    }

    @Override
    public void onConfigAllDevicesFailed(String msg) {
        // The library's message is passed through unchanged as `msg`, while `data.result` is
        // "Failed".
        Log.e("omnicfg", "onConfigAllDevicesFailed "+msg);

        WritableMap params = Arguments.createMap();
        params.putString("code", "onekeyconfigAllFailed");
        params.putString("msg", msg);

        WritableMap data = Arguments.createMap();
        data.putString("result","Failed");

        params.putMap("data",data);
        sendEvent("DeviceSearchStatus", params);
    }

    /**
     * These remaining callbacks are also empty and emit nothing.
     */
    @Override
    public void onShowApplyFailMessage(int i, String s) {

    }

    @Override
    public void onGetDeviceAddressSuccess(String s) {

    }

    @Override
    public void onGetDeviceAddressFailed() {

    }

    @Override
    public void onConfigInDirectModeSuccess() {

    }

    @Override
    public void onConfigInDirectModeFailed(String s) {

    }
}
