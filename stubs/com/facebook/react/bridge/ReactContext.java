// Stand-in for React Native's bridge (not the real framework): the native side of one React
// instance. Events for JavaScript are logged under ReactNativeHost.TAG as "<event> <data>".
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private Activity currentActivity;

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) ->
            Log.i(ReactNativeHost.TAG, eventName + " " + data);

    public ReactContext(Context base) {
        super(base);
    }

    public void registerNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getName(), module);
        }
    }

    /** The module registered under the name JavaScript uses, or null. */
    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    /**
     * Only RCTDeviceEventEmitter can be asked for here; any other interface throws
     * ClassCastException, unlike React Native, which returns a proxy for it.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : new ArrayList<>(activityEventListeners)) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
