// Stand-in for Umeng's analytics SDK, which reports to its vendor's servers: it logs each call
// under the tag "MobclickAgent" and sends nothing.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause");
    }

    public static void onPageStart(String viewName) {
        Log.i(TAG, "onPageStart " + viewName);
    }

    public static void onPageEnd(String viewName) {
        Log.i(TAG, "onPageEnd " + viewName);
    }

    public static void onProfileSignIn(String puid) {
        Log.i(TAG, "onProfileSignIn " + puid);
    }

    public static void onProfileSignIn(String provider, String puid) {
        Log.i(TAG, "onProfileSignIn " + provider + " " + puid);
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i(TAG, "onEvent " + eventId + " " + new TreeMap<>(map));
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int du) {
        Log.i(TAG, "onEventValue " + eventId + " " + new TreeMap<>(map) + " " + du);
    }
}
