// Stand-in for React Native's bridge (not the real framework): a map kept as JSON, which its
// toString gives, as JavaScript would see it.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class WritableNativeMap implements WritableMap {
    private final JSONObject json = new JSONObject();

    @Override
    public String getString(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        put(key, ((WritableNativeMap) value).json);
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = json.keys();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
