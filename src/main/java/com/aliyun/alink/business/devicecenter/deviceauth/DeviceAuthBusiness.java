/*
 * Runs one binding authorization with a device over UDP and with the cloud over mtop, in four
 * phases: ask the device for its uuid, request a binding token for that uuid, send the token to
 * the device, then poll the cloud until binding is authorized. A six-thread scheduled pool runs
 * the receive loop, the repeating send loops, the timeout tasks and the polling. Device replies
 * reach RecvTask, whose handlers cancel the futures of finished phases and start the next one.
 * Success and failure go through succeedAndDestroy or failAndDestroy, which notify the listener,
 * by default on the main thread, and then tear down the pool and socket, after which the instance
 * cannot run again.
 */
package com.aliyun.alink.business.devicecenter.deviceauth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.AuthFinalTimeoutTask;
import com.aliyun.alink.business.devicecenter.AuthTimeoutTask;
import com.aliyun.alink.business.devicecenter.AuthorizedCheckCallback;
import com.aliyun.alink.business.devicecenter.RecvDataCallback;
import com.aliyun.alink.business.devicecenter.TokenRequestCallback;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.devicecenter.mtop.MtopAlinkUcBindingAuthorizedIsRequest;
import com.aliyun.alink.business.devicecenter.mtop.MtopAlinkUcBindingAuthtokenGetRequest;
import com.aliyun.alink.business.mtop.MTopBusiness;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 设备绑定授权流程,消息体为json格式.
 * <p>
 * 1>手机通过UDP发送获取设备UUID的指令给设备端,指令说明如下:{"method":"getUuid"}
 * 2>手机成功获取UUID,通过UUID向服务器请求获取绑定Token.
 * 3>手机通过UDP发送绑定Token给设备,指令说明如下:
 * {"method":"setBindingAuthToken","authToken":"..."}
 * 4>手机开始轮询服务器查询设备是否"绑定授权"
 * <p>
 * 超时处理:启动后10秒和20秒分别执行一次超时检查任务.
 */
public class DeviceAuthBusiness {
    /**
     * Phases advance in declaration order. Reply handlers compare against the current phase, so
     * late or repeated device replies cannot restart a finished phase.
     */
    public enum STATUS {
        AcquireUUID,    // 获取设备的uuid.
        RequestToken,   // 请求绑定token.
        SendToken,      // 发送绑定token到设备.
        WaitResult,     // 等待云端的绑定授权结果.
    }

    private DeviceAuthUDPExecutor udpExecutor = null;                       // udp指令收发类.
    private ScheduledThreadPoolExecutor executor = null;
    /**
     * Futures are kept so that reply handlers and timeout tasks can cancel a phase's pending work.
     * Cancelling with interrupt is what ends a blocking send loop.
     */
    private Future<?> recvFuture = null;
    private Future<?> finalCheckFuture = null;
    private Future<?> acquireFuture = null;
    private Future<?> checkFuture = null;
    private Future<?> waitFuture = null;
    private Future<?> resultFuture = null;
    /**
     * Written by updateStatus on pool threads and read by the reply handlers to ignore
     * out-of-phase replies.
     */
    private STATUS status = STATUS.AcquireUUID;                             // 当前状态.

    private String productModel = null;                                     // 当前设备的产品型号.
    private String authToken = null;                                        // 云端获取到的授权token.
    /**
     * Set once the device reports a non-empty uuid; every cloud authorization check needs it
     * together with authToken.
     */
    private String uuid = null;
    /**
     * Set to the uuid carried by a successful bind result before the success is reported.
     */
    private String authResult = null;
    /**
     * volatile because DeviceCenterBiz reads it on the caller thread while destroy sets it on a
     * pool thread.
     */
    private volatile boolean destroyed = false;                             // 资源是否做了destroy?
    private IDeviceAuthListener listener = null;                            // 外部监听
    /**
     * When false, listener callbacks run directly on the thread that calls updateStatus,
     * failAndDestroy or succeedAndDestroy.
     */
    private boolean notifyOnMain = true;                                    // 是否要维持在主线程来通知外部?
    private MessageHandler handler = null;                                  // 用于在主线程发送消息,通知上层.

    // 供同包外的任务和回调访问内部状态.
    public static Future setWaitFuture(DeviceAuthBusiness business, Future future) {
        business.waitFuture = future;
        return future;
    }

    public static void callFailAndDestroy(DeviceAuthBusiness business, DCErrorCode err) {
        business.failAndDestroy(err);
    }

    public static void callUpdateStatus(DeviceAuthBusiness business, STATUS status_) {
        business.updateStatus(status_);
    }

    public static Future setResultFuture(DeviceAuthBusiness business, Future future) {
        business.resultFuture = future;
        return future;
    }

    /**
     * DeviceCenterBiz uses this to decide whether a previous run has ended.
     */
    public static boolean isDestroyed(DeviceAuthBusiness business) {
        return business.destroyed;
    }

    public static String setAuthResult(DeviceAuthBusiness business, String authResult_) {
        business.authResult = authResult_;
        return authResult_;
    }

    public static void callSucceedAndDestroy(DeviceAuthBusiness business, String uuid_) {
        business.succeedAndDestroy(uuid_);
    }

    public static String setAuthToken(DeviceAuthBusiness business, String authToken_) {
        business.authToken = authToken_;
        return authToken_;
    }

    public static ScheduledThreadPoolExecutor getExecutor(DeviceAuthBusiness business) {
        return business.executor;
    }

    public static String getAuthResult(DeviceAuthBusiness business) {
        return business.authResult;
    }

    public static String getAuthToken(DeviceAuthBusiness business) {
        return business.authToken;
    }

    public static String getUuid(DeviceAuthBusiness business) {
        return business.uuid;
    }

    public DeviceAuthBusiness(String localHost, int targetPort) {
        ALog.d("DeviceAuthBusiness", "DeviceAuthBusiness(),host=" + localHost + ", port=" + targetPort);
        // The send loops each hold a pool thread until shutdownNow interrupts them, and the receive
        // loop until destroy closes the socket. The pool must stay large enough for those loops
        // plus the timeout, ack and check tasks to run together.
        executor = new ScheduledThreadPoolExecutor(6);     // udp收发及超时任务都交由此线程池执行.
        handler = new MessageHandler();
        try {
            // The UDP helper throws on an empty host or a port outside 0 to 65535. The run then
            // keeps a null helper, so the receive, uuid, ack and token tasks all do nothing.
            udpExecutor = new DeviceAuthUDPExecutor(localHost, targetPort);
        } catch (Exception e) {
            ALog.d("DeviceAuthBusiness", "init device auth error, " + e);
            udpExecutor = null;
        }
    }

    /**
     * Runs the receive loop on a pool thread and hands each datagram to a RecvDataCallback built
     * around this task. The static dispatch methods expose the private handlers outside this
     * class.
     */
    public class RecvTask implements Runnable {
        private RecvTask() {
        }

        public static void dispatchUuidResult(RecvTask task, JSONObject jsonObject) {
            task.handleUuidResult(jsonObject);
        }

        public static void dispatchWaitResult(RecvTask task, JSONObject jsonObject) {
            task.handleWaitResult(jsonObject);
        }

        public static void dispatchBindResult(RecvTask task, JSONObject jsonObject) {
            task.handleBindResult(jsonObject);
        }

        @Override
        public void run() {
            if (udpExecutor != null) {
                udpExecutor.recvData(new RecvDataCallback(RecvTask.this));
            }
        }

        private void handleUuidResult(JSONObject jsonObject) {
            // Replies after the uuid phase are ignored, so a repeated uuid reply cannot request a
            // second token.
            if (status != STATUS.AcquireUUID) {
                return;
            }
            String uuid_ = jsonObject.getString("uuid");
            if (!TextUtils.isEmpty(uuid_)) {
                uuid = uuid_;
                updateStatus(STATUS.RequestToken);
                // The phase moves on first, then the 10 s timeout check is cancelled and the uuid
                // send loop interrupted, so neither keeps running once a uuid is known.
                checkFuture.cancel(true);
                acquireFuture.cancel(true);
                requestAuthToken(uuid);
            } else {
                String code = jsonObject.getString("code");
                String desc = jsonObject.getString("desc");
                ALog.d("DeviceAuthBusiness", "getUuidResult(),code=" + code + ",desc=" + desc);
            }
        }

        private void handleWaitResult(JSONObject jsonObject) {
            String code = jsonObject.getString("code");
            // Code "0" means the device accepted the token. The pending timers stop, and cloud
            // polling starts at once and repeats every 2 s. Repeated replies start it only once.
            if ("0".equals(code) && status != STATUS.WaitResult) {
                waitFuture.cancel(true);
                resultFuture.cancel(true);
                updateStatus(STATUS.WaitResult);
                executor.scheduleWithFixedDelay(new CheckAuthTask(), 0, 2, TimeUnit.SECONDS);
            }
        }

        private void handleBindResult(JSONObject jsonObject) {
            // The device is acked for every bind result, before the code is examined. The ack runs
            // here so that destroy below cannot drop or interrupt it.
            new AckBindTask().run();
            String code = jsonObject.getString("code");
            String uuid = jsonObject.getString("uuid");
            if ("0".equals(code)) {
                ALog.d("DeviceAuthBusiness", "success");
                authResult = uuid;
                succeedAndDestroy(authResult);
            } else if ("3204".equals(code)) {
                DCErrorCode err = DCErrorCode.SERVER_FAIL();
                err.id = 3204;
                err.extra = jsonObject.toJSONString();
                failAndDestroy(err);
            }
        }
    }

    /**
     * 把回调转换成msg交由handler派发到主线程通知出去.
     */
    class MessageHandler extends Handler {
        public MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null || msg.obj == null || !(msg.obj instanceof Payload)) {
                return;
            }
            // The listener is checked at delivery time, since the message was posted 10 ms
            // earlier.
            if (listener == null) {
                return;
            }
            Payload payload = (Payload) msg.obj;
            switch (msg.what) {
                case 1:
                    listener.onStatusChange((STATUS) payload.value);
                    break;
                case 2:
                    listener.onSuccess((String) payload.value);
                    break;
                case 3:
                    listener.onFail((DCErrorCode) payload.value);
                    break;
                default:
                    break;
            }
        }

        /**
         * 持有外部传入的数据,用于派发到主线程.
         */
        public class Payload {
            public Object value;

            public Payload(Object value_) {
                value = value_;
            }
        }

        /**
         * Every message is delivered 10 ms after posting. With equal delays, delivery follows
         * posting order, so a status posted before an outcome reaches the listener first.
         */
        public void sendDelayed(int type, Object value) {
            Message msg = this.obtainMessage();
            msg.what = type;
            msg.obj = new Payload(value);
            this.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * Scheduled every 2 s by handleWaitResult; each run sends one cloud authorization query.
     */
    class CheckAuthTask implements Runnable {
        private CheckAuthTask() {
        }

        @Override
        public void run() {
            ALog.d("DeviceAuthBusiness", "AuthCheckFinishTask, run()");
            checkBindingAuthorized();
        }
    }

    class AcquireUuidTask implements Runnable {
        private AcquireUuidTask() {
        }

        @Override
        public void run() {
            if (udpExecutor != null) {
                // The phase is marked before the send loop, which then blocks and resends every
                // second until shutdownNow or a cancel interrupts it.
                updateStatus(STATUS.AcquireUUID);
                udpExecutor.acquireUUID();
            }
        }
    }

    class AckBindTask implements Runnable {
        private AckBindTask() {
        }

        @Override
        public void run() {
            if (udpExecutor != null) {
                // Sends the two acks once and returns. handleBindResult runs this inline rather
                // than on the pool.
                udpExecutor.ackBindResul();
            }
        }
    }

    /**
     * 给设备发送云端返回的绑定token
     */
    public class BindTokenTask implements Runnable {
        /**
         * Captured at construction, so the send loop is unaffected by later changes to the outer
         * authToken.
         */
        private String authToken = null;

        public BindTokenTask(String authToken_) {
            authToken = authToken_;
        }

        @Override
        public void run() {
            if (udpExecutor != null) {
                udpExecutor.sendBindAuthToken(authToken);
            }
        }
    }

    public void setProductModel(String productModel_) {
        productModel = productModel_;
    }

    /**
     * 设置外部监听.
     *
     * @param deviceAuthListener_ 外部监听
     * @param notifyOnMain_       是否在主线程通知外部
     */
    public void setDeviceAuthListener(IDeviceAuthListener deviceAuthListener_, boolean notifyOnMain_) {
        listener = deviceAuthListener_;
        notifyOnMain = notifyOnMain_;
    }

    /**
     * Both loops start at once on the pool, and the timeout tasks fire at 10 s and 20 s.
     * handleUuidResult cancels the 10 s check, while the 20 s task stays pending until destroy's
     * shutdownNow drops it.
     */
    public void start() {
        // A destroyed instance has no pool, so a second start only reports failure.
        if (destroyed) {
            failAndDestroy(DCErrorCode.AUTH_ERROR().setMsg("auth business is destroy"));
            return;
        }
        recvFuture = executor.submit(new RecvTask());
        acquireFuture = executor.submit(new AcquireUuidTask());
        checkFuture = executor.schedule(new AuthTimeoutTask(this), 10, TimeUnit.SECONDS);
        finalCheckFuture = executor.schedule(new AuthFinalTimeoutTask(this), 20, TimeUnit.SECONDS);
    }

    public void cancel() {
        ALog.d("DeviceAuthBusiness", "cancel");
        if (!destroyed) {
            destroy();
        }
    }

    private void destroy() {
        // The executor null check makes destroy run once. destroyed is set first, so a concurrent
        // isDestroyed check sees the end before teardown finishes.
        if (executor != null) {
            ALog.d("DeviceAuthBusiness", "destroy()");
            destroyed = true;
            // shutdownNow interrupts the send loops and drops pending timeouts. Closing the socket
            // is what ends the receive loop blocked in receive.
            executor.shutdownNow();
            executor = null;
            handler = null;
            if (udpExecutor != null) {
                udpExecutor.close();
            }
        }
    }

    /**
     * 更新状态,回调listener给上层.
     */
    private void updateStatus(STATUS status_) {
        // The field is set even with no listener, so the reply handlers still see the phase.
        status = status_;
        if (listener == null) {
            return;
        }
        if (notifyOnMain) {
            handler.sendDelayed(1, status);
        } else {
            listener.onStatusChange(status_);
        }
    }

    private void failAndDestroy(DCErrorCode err) {
        ALog.d("DeviceAuthBusiness", "authFailAndDestory()," + err.toString());
        // With no listener there is no one to tell, so this only destroys.
        if (listener == null) {
            destroy();
            return;
        }
        if (notifyOnMain) {
            // destroy clears the handler, so a destroyed instance posts through a new one.
            (null != handler ? handler : new MessageHandler()).sendDelayed(3, err);
        } else {
            listener.onFail(err);
        }
        destroy();
    }

    private void succeedAndDestroy(String uuid) {
        ALog.d("DeviceAuthBusiness", "authSuccAndDestory()");
        // Like failAndDestroy, with no listener this only destroys.
        if (listener == null) {
            destroy();
            return;
        }
        if (notifyOnMain) {
            handler.sendDelayed(2, uuid);
        } else {
            listener.onSuccess(uuid);
        }
        // The listener is called, or the message posted, before destroy clears the handler.
        destroy();
    }

    /**
     * 收到设备的uuid后,到服务器申请获取绑定Token.
     *
     * @param uuid 设备返回的uuid
     */
    private void requestAuthToken(String uuid) {
        // handleUuidResult passes only non-empty values, so the empty check does not fire on that
        // path.
        if (TextUtils.isEmpty(uuid)) {
            throw new RuntimeException("requestAuthToken,uuid is empty");
        } else {
            ALog.d("DeviceAuthBusiness", "requestAuthToken(),uuid=" + uuid);
            MtopAlinkUcBindingAuthtokenGetRequest request = new MtopAlinkUcBindingAuthtokenGetRequest();
            request.setUdid(uuid);
            // The product model goes into the request only when non-empty.
            if (!TextUtils.isEmpty(productModel)) {
                request.setProductModel(productModel);                          // 透传产品型号给Mtop.
            }
            // The token result goes to a TokenRequestCallback that holds this instance.
            MTopBusiness business = new MTopBusiness(new TokenRequestCallback(this));
            business.request(request, null);
        }
    }

    /**
     * 用授权token和设备返回的uuid查询设备是否完成绑定授权.
     */
    private void checkBindingAuthorized() {
        // This runs on the 2 s polling schedule. A throw here stops further polling, because a
        // periodic executor task that throws is not run again.
        if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(uuid)) {
            throw new RuntimeException("isBindingAuthorized,authToken or uuid is empty");
        }
        ALog.d("DeviceAuthBusiness", "isBindingAuthorized()");
        MtopAlinkUcBindingAuthorizedIsRequest request = new MtopAlinkUcBindingAuthorizedIsRequest();
        request.setUdid(uuid);
        request.setAuthToken(authToken);
        MTopBusiness business = new MTopBusiness(new AuthorizedCheckCallback(this));
        business.request(request, null);
    }
}
