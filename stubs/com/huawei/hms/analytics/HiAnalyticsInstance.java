// Stand-in for Huawei's analytics SDK, which reports to its vendor's servers: it logs each call
// under the tag "HiAnalytics" and sends nothing.
package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class HiAnalyticsInstance {
    private static final String TAG = "HiAnalytics";

    public void pageStart(String pageName, String pageClassOverride) {
        Log.i(TAG, "pageStart " + pageName + " " + pageClassOverride);
    }

    public void pageEnd(String pageName) {
        Log.i(TAG, "pageEnd " + pageName);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public void setUserProfile(String name, String value) {
        Log.i(TAG, "setUserProfile " + name + " " + value);
    }

    public void onEvent(String eventId, Bundle params) {
        StringBuilder text = new StringBuilder("onEvent " + eventId + " {");
        for (String key : new TreeSet<>(params.keySet())) {
            text.append(key).append('=').append(params.get(key)).append(';');
        }
        Log.i(TAG, text.append('}').toString());
    }
}
