// Stand-in for React Native's host (not the real framework): it loads no JavaScript; it creates
// the app's packages' native modules once and logs the JS bundle it would load.
package com.facebook.react;

import android.app.Application;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
    public static final String TAG = "ReactNativeJS";

    private final Application application;
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    /** The JS bundle file to load; null means the bundle inside the APK. */
    @Nullable
    protected String getJSBundleFile() {
        return null;
    }

    public synchronized ReactApplicationContext getCurrentReactContext() {
        if (reactContext == null) {
            String bundle = getJSBundleFile();
            Log.i(TAG, "loading JS bundle " + (bundle == null ? "assets://index.android.bundle" : bundle));
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                reactContext.registerNativeModules(reactPackage.createNativeModules(reactContext));
            }
        }
        return reactContext;
    }
}
