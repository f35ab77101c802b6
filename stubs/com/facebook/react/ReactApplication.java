// Stand-in for React Native's host (not the real framework): only the members this app calls.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
