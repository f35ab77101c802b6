// Stand-in for the update-dialog library (not the real library): checkNewApp posts the params
// through the app's HttpManager, hands the answer to parseJson, then calls noNewApp or shows a
// plain dialog for the new version (its button opens the APK's URL), with onBefore/onAfter around it.
package com.vector.update_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.vector.update_app.listener.ExceptionHandler;
import com.vector.update_app.listener.IUpdateDialogFragmentListener;

import java.util.Map;

public class UpdateAppManager {
    private final Builder builder;

    private UpdateAppManager(Builder builder) {
        this.builder = builder;
    }

    public void checkNewApp(final UpdateCallback callback) {
        callback.onBefore();
        HttpManager.Callback answer = new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                callback.onAfter();
                UpdateAppBean bean = callback.parseJson(result);
                if (bean != null && bean.isUpdate()) {
                    callback.hasNewApp(bean, UpdateAppManager.this);
                } else {
                    callback.noNewApp("没有新版本");
                }
            }

            @Override
            public void onError(String error) {
                callback.onAfter();
                if (builder.exceptionHandler != null) {
                    builder.exceptionHandler.onException(new Exception(error));
                }
                callback.noNewApp(error);
            }
        };
        builder.httpManager.asyncPost(builder.updateUrl, builder.params, answer);
    }

    /**
     * The real library downloads and installs the APK itself. Here the URL goes to whatever app
     * opens it, and newMd5 is never read.
     */
    public void showDialog(final UpdateAppBean bean) {
        new AlertDialog.Builder(builder.activity)
                .setTitle("是否升级到" + bean.getNewVersion() + "版本？")
                .setMessage(bean.getUpdateLog())
                .setPositiveButton("升级", (dialog, which) -> builder.activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(bean.getApkFileUrl()))))
                .setNegativeButton("取消", (dialog, which) -> {
                    if (builder.dialogListener != null) {
                        builder.dialogListener.onUpdateNotifyDialogCancel(bean);
                    }
                })
                .show();
    }

    public static class Builder {
        private Activity activity;
        private HttpManager httpManager;
        private String updateUrl;
        private ExceptionHandler exceptionHandler;
        private Map<String, String> params;
        private IUpdateDialogFragmentListener dialogListener;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder handleException(ExceptionHandler exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
            return this;
        }

        /** The app always posts; the stand-in has no GET path. */
        public Builder setPost(boolean post) {
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        /** The plain dialog keeps the platform's colours. */
        public Builder setThemeColor(int color) {
            return this;
        }

        public Builder setUpdateDialogFragmentListener(IUpdateDialogFragmentListener listener) {
            this.dialogListener = listener;
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
