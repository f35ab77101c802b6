package io.aldalio.autoupdate;

import android.app.Activity;
import android.app.ProgressDialog;

/** 检查更新时的进度对话框 */
public class CProgressDialogUtils {
  /**
   * Only one dialog is kept. Showing a new one first dismisses the previous one, so two never
   * stack.
   */
  private static ProgressDialog progressDialog;

  public static void showProgressDialog(Activity activity, String msg) {
    cancelProgressDialog(activity);
    // This dialog is indeterminate and cannot be cancelled, so it stays until cancelProgressDialog
    // runs.
    progressDialog = ProgressDialog.show(activity, null, msg, true, false);
  }

  public static void cancelProgressDialog(Activity activity) {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = null;
  }
}
