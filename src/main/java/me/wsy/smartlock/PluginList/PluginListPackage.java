package me.wsy.smartlock.PluginList;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class PluginListPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each React context gets its own PluginList instance.
        return Collections.<NativeModule>singletonList(new PluginList(reactContext));
    }
}
