/*
 * Adapts the MemberSDK LoginService to the IAlinkLoginAdaptor contract under the account type
 * "TAOBAO". Each getter fetches the service and its current Session on every call, mapping openSid
 * to the session id and openId to the user id. refreshSession and isLogin both rely on
 * checkSessionValid, and an invalid session sends refreshSession into login, which starts the
 * SDK's auth flow. init sets the environment and then initialises MemberSDK, reporting the result
 * only through initCallback.
 */
package com.aliyun.alink.business.account;

import android.content.Context;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.core.callback.InitResultCallback;
import com.ali.auth.third.core.callback.LoginCallback;
import com.ali.auth.third.core.config.Environment;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.LoginService;
import com.ali.auth.third.login.callback.LogoutCallback;
import com.aliyun.alink.business.login.IAlinkLoginAdaptor;
import com.aliyun.alink.business.login.IAlinkLoginCallback;

public class TaobaoLoginBusiness implements IAlinkLoginAdaptor {

    @Override
    public String getAccountType() {
        return "TAOBAO";
    }

    @Override
    public String getSessionID() {
        // A null session yields null, here and in the other getters.
        Session taobaoSession = ((LoginService) MemberSDK.getService(LoginService.class)).getSession();
        return taobaoSession != null ? taobaoSession.openSid : null;
    }

    @Override
    public String getUserID() {
        Session taobaoSession = ((LoginService) MemberSDK.getService(LoginService.class)).getSession();
        return taobaoSession != null ? taobaoSession.openId : null;
    }

    @Override
    public String getNickName() {
        Session taobaoSession = ((LoginService) MemberSDK.getService(LoginService.class)).getSession();
        return taobaoSession != null ? taobaoSession.nick : null;
    }

    @Override
    public String getAvatarUrl() {
        Session taobaoSession = ((LoginService) MemberSDK.getService(LoginService.class)).getSession();
        return taobaoSession != null ? taobaoSession.avatarUrl : null;
    }

    @Override
    public boolean isLogin() {
        LoginService loginService = (LoginService) MemberSDK.getService(LoginService.class);
        // Validity comes from checkSessionValid, not from whether getSession returns an object.
        return loginService.checkSessionValid();
    }

    /**
     * With a valid session the callback fires synchronously; otherwise login runs and its
     * asynchronous result reaches callback.
     */
    @Override
    public void refreshSession(Context context, int type, IAlinkLoginCallback callback) {
        LoginService loginService = (LoginService) MemberSDK.getService(LoginService.class);
        if (!loginService.checkSessionValid()) {
            //登录
            login(context, callback);
        } else {
            // 如果Session有效回调
            if (null != callback) {
                callback.onSuccess();
            }
        }
    }

    /**
     * setEnvironment comes before init so that the SDK initialises against it. Outcomes reach the
     * caller through initCallback, which is read when the SDK answers.
     */
    public void init(Context context,  Environment environment, IAlinkLoginCallback callback){
        // 设置环境
        MemberSDK.setEnvironment(environment);
        // 初始化账户SDK
        MemberSDK.init(context, new InitResultCallback() {
            @Override
            public void onSuccess() {
                if (TaobaoLoginBusiness.this.initCallback != null) {
                    TaobaoLoginBusiness.this.initCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (TaobaoLoginBusiness.this.initCallback != null) {
                    TaobaoLoginBusiness.this.initCallback.onFailure(code, msg);
                }
            }
        });
    }

    @Override
    public void setInitResultCallback(IAlinkLoginCallback ret) {
        this.initCallback = ret;
    }

    /**
     * Always starts auth, even when a session is already valid. Callers that want nothing to
     * happen for a valid session go through refreshSession.
     */
    @Override
    public void login(final Context context, final IAlinkLoginCallback ret) {
        LoginService loginService = (LoginService) MemberSDK.getService(LoginService.class);
        loginService.auth(new LoginCallback() {
            @Override
            public void onSuccess(Session session) {
                // 调用成功
                if (null != ret) {
                    ret.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                //调用失败
                if (null != ret) {
                    ret.onFailure(code, msg);
                }
            }

        });
    }

    /**
     * Forwards the SDK's logout result; a null ret is tolerated.
     */
    @Override
    public void logout(final Context context, final IAlinkLoginCallback ret) {
        LoginService loginService = (LoginService) MemberSDK.getService(LoginService.class);
        loginService.logout(new LogoutCallback() {
            @Override
            public void onSuccess() {
                //退出成功
                if (null != ret) {
                    ret.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                //退出失败
                if (null != ret) {
                    ret.onFailure(code, msg);
                }
            }
        });
    }

    /**
     * Receives the results of init; it is set through setInitResultCallback.
     */
    public IAlinkLoginCallback initCallback;
}
