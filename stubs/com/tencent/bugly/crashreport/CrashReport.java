// Stand-in for Tencent Bugly's crash reporting, which reports to its vendor's servers: it logs the
// set-up under the tag "Bugly" and sends nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i("Bugly", "initCrashReport " + appId + " " + isDebug);
    }
}
