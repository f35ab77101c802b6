/*
 * Keeps the devices found on the local network over mDNS and reports them to registered listeners.
 * Callers use the singleton from getInstance: startDiscovery, stopDiscovery and restartDiscovery
 * queue tasks on a one-thread executor that start, stop or restart the MdnsService, whose resolve
 * callbacks go to MdnsServiceListener. A version 1.0 device is reported as found from a single
 * record, while a version 1.1 device needs an info record and an auth record for the same host,
 * held in authWaitDevices until both arrive. notifyListenersNow sends each report either straight
 * to a listener or through the main-looper handler, as chosen at registration. destroy tears
 * everything down, and the next start or restart rebuilds it through init.
 */
package com.aliyun.alink.business.devicecenter.devicediscovery;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.aliyun.alink.business.devicecenter.MdnsResolveListener;
import com.aliyun.alink.business.devicecenter.MdnsService;
import com.aliyun.alink.business.devicecenter.RouterNameCallback;
import com.aliyun.alink.business.devicecenter.devicediscovery.routerdevice.RouterBizLogic;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * 抽象成服务供上层使用
 */
public class LocalDeviceBusiness {

    private static final String TAG = "AlinkDCLocalDeviceBusiness";
    /**
     * Applies only to listeners registered with notifyByHandler true; the others are called with
     * no delay.
     */
    private static final int NOTIFY_DELAY = 10;//ms，通知上一层回调的延迟时间
    private static final int WHAT_ON_DEVICE_FOUND = 1;
    private static final int WHAT_ON_DEVICEREADY4AUTH = 2;
    private Context context;

    // 封装服务用到的一些变量
    private MdnsService mdnsService = null;
    private MdnsServiceListener mdnsListener = null;
    /**
     * Keyed by device mac; a 1.1 device enters it only after both of its records have matched.
     */
    private ArrayMap<String, LocalDevice> localDevices = null;//向用户报告的设备列表，经过了筛选
    /**
     * Keyed by host name, holding whichever half of a 1.1 device arrived first.
     */
    private ArrayMap<String, LocalDevice> authWaitDevices = null;//处理两个报文发现的设备
    private ScheduledThreadPoolExecutor executor = null;
    /**
     * request_listener <-> notify_onDeviceFound_directly or notify_delay_by_handler
     */
    private HashMap<ILocalDeviceDiscoveryListener,Boolean> listeners = null;
    private LocalDeviceHandler handler = null;//通过handler 将消息透传上去
    private boolean destroyed = false;
    /**
     * Written by the queued tasks on the executor thread and read by destroy on the caller's
     * thread.
     */
    private volatile boolean discovering = false;
    /**
     * Set when destroy is called during discovery; StopDiscoveryTask finishes the destroy once the
     * service has stopped.
     */
    private boolean destroyPending =  false;
    /**
     * Neither init nor destroy resets it, so router setup runs once per instance.
     */
    private boolean routerInitialized = false;

    public static ArrayMap getLocalDevices(LocalDeviceBusiness business) {
        return business.localDevices;
    }

    public static void notifyListeners(LocalDeviceBusiness business, int msg, LocalDevice device) {
        business.notifyListenersNow(msg, device);
    }

    /**
     * Runs on the main looper; each message carries its target listener with the device, so one
     * post reaches exactly one listener.
     */
    static class LocalDeviceHandler extends Handler{
        public LocalDeviceHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Unlike the direct path in notifyListenersNow, exceptions thrown by these callbacks
            // are not caught.
            if(msg == null || msg.obj == null){
                return;
            }
            if(msg.obj instanceof Payload){
                Payload payload = (Payload) msg.obj;
                switch (msg.what){
                    case WHAT_ON_DEVICE_FOUND:
                        //报告
                        if(payload.value instanceof ILocalDeviceDiscoveryListener){
                            ((ILocalDeviceDiscoveryListener) payload.value).onDeviceFound((LocalDevice) payload.device);
                        }
                        break;

                    case WHAT_ON_DEVICEREADY4AUTH:
                        if(payload.value instanceof ILocalDeviceDiscoveryListener){
                            ((ILocalDeviceDiscoveryListener) payload.value).onDeviceReady4Auth((LocalDevice) payload.device);
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * The message is delivered NOTIFY_DELAY, that is 10 ms, after posting.
         */
        public void sendDelayedMessage(int msgCode, Object listener, LocalDevice device) {
            Message msg = this.obtainMessage();
            msg.what = msgCode;
            msg.obj = new Payload(listener,device);
            this.sendMessageDelayed(msg, NOTIFY_DELAY);
        }

        public static class Payload{
            public Object value; //要回调的listener
            public Object device;

            public Payload(Object value,Object device) {
                this.value = value;
                this.device = device;
            }
        }
    }

    class MdnsServiceListener implements MdnsResolveListener {
        private MdnsServiceListener() {
        }

        @Override
        public void serviceResolved(String name, String host, String ip, int port, Map data4Txt) {
            ALog.d(TAG, "serviceResolved()");
            if (data4Txt == null) {//为空，不处理
                return;
            }
            String version = (String) data4Txt.get("version");
            // Both name and version are needed by the checks below; records missing either are
            // dropped.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(version)) {
                return;
            }
            // Info record of a 1.0 or 1.1 device: identity fields come from the TXT data and the
            // resolved host is kept as localName.
            if (name.equals("_alinkdevice-info._tcp.local.") && ("1.0".equals(version) || "1.1".equals(version))) {
                ALog.d(TAG, "serviceResolved(),discover 1.0 or 1.1 device");
                LocalDevice device = new LocalDevice();
                device.mac = (String) data4Txt.get("macAddr");
                device.sn = (String) data4Txt.get("sn");
                device.model = (String) data4Txt.get("model");
                device.name = (String) data4Txt.get("devName");
                device.alinkVersion = version;
                device.localName = host;
                // A 1.0 info record is complete on its own, so it goes into localDevices and is
                // reported as found at once.
                if ("1.0".equals(version)) {//报告
                    device.ip = ip;
                    device.port = port;
                    localDevices.put(device.mac, device);
                    notifyListenersNow(WHAT_ON_DEVICE_FOUND, device);
                } else if ("1.1".equals(version) && !TextUtils.isEmpty(host)) {//2步
                    //key=host，value=device，暂存，等待另外的报文组合成一个完整的device，再报告
                    if (authWaitDevices.keySet().contains(host) && authWaitDevices.get(host).ready4Auth) {//本地
                        // Example: if an auth record for host H arrived first, authWaitDevices
                        // holds an entry for H with ready4Auth true plus its ip and port; this
                        // info record takes that address, is stored under its mac, the entry for H
                        // is removed and the device is reported as ready for auth.
                        device.ready4Auth = true;
                        device.ip = authWaitDevices.get(host).ip;
                        device.port = authWaitDevices.get(host).port;
                        localDevices.put(device.mac, device);//当前的+缓存的在一起
                        authWaitDevices.remove(host);
                        notifyListenersNow(LocalDeviceBusiness.WHAT_ON_DEVICEREADY4AUTH, device);//这里报出去
                    } else {
                        // Also reached when an earlier info record for this host is waiting, so
                        // the newer info record replaces it.
                        authWaitDevices.put(host, device);//还需要等到另外的报文
                    }
                }
            }
            // Auth record of a 1.1 device; it supplies the ip and port, while the identity fields
            // come from the info record.
            if (name.equals("_alinkdevice-auth._udp.local.") && "1.1".equals(version)) {//2步
                ALog.d(TAG, "serviceResolved(),auth device,ver1.1");
                if (TextUtils.isEmpty(host)) {
                    return;
                }
                // A waiting entry with a non-empty mac came from an info record; it is completed
                // with this record's address, moved into localDevices and reported.
                if (authWaitDevices.keySet().contains(host) && !TextUtils.isEmpty(authWaitDevices.get(host).mac)) {
                    ALog.d(TAG, "serviceResolved(),authedWaitDevices 中发现设备");
                    //本地找到了信息
                    LocalDevice device = authWaitDevices.get(host);
                    device.ready4Auth = true;
                    device.ip = ip;
                    device.port = port;
                    localDevices.put(device.mac, device);//当前的+缓存的在一起
                    authWaitDevices.remove(host);
                    notifyListenersNow(LocalDeviceBusiness.WHAT_ON_DEVICEREADY4AUTH, device);//这里报出去
                } else {
                    //本地没有，暂存
                    LocalDevice device = new LocalDevice();
                    device.ready4Auth = true;
                    device.ip = ip;
                    device.port = port;
                    authWaitDevices.put(host, device);
                }
            }
        }
    }

    class StopDiscoveryTask implements Runnable{
        private StopDiscoveryTask() {
        }

        @Override
        public void run() {
            //放到线程池中执行
            ALog.d(TAG,"MDNSStopDiscoveryTask,run");
            // A stop queued while discovery is already off does nothing.
            if(!discovering){
                return;
            }
            discovering = false;
            if (mdnsService != null) {
                ALog.d(TAG,"MDNSStopDiscoveryTask,stop");
                mdnsService.stop();
            }
            // Completes a destroy that was put off because discovery was running; discovering is
            // already false, so destroy now takes the teardown path.
            if(destroyPending){
                destroy();
            }

        }
    }


    class StartDiscoveryTask implements Runnable{
        private StartDiscoveryTask() {
        }

        @Override
        public void run() {
            //放到线程池中执行
            ALog.d(TAG,"MDNSDiscoveryTask,run");
            // A start while discovering is ignored; the MdnsService is created once and then
            // reused, wired to the current mdnsListener.
            if(discovering){
                return;
            }
            discovering = true;
            if (mdnsService == null) {
                ALog.d(TAG,"MDNSDiscoveryTask,mdn new");
                mdnsService = new MdnsService(context);
                mdnsService.setListener(mdnsListener);
            }
            ALog.d(TAG,"MDNSDiscoveryTask,start");
            mdnsService.start();
        }
    }

    class RestartDiscoveryTask implements Runnable{
        private RestartDiscoveryTask() {
        }

        @Override
        public void run() {
            //放到线程池中执行
            ALog.d(TAG,"MDNSRestartDiscoveryTask,run");
            // Unlike StartDiscoveryTask this runs even when discovery is on: an existing service
            // is stopped and started again, and a missing one is created first.
            discovering = true;
            if (mdnsService != null) {
                ALog.d(TAG,"MDNSRestartDiscoveryTask,stop");
                mdnsService.stop();
            }else{
                ALog.d(TAG,"MDNSRestartDiscoveryTask,mdn new");
                mdnsService = new MdnsService(context);
                mdnsService.setListener(mdnsListener);
            }
            ALog.d(TAG,"MDNSRestartDiscoveryTask,restart");
            mdnsService.start();
        }
    }


    private static LocalDeviceBusiness instance = null;
    /**
     * Creates and initializes the shared instance on first use; after destroy the same object is
     * kept and re-initialized by the next start or restart.
     */
    public static LocalDeviceBusiness getInstance(){
        if(instance == null){
            instance = new LocalDeviceBusiness();
            instance.init();
        }
        return instance;
    }

    /**
     * Builds fresh maps, executor and handler, so it is also how a destroyed instance comes back;
     * the listener map is not created here but on the first registration.
     */
    private void init() {
        ALog.d(TAG,"init()");
        mdnsListener =  new MdnsServiceListener();
        localDevices = new ArrayMap<String, LocalDevice>();
        // One thread, so start, stop and restart tasks run in the order they were queued.
        executor = new ScheduledThreadPoolExecutor(1);
        handler = new LocalDeviceHandler();
        authWaitDevices = new ArrayMap<String, LocalDevice>();
        destroyed = false;//重置标记位
    }

    /**
     * 包含一个初始化操作
     */
    public void startDiscovery(Context context) {
        ALog.d(TAG,"startDiscovery()");
        if(destroyed){
            init();
        }
        // The context must be set before checkCurrentRouter, which reads its application context.
        this.context = context;
        /**
         * 初始化context、wifi
         * 1、初始化路由器
         * 2、发起一次查询路由器name的请求
         */
        checkCurrentRouter();
        // Start goes through the executor, so it runs after any stop or restart already queued.
        if(executor != null){
            executor.execute(new StartDiscoveryTask());
        }
    }


    public void stopDiscovery(){
        ALog.d(TAG,"stopDiscovery");
        // The stop is queued, not done here, so it runs after any start already waiting on the
        // executor.
        if(executor != null){
            executor.execute(new StopDiscoveryTask());
        }
    }

    public void restartDiscovery(Context context) {
        ALog.d(TAG,"restartDiscovery");
        if(destroyed){
            init();
        }
        this.context = context;
        if(executor != null){
            executor.execute(new RestartDiscoveryTask());
        }
    }

    /**
     * 销毁资源
     */
    public void destroy() {
        ALog.d(TAG,"destroy(),call");
        // Example: destroy during discovery sets destroyPending and queues a stop; when
        // StopDiscoveryTask runs it clears discovering and calls destroy again, which then tears
        // down.
        if(discovering){
           //就先停止设备发现，停止后再调用destroy
            ALog.d(TAG,"destroy, stop first");
            destroyPending = true;
            stopDiscovery();
            return;
        }
        ALog.d(TAG,"destroy exe");
        destroyed = true;//另外一次重新发起
        destroyPending = false;
        if(executor != null){
            // shutdownNow also drops queued start and stop tasks. A later start gets a new pool
            // from init.
            executor.shutdownNow();//cancel
        }
        // All state is dropped, listeners and context included, so listeners must register again
        // after a later start.
        executor = null;
        mdnsListener =  null;
        mdnsService = null;
        if(localDevices != null){
            localDevices.clear();
        }
        localDevices = null;
        handler = null;
        if(authWaitDevices != null){
            authWaitDevices.clear();
        }
        authWaitDevices = null;
        if(listeners != null){
            listeners.clear();
        }
        listeners = null;
        context = null;
    }
    public List<LocalDevice> getAllLocalDevices() {
        // Null when nothing is known; otherwise a new list holding the current devices.
        if(localDevices == null || localDevices.size() == 0){
            return null;
        }
        return new ArrayList<>(localDevices.values());
    }

    public LocalDevice getLocalDeviceWithModel(String model) {
        if(TextUtils.isEmpty(model) || localDevices == null || localDevices.size() == 0){
            return null;
        }
        LocalDevice match = null;
        // Scans by index and returns the first device whose model matches, in the map's order;
        // null when none does.
        for (int i = 0; i < localDevices.size(); i++) {
            LocalDevice device = localDevices.get(localDevices.keyAt(i));
            if (model.equals(device.model)) {
                match = device;
                break;
            }
        }
        return match;
    }

    public LocalDevice getLocalDeviceWithId(String deviceId) {
        if(TextUtils.isEmpty(deviceId) || localDevices == null || localDevices.size() == 0){
            return null;
        }
        // Direct key lookup; serviceResolved stores devices under their mac, so only a matching
        // mac string finds one.
        return localDevices.get(deviceId);
    }


    public void clearLocalDevice() {
        // Clears both the reported devices and the half-matched 1.1 entries without stopping
        // discovery.
        if (localDevices != null)
            localDevices.clear();
        if(authWaitDevices != null){
            authWaitDevices.clear();
        }
    }


    /**
     *
     * @param listener
     * @param notifyByHandler true表示用handler 通过主线程通知，false表示直接通知，界面操作指定true
     */
    public void registerLocalDeviceListener(ILocalDeviceDiscoveryListener listener, boolean notifyByHandler) {
        if(listener == null){
            return;
        }
        // The map is created lazily here, including again after destroy has dropped it.
        if(listeners == null){
            listeners = new HashMap<ILocalDeviceDiscoveryListener,Boolean>();
        }
        listeners.put(listener,notifyByHandler);
    }


    public void unRegisterLocalDeviceListner(ILocalDeviceDiscoveryListener listener) {//避免空指针错误
        if(listener == null || listeners == null || listeners.size() == 0){
            return;
        }
        listeners.remove(listener);
    }

    //------------------ private method

    /**
     *
     * 1、初始化路由器管理类
     * 2、获取当前的路由器的名称
     */
    private void checkCurrentRouter() {
        ALog.d(TAG, "checkCurrentRouter()");
        // Router setup runs once, but every call sends a fresh router name request whose callback
        // holds this object.
        if(!routerInitialized){
            RouterBizLogic.initContext((Application) context.getApplicationContext());
            routerInitialized = true;
        }
        RouterBizLogic.getInstance().requestRouterNameInfo(new RouterNameCallback(LocalDeviceBusiness.this));
    }


    private void notifyListenersNow(int msg, LocalDevice device) {
        if(listeners == null || listeners.size() == 0){
            return;
        }
        ALog.d(TAG,"notifyListners(),device="+device.toString());
        // A true flag posts through the handler to the main looper; false calls the listener on
        // the current thread, where exceptions are caught and logged so one failing listener does
        // not stop the rest.
        for (ILocalDeviceDiscoveryListener listener : listeners.keySet()) {
            if (listeners.get(listener)) {//用handler 去通知
                handler.sendDelayedMessage(msg,listener,device);
            }else{
                try {
                    switch (msg) {
                        case WHAT_ON_DEVICEREADY4AUTH:
                            listener.onDeviceReady4Auth(device);
                            break;
                        case WHAT_ON_DEVICE_FOUND:
                            listener.onDeviceFound(device);
                            break;
                        default:
                            break;
                    }
                }catch (Exception e){
                    ALog.d(TAG,"notifyListners(),notify error,msg="+msg);
                }
            }
        }
    }
}
