// Stand-in for React Native's bridge (not the real framework): an array kept as JSON, which its
// toString gives.
package com.facebook.react.bridge;

import org.json.JSONArray;

public class WritableNativeArray implements WritableArray {
    private final JSONArray json = new JSONArray();

    @Override
    public void pushString(String value) {
        json.put(value);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
