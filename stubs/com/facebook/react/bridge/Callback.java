// Stand-in for React Native's bridge (not the real framework): a reply to JavaScript.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
