package me.wsy.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.wsy.smartlock.PluginList.PluginList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The JavaScript side of the tests: starts the app as Android does (MainApplication, then
 * MainActivity) and takes the module the React host registered. Robolectric keeps static fields
 * between tests, so the once-per-process flags start cleared, as in a new process.
 */
public final class JsSide {
    public static MainActivity activity;

    public static PluginList start() throws Exception {
        // isInit is private to PluginList, so reflection clears it; otherwise initSystem in a
        // later test would find the flag left set by an earlier one.
        Field isInit = PluginList.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(null, false);
        MainActivity.umResume = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (PluginList) ((ReactApplication) activity.getApplication()).getReactNativeHost()
                .getCurrentReactContext().getNativeModule("PluginList");
    }

    public static PluginList startAndInit() throws Exception {
        PluginList module = start();
        module.initSystem();
        // Robolectric's main looper runs nothing by itself, so idling runs what initSystem queued
        // before the module is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return module;
    }

    /** What the app emitted to JavaScript under this event name, in order. */
    public static List<String> events(String eventName) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ReactNativeHost.TAG)) {
            // Each host log line is the event name, a space, then the payload; "clickPush {..}"
            // gives "{..}".
            if (item.msg.startsWith(eventName + " ")) {
                found.add(item.msg.substring(eventName.length() + 1));
            }
        }
        return found;
    }
}
