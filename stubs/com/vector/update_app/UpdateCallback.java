// Stand-in for the update-dialog library (not the real library): the app's hooks around a check.
package com.vector.update_app;

public abstract class UpdateCallback {
    protected abstract UpdateAppBean parseJson(String json);

    protected void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
        updateAppManager.showDialog(updateApp);
    }

    public void onBefore() {
    }

    public void onAfter() {
    }

    public void noNewApp(String error) {
    }
}
