// Stand-in for Umeng's common SDK, which reports to its vendor's servers: it logs the set-up under
// the tag "UMConfigure" and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    /**
     * pushSecret is ignored here, unlike Umeng's init, which takes it as the secret for its push
     * service.
     */
    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init " + appkey + " " + channel + " " + deviceType);
    }
}
