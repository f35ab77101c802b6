/*
 * Receives broadcasts from the ixintui push SDK and acts on four actions. Incoming messages and
 * command results are mostly logged. A successful register command yields the device token, which
 * is saved to LocalStorage as ixToken. When a phone number is also stored, that number is then
 * bound as the push alias. Notification clicks pass the message's extra field, or an empty string,
 * to sendJSMessage.sendToJS.
 */
package me.wsy.smartlock.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixintui.pushsdk.PushSdkApi;

import me.wsy.smartlock.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class IXPushReceiver extends BroadcastReceiver {
    private final String TAG = IXPushReceiver.class.getSimpleName();
    /**
     * Static, so the last token received is shared across receiver instances rather than kept per
     * instance.
     */
    static String IXtoken = "";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "ixintui " + intent.getAction());
        String action = intent.getAction();
        if (action.equals("com.ixintui.action.MESSAGE")) {
            String msg = intent.getStringExtra("com.ixintui.MESSAGE");
            String exMsg = intent.getStringExtra("com.ixintui.ADDITION");
            Log.d(TAG, "ixintuimessage received, msg is: " + msg +"extra: "+exMsg);
        } else if (action.equals("com.ixintui.action.RESULT")) {
            String command = intent.getStringExtra("com.ixintui.COMMAND");
            // A missing code extra defaults to 0 and is then treated as success.
            int code = intent.getIntExtra("com.ixintui.CODE", 0);
            if (code != 0) {
                String error = intent.getStringExtra("com.ixintui.ERROR");
                Log.d(TAG, "command is: " + command + " result error: " + error);
            } else {
                Log.d(TAG, "command is: " + command + " result OK");
            }
            String commandResultMsg = intent.getStringExtra("com.ixintui.ADDITION");
            if (commandResultMsg != null) {
                Log.d(TAG, "result extra: " + commandResultMsg);
            }
            if("register".equals(command)){
                if(code == 0) {
                    Log.d(TAG, "this is token: " + commandResultMsg);
                    this.IXtoken = commandResultMsg;
                    // The ADDITION extra may hold true or false instead of a token; those values
                    // and null are not saved, so only a real token reaches storage and leads to
                    // alias binding.
                    if(this.IXtoken !=null && !"true".equals(this.IXtoken) && !"false".equals(this.IXtoken)){
                        LocalStorage.saveStorage("ixToken",this.IXtoken);
                        String  userphone = LocalStorage.getStorage("phone");
                        if(!userphone.isEmpty()){
                            Log.w(TAG, "bindAlias "+userphone);
                            // 以手机号作为推送别名
                            PushSdkApi.bindAlias(LocalStorage.mmContext,userphone);
                        }
                    }

                }

            }
            if("on_resume".equals(command))
            {
            } else if("on_pause".equals(command)) {
            }
        }else if(action.equals("com.ixintui.action.notification.CLICK")){
            String msg = intent.getStringExtra("com.ixintui.MESSAGE");
            try {
                JSONObject msgObj = new JSONObject(msg);
                // If "extra" is missing or not valid JSON, the JSONException leads to an empty
                // payload. A non-string "extra" value is passed on as its JSON text.
                Object extraData = msgObj.get("extra");
                sendPush(context,extraData.toString());
            } catch (JSONException e) {
                sendPush(context,"");
            }
        }else if(action.equals("com.action.notif.CLICK")){
            // This click action is not parsed at all, so sendPush always gets an empty string.
            sendPush(context,"");
        }
    }
    /**
     * Single exit for click payloads; an empty string means no usable extra data was found.
     */
    public void sendPush(Context context, String json){
        sendJSMessage.getInstance().sendToJS(context, json);
    }
}
