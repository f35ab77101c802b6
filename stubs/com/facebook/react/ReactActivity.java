// Stand-in for React Native's host (not the real framework): the activity that starts the React
// instance and hands its activity results to the native modules.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivity extends Activity {

    private ReactApplicationContext reactContext() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getCurrentReactContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub marks the activity current in onCreate; in React Native it becomes current
        // when the host resumes.
        reactContext().setCurrentActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reactContext().onActivityResult(this, requestCode, resultCode, data);
    }
}
