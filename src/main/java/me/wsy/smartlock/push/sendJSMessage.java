/*
 * Shared holder that forwards push-notification extras to JavaScript as a "clickPush" event. Every
 * call to `sendToJS` first saves the extras under "PushExtras" in `LocalStorage`, so they are kept
 * even when no React context is set yet.
 */
package me.wsy.smartlock.push;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

import me.wsy.smartlock.LocalStorage;

public class sendJSMessage {

  /**
   * Becomes true once a context is present, before the emit runs, so it stays true even if the
   * emit throws.
   */
  public boolean hassend = false;

  public static sendJSMessage msg;

  /**
   * Created on first call and reused afterwards.
   */
  public static sendJSMessage getInstance() {
    if (msg!=null)
      return msg;
    msg = new sendJSMessage();
    return msg;
  }

  ReactContext reactContext;
  /**
   * Until this is called, `sendToJS` only stores the extras and sends nothing.
   */
  public void setContext(ReactContext _reactContext) {
    reactContext =  _reactContext;
  }


  private void sendEvent(String eventName,
                                @Nullable WritableMap params) {
    if (reactContext!=null)
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
  }
  public void sendToJS(Context context, String extras) {
      Log.d("sendJSMessage"," sendToJS===！"+extras);
      LocalStorage.saveStorage("PushExtras", extras);
      try {
          if (reactContext!=null) {
              hassend = true;
              Log.d("sendJSMessage"," s##########===！"+extras);
              reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("clickPush", extras);
          }
      }catch (Exception e) {
          // Emit failures are only logged; the stored extras remain.
          Log.d("sendJSMessage"," s###%%%%%%%===！"+extras);
      }
  }
}
