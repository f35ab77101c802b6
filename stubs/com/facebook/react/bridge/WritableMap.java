// Stand-in for React Native's bridge (not the real framework): a map handed to JavaScript.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putMap(String key, WritableMap value);
}
