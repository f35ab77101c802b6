/*
 * Acts as the Alink login adaptor by answering session and profile questions from values kept in
 * LocalStorage, without running a login flow of its own. getSessionID reads the stored token and
 * returns null when it is empty, and isLogin, login and refreshSession all decide on that null.
 * The user id, nickname and avatar follow the same empty-to-null rule. logout removes the token
 * and then reads it back to choose between the success and failure callbacks. The token must be in
 * LocalStorage before the SDK asks, or login fails with code -100.
 */
package me.wsy.smartlock.account;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.openaccount.Environment;
import com.aliyun.alink.business.login.IAlinkLoginAdaptor;
import com.aliyun.alink.business.login.IAlinkLoginCallback;

import me.wsy.smartlock.LocalStorage;

public class JwtAlinkLoginAdapterImpl implements IAlinkLoginAdaptor {
    /**
     * Stored by setInitResultCallback and fired from init, so it must be set before init runs to
     * be told of the result.
     */
    IAlinkLoginCallback initCallback;
    @Override
    public String getSessionID() {
        String  strToken = LocalStorage.getStorage("token");
        if(!strToken.isEmpty()){
            Log.i("Login", "getSessionID ok");
            return strToken;
        }
        else{
            Log.e("Login", "getSessionID error");
            return null;
        }
    }

    @Override
    public String getUserID() {
        // The stored phone number serves as the user id; IXPushReceiver binds the same value as
        // the push alias.
        String  userphone = LocalStorage.getStorage("phone");
        if(!userphone.isEmpty()){
            Log.i("Login", "getUserID ok "+ userphone);
            return userphone;
        }
        else{
            Log.e("Login", "getUserID error");
            return null;
        }
    }

    @Override
    public String getAccountType() {
        return "kingvon";
    }



    @Override
    public String getNickName() {
        String  strNick = LocalStorage.getStorage("nick");
        if(!strNick.isEmpty()){
            return strNick;
        }
        else{
            return null;
        }
    }

    @Override
    public String getAvatarUrl() {
        String  avatarUrl = LocalStorage.getStorage("avatarUrl");
        if(!avatarUrl.isEmpty()){
            return avatarUrl;
        }
        else{
            return null;
        }
    }

    @Override
    public boolean isLogin() {
        if( getSessionID() == null){
            return false;
        }
        else{
            return true;
        }
    }

    @Override
    public void refreshSession(Context context, int type, IAlinkLoginCallback callback) {
        // With no token, or no callback to answer, nothing succeeds; a failure is reported only
        // when type is 1, a context is given and a callback exists, so other types end without any
        // callback.
        if( getSessionID() == null || callback == null){
            Log.e("Login", "refreshSession error "+type);
            if(type == 1){
                if(context == null)
                    return;
                if(callback != null){
                    callback.onFailure(-100,"没有token数据,需要重新登录！");
                }
            }
        }
        else{
            callback.onSuccess();
            Log.i("Login", "refreshSession ok");
        }
    }

    /**
     * Does no setup of its own: it reports success both to the callback passed in and to the one
     * registered earlier, if either exists.
     */
    public void init(Context context, Environment environment, IAlinkLoginCallback callback) {
         Log.i("Login", "init ok");
         if(callback!=null){
             callback.onSuccess();
         }
         if(initCallback != null) {
             initCallback.onSuccess();
         }
    }

    @Override
    public void setInitResultCallback(IAlinkLoginCallback iAlinkLoginCallback) {
         this.initCallback = iAlinkLoginCallback;
    }



    @Override
    public void login(Context context, IAlinkLoginCallback callback) {
        if( getSessionID() == null ){
            Log.e("Login", "login error");
            if(callback!=null){
                callback.onFailure(-100,"没有token数据,需要重新登录");
            }
        }
        else{
            if(callback!=null){
                callback.onSuccess();
                Log.i("Login", "login ok");
            }
        }
    }

    @Override
    public void logout(Context context, IAlinkLoginCallback callback) {
        // Success is judged by reading the token back after removal: a null session id means it is
        // gone.
        LocalStorage.removeStorage("token");
        if( getSessionID() == null ){
            if(callback!=null){
                callback.onSuccess();
                Log.i("Login", "logout ok");
            }
        }
        else{
            Log.e("Login", "logout error");
            if(callback!=null){
                callback.onFailure(-100,"退出登录失败，数据无法清除");
            }
        }
    }
}
