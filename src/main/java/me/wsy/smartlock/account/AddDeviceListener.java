/*
 * Relays the progress of adding a device through the Aliyun device-center SDK to the React Native
 * JavaScript side. The SDK calls this listener's callbacks as provisioning and joining move
 * forward. Each callback that reports something builds a map with a code, a msg, a data string
 * holding a JSON array and, on failures that carry an error object, a desc. It then emits the map
 * under the one event name AddDevStatus through the stored ReactContext, so JavaScript tells the
 * stages apart by the code field. onPreCheck only logs.
 */
package me.wsy.smartlock.account;

import android.util.Log;

import androidx.annotation.Nullable;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.add.IAddDeviceListener;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class AddDeviceListener implements IAddDeviceListener {

    /**
     * Context used to reach the JavaScript event emitter; when it is null, sendEvent drops every
     * event, so the callbacks still run but the UI hears nothing.
     */
    private ReactContext reactContext;

    public AddDeviceListener(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void onPreCheck(boolean b, DCErrorCode dcErrorCode) {
        Log.i("adddevice","onPreCheck b=" +b);
        if(dcErrorCode != null){
            Log.e("adddevice","onPreCheck dcErrorCode=" +dcErrorCode.toString());

        }
    }

    @Override
    public void onProvisionPrepare() {
        Log.w("adddevice","onProvisionPrepare");
        WritableMap map = Arguments.createMap();
        // This code tells the script to ask for the network name and password before provisioning;
        // data is an empty JSON array string so every event has the same shape.
        map.putString("code", "LKPGuideCodeOnlyInputPwd");
        map.putString("msg", "请输入ssid和密码");
        map.putString("data","[]");
        sendEvent("AddDevStatus", map);
    }

    @Override
    public void onProvisioning() {
        Log.w("adddevice","onProvisioning ");
        WritableMap map = Arguments.createMap();
        map.putString("code", "LKAddStateProvisioning");
        map.putString("msg", "正在配网，这个过程会持续10-60秒不等，请耐心等待");
        map.putString("data","[]");
        sendEvent("AddDevStatus", map);
    }

    @Override
    public void onProvisionedResult(boolean b, DCErrorCode dcErrorCode) {
        Log.i("adddevice","onProvisionedResult b=" +b);
        // Success and failure emit different codes; on failure the SDK's own msg and desc replace
        // the default text when an error object is given, otherwise only the fixed message is sent
        // and desc is absent.
        if(b == true){
            WritableMap map = Arguments.createMap();
            map.putString("code", "LKAddStateProvisionSuccess");
            map.putString("msg", "设备配网成功");
            map.putString("data","[]");
            sendEvent("AddDevStatus", map);
        }else{
            WritableMap map = Arguments.createMap();
            map.putString("code", "LKAddStateProvisionFail");
            if(dcErrorCode != null){
                Log.e("adddevice","onProvisionedResult dcErrorCode=" +dcErrorCode.toString());
                map.putString("msg", dcErrorCode.msg);
                map.putString("desc", dcErrorCode.desc);
            }
            else{
                map.putString("msg", "设备配网失败");
            }
            map.putString("data","[]");
            sendEvent("AddDevStatus", map);
        }
    }

    @Override
    public void onJoining(DeviceInfo.JoinStep joinStep) {
        Log.e("adddevice","onJoining joinStep=" +joinStep.toString());
        // Only these two activation steps are forwarded; any other join step is logged and emits
        // nothing.
        if(joinStep == DeviceInfo.JoinStep.EnrolleeProtocol_ACTVING){
            WritableMap map = Arguments.createMap();
            map.putString("code", "EnrolleeProtocol_ACTVING");
            map.putString("msg","请在设备上触控某个按钮激活设备");
            map.putString("data","[]");
            sendEvent("AddDevStatus", map);
        }
        else if(joinStep == DeviceInfo.JoinStep.EnrolleeProtocol_ACTIVEFAILURE){
            WritableMap map = Arguments.createMap();
            map.putString("code", "EnrolleeProtocol_ACTIVEFAILURE");
            map.putString("msg","设备激活失败,请重试!");
            map.putString("data","[]");
            sendEvent("AddDevStatus", map);
        }
    }

    @Override
    public void onJoinedResult(boolean b, String s, DCErrorCode dcErrorCode) {
        Log.e("adddevice","onJoinedResult b=" + b+" s="+s);
        if(b == true){
            WritableMap map = Arguments.createMap();
            map.putString("code", "LKAddStateRegisterSuccess");
            map.putString("msg", "设备入网成功");
            // On success data holds one object with result activeSuccess and the uuid string s,
            // e.g. s = abc gives [{"result":"activeSuccess","uuid":"abc"}]; the script must parse
            // this string itself.
            map.putString("data","[{\"result\":\"activeSuccess\",\"uuid\":\""+s+"\"}]");
            sendEvent("AddDevStatus", map);
        }else{
            WritableMap map = Arguments.createMap();
            map.putString("code", "LKAddStateRegisterFail");
            if(dcErrorCode != null){
                Log.e("adddevice","onJoinedResult dcErrorCode=" +dcErrorCode.toString());
                map.putString("msg", dcErrorCode.msg);
                map.putString("desc", dcErrorCode.desc);
            }
            else{
                map.putString("msg", "设备入网失败");
            }
            map.putString("data","[]");
            sendEvent("AddDevStatus", map);
        }
    }

    /**
     * Emits through RCTDeviceEventEmitter to JavaScript listeners subscribed to eventName, and
     * returns silently when no context is held.
     */
    private void sendEvent(String eventName, @Nullable WritableMap params) {
        if (reactContext == null) {
            return;
        }
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
