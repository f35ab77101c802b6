/*
 * Adapts OpenAccountSDK to the IAlinkLoginAdaptor contract under the account type "OA". The
 * getters look up the SDK's session services on each call and return null when a service or
 * session is absent. login and refreshSession fall back to the SDK login screen when no usable
 * session exists. logout signs out of OpenAccount first and then, through logoutAliAuthIfNeed, out
 * of MemberSDK when that library is present. init starts the SDK asynchronously and reports the
 * outcome only through initCallback, so setInitResultCallback has to be called before that outcome
 * arrives.
 */
package com.aliyun.alink.business.account;

import android.content.Context;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.login.LoginService;
import com.alibaba.sdk.android.openaccount.ConfigManager;
import com.alibaba.sdk.android.openaccount.Environment;
import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.alibaba.sdk.android.openaccount.OpenAccountSessionService;
import com.alibaba.sdk.android.openaccount.callback.InitResultCallback;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.callback.LogoutCallback;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;
import com.aliyun.alink.business.login.IAlinkLoginAdaptor;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.linksdk.tools.ALog;

public class OALoginBusiness implements IAlinkLoginAdaptor {

    @Override
    public String getAccountType() {
        return "OA";
    }

    /**
     * Returns the data of the session id result as it stands; null only when the session service
     * is missing.
     */
    @Override
    public String getSessionID() {
        OpenAccountSessionService sessionService = OpenAccountSDK.getService(OpenAccountSessionService.class);
        if(null != sessionService) {
            return sessionService.getSessionId().data;
        }
        return null;
    }

    @Override
    public String getUserID() {
        OpenAccountSession session = getSession();
        return session != null ? session.getUserId() : null;
    }

    @Override
    public String getNickName() {
        OpenAccountSession session = getSession();
        // Both the session and its user object may be null, and either case yields null rather
        // than an exception; getAvatarUrl follows the same rule.
        return session != null && session.getUser() != null ? session.getUser().nick : null;
    }

    @Override
    public String getAvatarUrl() {
        OpenAccountSession session = getSession();
        return session != null && session.getUser() != null ? session.getUser().avatarUrl : null;
    }

    @Override
    public boolean isLogin() {
        // A missing service or session counts as logged out.
        OpenAccountSession session = getSession();
        return session != null && session.isLogin();
    }

    /**
     * Shared lookup for the getters and isLogin; the service is fetched on every call, so each
     * result reflects the session the SDK holds at that moment.
     */
    private OpenAccountSession getSession() {
        OpenAccountService service = OpenAccountSDK.getService(OpenAccountService.class);
        return service != null ? service.getSession() : null;
    }

    /**
     * Tries a silent refresh first: success needs both the forced refresh and the following
     * session id read to report code 100, and callback then fires synchronously. Otherwise only
     * uiType 1 acts, by showing the login screen. Any other uiType, or uiType 1 with a null
     * context, returns without calling callback.
     */
    @Override
    public void refreshSession(Context context, int uiType, IAlinkLoginCallback callback) {
        OpenAccountSessionService openAccountSessionService = OpenAccountSDK.getService(OpenAccountSessionService.class);
        if (null != openAccountSessionService) {
            if (openAccountSessionService.refreshSession(true).code == 100) {
                if (openAccountSessionService.getSessionId().code == 100) {
                    // 刷新成功回调
                    if (null != callback) {
                        callback.onSuccess();
                    }
                    return;
                }
            }
        }

        switch (uiType) {
            case 1:
                if (null == context) {
                    return;
                }

                // Completion is asynchronous: callback fires from the SDK's LoginCallback once the
                // screen reports success or failure, with the SDK's code and message passed
                // through unchanged.
                OpenAccountUIService openAccountUIService = OpenAccountSDK.getService(OpenAccountUIService.class);
                //调用唤起登录页面
                openAccountUIService.showLogin(context, new LoginCallback() {
                    @Override
                    public void onSuccess(OpenAccountSession openAccountSession) {
                        ALog.d("OALoginBusiness", "trustLogin: onSuccess");
                        if (null != callback) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        ALog.d("OALoginBusiness", "trustLogin: onFailure");
                        if (null != callback) {
                            callback.onFailure(code, message);
                        }
                    }
                });

                break;
        }
    }

    /**
     * The environment is set on ConfigManager before asyncInit so that the SDK starts against it,
     * and any environment other than ONLINE also turns on SDK debug mode. Outcomes go to the
     * initCallback field, which is read when the SDK answers rather than when init is called.
     */
    public void init(Context context, Environment environment, IAlinkLoginCallback callback) {
        ConfigManager.getInstance().setEnvironment(environment);
        if (environment != Environment.ONLINE) {
            OpenAccountSDK.turnOnDebug();
        }
        OpenAccountSDK.asyncInit(context, new InitResultCallback() {
            public void onFailure(int code, String message) {
                ALog.e("OALoginBusiness", "init(): onFailure: code: " + code + " message: " + message);
                if (OALoginBusiness.this.initCallback != null) {
                    // The SDK's failure code and message are logged but replaced for the caller by
                    // a fixed code of -1 and a fixed message.
                    OALoginBusiness.this.initCallback.onFailure(-1, "init failed.");
                }
            }

            public void onSuccess() {
                ALog.d("OALoginBusiness", "init(): onSuccess");
                if (OALoginBusiness.this.initCallback != null) {
                    OALoginBusiness.this.initCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void setInitResultCallback(IAlinkLoginCallback ret) {
        this.initCallback = ret;
    }

    /**
     * Calls onSuccess at once if the current session is already logged in. Otherwise it opens the
     * login screen and forwards that screen's result, including the SDK's failure code and
     * message.
     */
    @Override
    public void login(Context context, final IAlinkLoginCallback ret) {
        OpenAccountService openAccountService = OpenAccountSDK.getService(OpenAccountService.class);
        OpenAccountSession openAccountSession = openAccountService.getSession();

        if (openAccountSession.isLogin()) {
            if (null != ret) {
                ret.onSuccess();
            }
            return;
        }
        OpenAccountUIService openAccountUIService = OpenAccountSDK.getService(OpenAccountUIService.class);
        openAccountUIService.showLogin(context, new LoginCallback() {

            @Override
            public void onSuccess(OpenAccountSession openAccountSession) {
                ALog.d("OALoginBusiness", "login(): onSuccess()");
                if (ret != null) {
                    ret.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                ALog.e("OALoginBusiness", "login(): onFailure: code: " + code + " message: " + message);
                if (ret != null) {
                    ret.onFailure(code, message);
                }
            }
        });
    }

    /**
     * Chains two sign-outs: ret sees success only after the OpenAccount logout succeeds and
     * logoutAliAuthIfNeed also succeeds. A failure at either stage is forwarded with that stage's
     * code and message, and a failed OpenAccount logout skips the second stage.
     */
    @Override
    public void logout(final Context context, final IAlinkLoginCallback ret) {
        // 退出OA
        OpenAccountService openAccountService = OpenAccountSDK.getService(OpenAccountService.class);
        openAccountService.logout(context, new LogoutCallback() {

            @Override
            public void onSuccess() {
                ALog.d("OALoginBusiness", "onSuccess");
                // 退出手淘
                logoutAliAuthIfNeed(context, new IAlinkLoginCallback() {

                    @Override
                    public void onSuccess() {
                        if (null != ret) {
                            ret.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        if (null != ret) {
                            ret.onFailure(code, message);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                ALog.e("OALoginBusiness", "onFailure");
                if (null != ret) {
                    ret.onFailure(code, msg);
                }
            }
        });
    }

    // 存在AliAuth依赖且手淘session有效时退出手淘
    public final void logoutAliAuthIfNeed(final Context context, IAlinkLoginCallback callback) {
        // A null callback is replaced with a no-op so that every later branch can call it
        // directly.
        if(null == callback) {
            callback = new IAlinkLoginCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int code, String message) {

                }
            };
        }
        // 如果没有依赖AliAuth
        Class<?> memberSDKClass = null;
        // Looking the class up by name lets the app run without the AliAuth dependency; a missing
        // class counts as nothing to log out of and reports success.
        try {
            memberSDKClass = Class.forName("com.ali.auth.third.core.MemberSDK");
        } catch (ClassNotFoundException e) {
        }
        if (null == memberSDKClass) {
            callback.onSuccess();
            return;
        }

        LoginService loginService = (LoginService) MemberSDK.getService(LoginService.class);
        //检查session
        if (null != loginService && loginService.checkSessionValid()) {
            // A final copy is needed because callback is reassigned above and so cannot be
            // captured by the anonymous class.
            final IAlinkLoginCallback resultCallback = callback;
            loginService.logout(new com.ali.auth.third.login.callback.LogoutCallback() {
                @Override
                public void onSuccess() {
                    if (null != resultCallback) {
                        resultCallback.onSuccess();
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    // 登出失败
                    if (null != resultCallback) {
                        resultCallback.onFailure(code, msg);
                    }
                }
            });
        } else {
            // No valid member session means nothing to log out of, as when the class is missing.
            callback.onSuccess();
        }
    }


    /**
     * Receives the results of init; it is set through setInitResultCallback and read inside init's
     * asynchronous callbacks.
     */
    public IAlinkLoginCallback initCallback;
}
