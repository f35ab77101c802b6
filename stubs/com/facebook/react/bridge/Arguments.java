// Stand-in for React Native's bridge (not the real framework): only the members this app calls.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
