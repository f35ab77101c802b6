/*
 * Sends ALinkRequest objects over the persistent connection and turns each reply into a success or
 * failure for an IListener, reported against the caller's request. request notifies the static
 * global watcher and then the instance watcher, wraps the request in a PersistentRequest and hands
 * it to PersistentNet; replies come back through CallbackListener. A reply code of 1000 is
 * success. 3002 triggers one login call and 3071 one time sync before the original is resent once,
 * while 3083 or 3084 refresh the login session before failing. Helper requests are marked by the
 * RetryRequest type and resends by ResentRequest, which keeps the retry to a single round.
 */
package com.aliyun.alink.business.alink;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.ARequest;
import com.aliyun.alink.sdk.net.anet.api.AResponse;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.PersistentRequest;
import com.aliyun.alink.sdk.net.anet.persistentnet.PersistentNet;

public class ALinkBusiness {

    /**
     * Canned replies in the server's result shape, parsed with ALinkResponse.parse so that local
     * failures reach the listener the same way server failures do.
     */
    public static final String ERROR_RESPONSE_NETWORK_LOSTED = "{" +
            "\"result\":{" +
            "\"msg\": \"网络连接已经断开\"," +
            "\"code\": \"INVOKE_NET_ERROR\"" +
            "}}";
    public static final String ERROR_RESPONSE_WSF_BADRESPONSE = "{" +
            "\"result\":{" +
            "\"msg\": \"wsf response error.\"," +
            "\"code\": \"INVOKE_SERVER_ERROR\", \"description\":\"网络不给力\"" +
            "}}";
    public static final String ERROR_RESPONSE_WSF_BADREQUEST = "{" +
            "\"result\":{" +
            "\"msg\": \"wsf request failed.\"," +
            "\"code\": \"INVOKE_SERVER_ERROR\"" +
            "}}";
    public static final String ERROR_RESPONSE_PARAM_BAD = "{" +
            "\"result\":{" +
            "\"msg\": \"param error.\"," +
            "\"code\": \"102\"" +
            "}}";
    public static final String ERROR_RESPONSE_UNKNOWN = "{" +
            "\"result\":{" +
            "\"msg\": \"app unknown error.\"," +
            "\"code\": \"101\"" +
            "}}";
    public static final String ERROR_RESPONSE_WSF_NEEDLOGIN = "{" +
            "\"result\":{" +
            "\"msg\": \"Need Login First.\"," +
            "\"code\": \"3084\"" +
            "}}";
    public static final String ERROR_RESPONSE_WSF_ILLEGAL_SID = "{" +
            "\"result\": {" +
            "\"code\": \"3084\", " +
            "\"msg\": \"login token illegal\"" +
            "}" +
            "}";

    private static final String logTag =
            ALog.makeLogTag(ALinkBusiness.class);
    /**
     * Static and shared by every instance; it is notified before each instance's own watcher,
     * including for helper and resent requests.
     */
    private static IRequestWatcher globalRequestWatcher = new DefaultGlobalRequestWatcher();

    private IRequestWatcher requestWatcher = null;
    private ALinkBusiness.IListener listener = null;
    private IOnCallListener callListener = null;

    /**
     * The IOnCallListener is created here whether or not a listener is given, so a listener set
     * later with setListener takes effect for later sends.
     */
    public ALinkBusiness(ALinkBusiness.IListener listener) {
        this.listener = listener;
        this.callListener = new ALinkBusiness.CallbackListener();
    }

    public ALinkBusiness() {
        this(null);
    }

    /**
     * A null request is dropped without notifying watchers. The ALinkRequest itself becomes the
     * payload, so replies carry back the caller's own instance, while its context goes into
     * PersistentRequest.context.
     */
    public void request(ALinkRequest request) {
        ALog.d(logTag, "request()");
        if (null == request) {
            return;
        }

        this.notifyRequestWatchers(request);

        PersistentRequest pr = new PersistentRequest();
        pr.payloadObj = request;
        pr.context = request.getContext();
        pr.force = request.force;
        this.sendRequest(pr);
    }

    public void setListener(ALinkBusiness.IListener listener) {
        this.listener = listener;
    }

    public ALinkBusiness.IListener getListener() {
        return this.listener;
    }

    public void setRequestWatcher(IRequestWatcher watcher) {
        this.requestWatcher = watcher;
    }

    public IRequestWatcher getRequestWatcher() {
        return this.requestWatcher;
    }

    public static void setGlobalRequestWatcher(IRequestWatcher watcher) {
        globalRequestWatcher = watcher;
    }

    public static IRequestWatcher getGlobalRequestWatcher() {
        return globalRequestWatcher;
    }

    /**
     * Recovers the ALinkRequest from a payload that is either a JSON string or the object itself.
     * When the context is an ALinkRequest, as it is for RetryRequest, that request's context is
     * copied onto the result, so a helper login or time request inherits the original request's
     * context.
     */
    private static ALinkRequest parseRequest(PersistentRequest pr) {
        ALinkRequest alinkRequest = null;
        if (null != pr && null != pr.payloadObj) {
            if (pr.payloadObj instanceof String) {
                alinkRequest = ALinkRequest.parse((String) pr.payloadObj);
            } else if (pr.payloadObj instanceof ALinkRequest) {
                alinkRequest = (ALinkRequest) pr.payloadObj;
            }

            if (null != alinkRequest && pr.context instanceof ALinkRequest) {
                ALinkRequest contextRequest = (ALinkRequest) pr.context;
                alinkRequest.setContext(contextRequest.getContext());
            }
        }

        return alinkRequest;
    }

    /**
     * Only string data is parsed; missing or non-string data gives null, which onSuccess reports
     * as a bad response.
     */
    private static ALinkResponse parseResponse(AResponse response) {
        return null != response && null != response.data && response.data instanceof String ?
                ALinkResponse.parse((String) response.data) : null;
    }

    private void sendRequest(PersistentRequest pr) {
        if (null == pr) {
            return;
        }

        // The callback is passed only while a listener is set, so replies to requests sent without
        // a listener never reach CallbackListener, and its retry logic does not run for them.
        PersistentNet.getInstance().asyncSend(pr, null != this.listener ? this.callListener : null);
    }

    /**
     * Each watcher call is guarded separately, so an exception in one is logged and stops neither
     * the other watcher nor the send.
     */
    private void notifyRequestWatchers(ALinkRequest request) {
        try {
            if (null != globalRequestWatcher) {
                globalRequestWatcher.onRequest(request);
            }
        } catch (Exception e) {
            ALog.e(logTag, "globalRequestWatcher.onRequest()", e);
        }

        try {
            if (null != this.requestWatcher) {
                this.requestWatcher.onRequest(request);
            }
        } catch (Exception e) {
            ALog.e(logTag, "requestWatcher.onRequest()", e);
        }
    }

    /**
     * Marks a helper request, a login or time call, whose context holds the original ALinkRequest
     * instead of an ordinary context. Its success triggers a resend of the original, and its
     * failure is reported against the original.
     */
    static class RetryRequest extends PersistentRequest {
        private RetryRequest() {
        }
    }

    /**
     * Marks the original request resent after its helper succeeded, so a second 3002 or 3071
     * fails it instead of starting another helper.
     */
    static class ResentRequest extends PersistentRequest {
        private ResentRequest() {
        }
    }

    public class CallbackListener implements IOnCallListener {
        private CallbackListener() {
        }

        @Override
        public void onSuccess(ARequest request, AResponse response) {
            PersistentRequest pr = (PersistentRequest) request;
            ALog.d("ALinkConnectWrapper", "onSuccess(): request: " + (null != request ? pr.payloadObj : "null"));
            ALog.d("ALinkConnectWrapper", "onSuccess(): response: " + (null != response ? response.data : "null"));
            ALinkRequest alinkRequest = ALinkBusiness.parseRequest(pr);
            ALinkResponse alinkResponse = ALinkBusiness.parseResponse(response);
            String method = null != alinkRequest ? alinkRequest.getMethod() : null;
            ALinkResponse.Result result = null != alinkResponse ? alinkResponse.getResult() : null;
            // A helper's failure is reported against the original request it holds.
            ALinkRequest failedRequest = request instanceof ALinkBusiness.RetryRequest ? (ALinkRequest) pr.context : alinkRequest;
            // A reply with no result or an empty code cannot be classified, so it is reported with
            // the canned bad-response body.
            if (null == result || TextUtils.isEmpty(result.code)) {
                this.dispatchFailure(failedRequest, ALinkResponse.parse(ALinkBusiness.ERROR_RESPONSE_WSF_BADRESPONSE));
            } else if ("1000".equals(result.code)) {
                // Time sync runs on any successful time reply, including one sent as a helper, so
                // the offset is updated before the original is resent.
                if (ALinkConstant.METHOD_GetAlinkTime.equals(method)) {
                    this.updateUtcDiffWithServerTime(alinkResponse);
                }

                if (null != request && request instanceof ALinkBusiness.RetryRequest) {
                    ALinkRequest original = (ALinkRequest) pr.context;
                    if (null != original) {
                        ALinkBusiness.this.notifyRequestWatchers(original);
                        // The resend is a ResentRequest so that a repeated 3002 or 3071 fails it,
                        // while any other code is handled as for a normal request; its success
                        // reaches the listener through dispatchSuccess.
                        ALinkBusiness.ResentRequest resent = new ALinkBusiness.ResentRequest();
                        resent.payloadObj = original;
                        resent.context = original.getContext();
                        resent.force = original.force;
                        ALinkBusiness.this.sendRequest(resent);
                    }
                } else {
                    this.dispatchSuccess(alinkRequest, alinkResponse);
                }
            } else if (!"3083".equals(result.code) && !"3084".equals(result.code)) {
                // For 3002, the request is retried once after a login call, unless the failing
                // call is itself a login or logout or was already resent. That exception avoids an
                // endless login loop. A helper that fails reports its failure against the original
                // request.
                if ("3002".equals(result.code)) {
                    // A helper that itself gets 3002 ends the cycle, and the original fails with
                    // the helper's reply.
                    if (null != request && request instanceof ALinkBusiness.RetryRequest) {
                        this.dispatchFailure((ALinkRequest) pr.context, alinkResponse);
                        pr.context = null;
                    } else if (!(request instanceof ALinkBusiness.ResentRequest) && !ALinkConstant.METHOD_LoginUser.equals(method) && !ALinkConstant.METHOD_LogoutUser.equals(method)) {
                        // The login helper takes force from the failing request's wrapper, while
                        // the wrapper that sends it takes force from the original ALinkRequest.
                        ALinkRequest loginRequest = new ALinkRequest(ALinkConstant.METHOD_LoginUser);
                        loginRequest.force = pr.force;
                        ALinkBusiness.this.notifyRequestWatchers(loginRequest);
                        ALinkBusiness.RetryRequest retry = new ALinkBusiness.RetryRequest();
                        retry.payloadObj = loginRequest;
                        // Holding the original in context is what lets a later reply either resend
                        // it or fail it.
                        retry.context = alinkRequest;
                        retry.force = alinkRequest.force;
                        ALinkBusiness.this.sendRequest(retry);
                    } else {
                        this.dispatchFailure(alinkRequest, alinkResponse);
                    }
                } else if ("3071".equals(result.code)) {
                    // For 3071, a time sync is done before retrying, but only when logged in and
                    // the failing call is not the time call itself nor an already resent request.
                    if (null != request && request instanceof ALinkBusiness.RetryRequest) {
                        this.dispatchFailure((ALinkRequest) pr.context, alinkResponse);
                        pr.context = null;
                    } else if (request instanceof ALinkBusiness.ResentRequest || ALinkConstant.METHOD_GetAlinkTime.equals(method)) {
                        this.dispatchFailure(alinkRequest, alinkResponse);
                    } else {
                        // Without a login no time sync is attempted, and the 3071 reply fails the
                        // request directly.
                        if (!AlinkLoginBusiness.getInstance().isLogin()) {
                            this.dispatchFailure(alinkRequest, alinkResponse);
                        } else {
                            ALinkRequest timeRequest = new ALinkRequest(ALinkConstant.METHOD_GetAlinkTime);
                            timeRequest.force = pr.force;
                            ALinkBusiness.this.notifyRequestWatchers(timeRequest);
                            ALinkBusiness.RetryRequest retry = new ALinkBusiness.RetryRequest();
                            retry.payloadObj = timeRequest;
                            retry.context = alinkRequest;
                            retry.force = alinkRequest.force;
                            ALinkBusiness.this.sendRequest(retry);
                        }
                    }
                } else {
                    // Any other code goes to the listener unchanged, reported against the original
                    // when the reply belongs to a helper.
                    this.dispatchFailure(failedRequest, alinkResponse);
                }

            } else {
                // For 3083 and 3084, refreshSession is called but nothing is retried; the request
                // still fails with the server's reply.
                AlinkLoginBusiness.getInstance().refreshSession();
                this.dispatchFailure(failedRequest, alinkResponse);
            }
        }

        /**
         * Transport failures: code 4101 maps to the network-lost reply and every other code to the
         * bad-response reply. No retry is attempted, and a helper's failure is reported against
         * its original.
         */
        @Override
        public void onFailed(ARequest request, AError aError) {
            String errorResponse;
            if (aError.getCode() == 4101) {
                ALog.d("ALinkConnectWrapper", "onBadNetwork()");
                errorResponse = ALinkBusiness.ERROR_RESPONSE_NETWORK_LOSTED;
            } else {
                ALog.d("ALinkConnectWrapper", "onFailed()");
                errorResponse = ALinkBusiness.ERROR_RESPONSE_WSF_BADRESPONSE;
            }

            // A helper's failure is reported against the original request it holds.
            this.dispatchFailure(request instanceof ALinkBusiness.RetryRequest ? (ALinkRequest) ((PersistentRequest) request).context
                    : ALinkBusiness.parseRequest((PersistentRequest) request), ALinkResponse.parse(errorResponse));
        }

        /**
         * A null listener drops the result. With needUISafety the call is posted to the UI thread
         * and the listener is read again there, so a listener replaced or cleared in the meantime
         * is the one used or skipped.
         */
        private void dispatchSuccess(final ALinkRequest request, final ALinkResponse response) {
            if (null == ALinkBusiness.this.getListener()) {
                return;
            }

            if (ALinkBusiness.this.getListener().needUISafety()) {
                ThreadTools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != ALinkBusiness.this.getListener()) {
                            ALinkBusiness.this.getListener().onSuccess(request, response);
                        }

                    }
                });
            } else {
                ALinkBusiness.this.getListener().onSuccess(request, response);
            }

        }

        /**
         * Handles failures the same way dispatchSuccess handles successes, with the same UI-thread
         * posting and the same late read of the listener.
         */
        private void dispatchFailure(final ALinkRequest request, final ALinkResponse response) {
            if (null == ALinkBusiness.this.getListener()) {
                return;
            }

            if (ALinkBusiness.this.getListener().needUISafety()) {
                ThreadTools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != ALinkBusiness.this.getListener()) {
                            ALinkBusiness.this.getListener().onFailed(request, response);
                        }

                    }
                });
            } else {
                ALinkBusiness.this.getListener().onFailed(request, response);
            }

        }

        // result.data 中的 "time" 字段为服务器UTC时间戳（秒）
        private void updateUtcDiffWithServerTime(ALinkResponse response) {
            // The offset is server seconds minus local seconds: for a server time of 1700 and a
            // local clock of 1,690,000 ms (1690 s) it becomes 10. result.data is serialised and
            // parsed back so that it can be read as a JSONObject. A missing or empty time leaves
            // the offset unchanged, and so does any parse error, which is logged.
            ALog.d("ALinkConnectWrapper", "updateUTCDiffWithServerTime()");
            if (null == response) {
                return;
            }

            try {
                ALinkResponse.Result result = response.getResult();
                if (null == result || null == result.data) {
                    return;
                }

                String dataString = JSONObject.toJSONString(result.data);
                if (TextUtils.isEmpty(dataString)) {
                    return;
                }

                JSONObject data = JSONObject.parseObject(dataString);
                if (null == data || !data.containsKey("time")) {
                    return;
                }

                String time = data.getString("time");
                if (TextUtils.isEmpty(time)) {
                    return;
                }

                ALog.d("ALinkConnectWrapper", "updateUTCDiffWithServerTime(): time: " + time);
                synchronized (ALinkConfigure.utcDiffWithServerTime) {
                    ALinkConfigure.utcDiffWithServerTime =
                            Long.parseLong(time) - (System.currentTimeMillis() / 1000L);
                }

                ALog.d("ALinkConnectWrapper", "updateUTCDiffWithServerTime(): diff: " +
                        ALinkConfigure.utcDiffWithServerTime);
            } catch (Exception e) {
                ALog.e("ALinkConnectWrapper", "updateUTCDiffWithServerTime()", e);
            }
        }

        /**
         * Always false here; whether to post to the UI thread is decided by the IListener's
         * needUISafety in the dispatch methods.
         */
        @Override
        public boolean needUISafety() {
            return false;
        }
    }

    /**
     * needUISafety is read on every dispatch, and true makes callbacks arrive on the UI thread
     * through ThreadTools.runOnUiThread. onFailed receives either the server's reply or one of the
     * canned error replies.
     */
    public interface IListener {
        boolean needUISafety();

        void onSuccess(ALinkRequest request, ALinkResponse response);

        void onFailed(ALinkRequest request, ALinkResponse response);
    }
}
