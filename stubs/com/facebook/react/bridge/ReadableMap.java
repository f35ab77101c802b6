// Stand-in for React Native's bridge (not the real framework): a map JavaScript hands over.
package com.facebook.react.bridge;

public interface ReadableMap {
    /** The string under key, or null when there is none. */
    String getString(String key);

    ReadableMapKeySetIterator keySetIterator();
}
