package me.wsy.smartlock;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.Collections;
import java.util.List;

import io.aldalio.autoupdate.DownloadProgress;
import io.aldalio.autoupdate.DownloadProgressCallback;
import io.aldalio.autoupdate.UpdaterManage;
import me.wsy.smartlock.PluginList.PluginListPackage;

public class MainApplication extends Application implements ReactApplication {
    /** Created by PluginList.initSystem. */
    public static IWXAPI iwxapi;
    public static Context appContext;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new PluginListPackage());
        }

        @Override
        protected String getJSBundleFile() {
            // The React host reads this when it loads. An update stored during this run takes
            // effect only at the next start.
            return UpdaterManage.getInstance().getLatestJSCodeLocation();
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both contexts are set first. Any LocalStorage call before this line throws.
        appContext = this;
        LocalStorage.mmContext = this;
        // init must run before getInstance, and the settings below must be in place before
        // checkForUpdates.
        UpdaterManage.init(this);
        // The platform and channel travel in the metadata request, together with the package name
        // and the local version. An example is
        // {"package":"me.wsy.smartlock","platform":"android","channel":"self","version":"2.0.0"}.
        UpdaterManage.getInstance()
                .setUpdateMetadataUrl(getString(R.string.update_metadata_url))
                .setUpdateMetadataPlaform("android")
                .setUpdateMetadataChannel("self")
                .setDownloadProgressCallback(new DownloadProgressCallback() {
                    @Override
                    public void call(DownloadProgress progress) {
                        Log.d("UpdaterManage", "JS bundle " + progress.getReceivedBytes() + "/" + progress.getTotalBytes());
                    }

                    @Override
                    public void update() {
                        Log.i("UpdaterManage", "JS bundle " + UpdaterManage.getInstance().getLocalVersion() + " stored, loaded at next start");
                    }
                });
        // The check runs at every start. A newer bundle it stores is loaded only at the following
        // start.
        UpdaterManage.getInstance().checkForUpdates();
    }
}
