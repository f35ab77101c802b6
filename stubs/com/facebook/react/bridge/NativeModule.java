// Stand-in for React Native's bridge (not the real framework): only the members this app calls.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
