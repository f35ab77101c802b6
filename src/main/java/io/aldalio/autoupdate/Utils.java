package io.aldalio.autoupdate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class Utils {

  /** 当前是否有可用网络 */
  public static boolean checkNetAvailable(Context context) {
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // No connectivity service and no active network both count as offline.
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  public static String appendPathComponent(String basePath, String appendPathComponent) {
    // The result is always absolute; a relative base resolves against the working directory.
    return new File(basePath, appendPathComponent).getAbsolutePath();
  }
}
