// Stand-in for React Native's bridge (not the real framework): an array handed to JavaScript.
package com.facebook.react.bridge;

public interface WritableArray {
    void pushString(String value);
}
