/*
 * Shows a full-screen loading dialog while router configuration loads and dismisses it when
 * loading succeeds or fails. The skip callbacks do nothing. The dialog lives in one static field
 * shared by every instance and the static helpers.
 */
package com.aliyun.alink.page.pageroutor.listener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.aliyun.alink.awidget.loadview.ALoadView;
import com.aliyun.alink.open.NetDialogDismissListener;
import com.aliyun.alink.open.R;

public class RouterListener implements IRouterListener {

    /**
     * Holds only the most recently shown dialog, which is the one dimissNetDialog dismisses.
     */
    private static Dialog dialog;

    @Override
    public void beginSkip() {

    }

    @Override
    public void endSkip() {

    }

    @Override
    public void loadingConfig(Context context) {
        showNetDialog(context);
    }

    @Override
    public void loadConfigSuccess(Context context) {
        dimissNetDialog();

    }

    @Override
    public void loadConfigFail(String type, Context context, String title, String msg) {
        dimissNetDialog();
        showUpdateDialog(context);

    }

    public static void showNetDialog(Context context) {
        // Only an Activity context is accepted here; any other context gets no dialog and no
        // error.
        if (context instanceof Activity) {
            dialog = new Dialog(context, R.style.alink_arouter_loading_dialog);
            ALoadView loadView = new ALoadView(context);
            loadView.showLoading(0, 0);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setContentView(loadView, layoutParams);
            // Touching outside cannot dismiss it, so it stays until dimissNetDialog runs.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new NetDialogDismissListener());
            dialog.show();
        }
    }

    public static void dimissNetDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes a repeated dismiss call a no-op.
            dialog = null;
        }
    }

    public void showUpdateDialog(Context context) {
        if (context instanceof Activity) {

        }
    }
}
