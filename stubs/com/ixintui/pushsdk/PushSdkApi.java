// Stand-in for the push service's SDK: it logs the alias binding under the tag "PushSdkApi" and
// reaches no push server.
package com.ixintui.pushsdk;

import android.content.Context;
import android.util.Log;

public class PushSdkApi {
    public static void bindAlias(Context context, String alias) {
        Log.i("PushSdkApi", "bindAlias " + alias);
    }
}
