/*
 * Turns on the phone's Wi-Fi hotspot, discovers devices that join it, asks a device for its nearby
 * Wi-Fi list and tells it which network to switch to. Work runs as tasks on a shared five-thread
 * pool. A TaskDispatcher carries the traffic: one serves discovery, and one unicast dispatcher,
 * tied to a device IP, is shared by the Wi-Fi list and switch requests. Results come back through
 * ProvisionHandler on the main looper, which routes each message code to the listener stored by
 * the matching public call and cancels the 6-second list or switch timer there. The static
 * accessors expose private state to code outside the class: the handler, both dispatchers, the
 * device map and the Wi-Fi helper.
 */
package com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.aliyun.alink.business.devicecenter.PhoneApDiscoveryTask;
import com.aliyun.alink.business.devicecenter.SwitchApTask;
import com.aliyun.alink.business.devicecenter.SwitchTimeoutTask;
import com.aliyun.alink.business.devicecenter.TaskDispatcher;
import com.aliyun.alink.business.devicecenter.WifiApStateReceiver;
import com.aliyun.alink.business.devicecenter.WifiListCallbackTask;
import com.aliyun.alink.business.devicecenter.WifiListRequestTask;
import com.aliyun.alink.business.devicecenter.WifiListTimeoutTask;
import com.aliyun.alink.business.devicecenter.base.DCTraceHelper;
import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.WifiManagerUtil;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class AlinkPhoneAPProvision {
    private static final String TAG = "AlinkDC_AlinkPhoneAPProvision";

    // handler 消息类型
    private static final int SETUP_ON_ENABLE = 1;
    private static final int SETUP_ON_FAIL = 2;
    private static final int DISCOVERY_ON_FOUND = 3;
    private static final int WIFILIST_ON_SUCC = 4;
    private static final int SWITCHWIFI_ON_SUCC = 5;
    private static final int SWITCHWIFI_ON_FAIL = 6;
    private static final int WIFILIST_ON_TIMEOUT = 7;

    private Context context;
    private WifiManagerUtil wifiManagerUtil;
    private ISetupWifiAPListener setupListener;
    private IDiscoveryListener discoveryListener;
    /**
     * Filled only through setDiscoveredDevices and dropped again by stopDiscovery, so it is null
     * before the first fill and after a stop; getDiscoveryDevices checks for that.
     */
    private HashMap<String, PhoneAPDeviceModel> discoveredDevices;
    /**
     * Created by whichever of discoveryDevices, getWiFiList or switchAP runs first, then shared by
     * all three; five threads let the long-running dispatcher tasks and the one-shot request tasks
     * run side by side.
     */
    private ScheduledThreadPoolExecutor executor = null;
    private TaskDispatcher discoveryDispatcher = null;//设备发现task
    /**
     * Despite the shared wording, this holds the WifiListTask running on discoveryDispatcher,
     * while discoveryFuture holds the PhoneApDiscoveryTask; stopDiscovery cancels both.
     */
    private Future discoveryTaskFuture = null;//设备发现task的future，用于cancel操作
    private Future discoveryFuture = null;//设备发现task的future，用于cancel操作
    /**
     * Guards discoveryDevices against a second start; only stopDiscovery clears it.
     */
    private boolean discovering = false;

    private IGetWiFiListListener wifiListListener;
    /**
     * wifiListTimer and switchTimer each hold at most one pending 6-second timeout; a new request
     * cancels the old timer before scheduling its own.
     */
    private Timer wifiListTimer;
    private Timer switchTimer;

    /**
     * Built from the first IP given to getWiFiList or switchAP and reused by later calls whatever
     * IP they pass, until stopDeviceUnicast drops it.
     */
    private TaskDispatcher unicastDispatcher;
    private Future unicastFuture = null;//单播用的
    private BroadcastReceiver wifiApReceiver;
    private ISwitchAPListenr switchListener;

    /**
     * Created with the object, so it exists before any request can post to it.
     */
    private ProvisionHandler handler = new ProvisionHandler();

    public static WifiManagerUtil getWifiManagerUtil(AlinkPhoneAPProvision provision) {
        return provision.wifiManagerUtil;
    }

    public static HashMap setDiscoveredDevices(AlinkPhoneAPProvision provision, HashMap devices) {
        provision.discoveredDevices = devices;
        return devices;
    }

    public static ProvisionHandler getHandler(AlinkPhoneAPProvision provision) {
        return provision.handler;
    }

    public static TaskDispatcher getDiscoveryDispatcher(AlinkPhoneAPProvision provision) {
        return provision.discoveryDispatcher;
    }

    public static TaskDispatcher getUnicastDispatcher(AlinkPhoneAPProvision provision) {
        return provision.unicastDispatcher;
    }

    public static HashMap getDiscoveredDevices(AlinkPhoneAPProvision provision) {
        return provision.discoveredDevices;
    }

    /**
     * Bound to the main looper, so every listener callback below runs on the UI thread whichever
     * pool thread posted the message.
     */
    public class ProvisionHandler extends Handler {
        public ProvisionHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages built by sendDelayedMessage always carry a Payload even when the value is
            // null, so SETUP_ON_ENABLE posted with null still passes this check.
            if (msg == null || msg.obj == null) {
                return;
            }
            if (msg.obj instanceof Payload) {
                Payload payload = (Payload) msg.obj;

                switch (msg.what) {
                    case SETUP_ON_ENABLE:
                        if (setupListener != null) {
                            setupListener.onEnable();
                        }
                        break;
                    case SETUP_ON_FAIL:
                        if (setupListener != null) {
                            setupListener.onFail();
                        }
                        break;
                    case DISCOVERY_ON_FOUND:
                        ALog.d(TAG, "handleMessage(),MSG_DISCOVERY callback");
                        if (discoveryListener != null && payload != null) {
                            discoveryListener.onFound((PhoneAPDeviceModel) payload.value);
                        }
                        break;

                    case WIFILIST_ON_SUCC:
                        // The listener is not cleared here, so a further WIFILIST_ON_SUCC message
                        // for the same request still reaches it; only the timeout timer is
                        // cancelled.
                        if (wifiListListener != null && payload != null) {
                            wifiListListener.onResult((List<WiFiModel>) payload.value);
                        }
                        if (wifiListTimer != null) {
                            wifiListTimer.cancel();
                            wifiListTimer = null;
                        }

                        break;
                    case WIFILIST_ON_TIMEOUT:
                        // Clearing the listener means a list result that arrives after the timeout
                        // reaches no one.
                        if (wifiListListener != null) {
                            wifiListListener.onTimeOut();
                            wifiListListener = null;
                            wifiListTimer = null;
                        }

                        break;

                    case SWITCHWIFI_ON_SUCC:
                        // Switch outcomes are one-shot: the listener is cleared after success or
                        // failure and the pending timeout cancelled, so a second outcome message
                        // finds no listener.
                        if (switchListener != null) {
                            switchListener.onSucc();
                            switchListener = null;
                        }
                        if (switchTimer != null) {
                            switchTimer.cancel();
                            switchTimer = null;
                        }

                        break;

                    case SWITCHWIFI_ON_FAIL:
                        if (switchListener != null && payload != null) {
                            // payload.value is expected to be the error text; a value of another
                            // type would fail this cast.
                            switchListener.onFail((String) payload.value);
                            switchListener = null;
                        }
                        if (switchTimer != null) {
                            switchTimer.cancel();
                            switchTimer = null;
                        }

                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Wraps value in a Payload and posts it 10 ms later; callers may pass null when the code
         * alone carries the meaning, as setupWifiAP does for SETUP_ON_ENABLE.
         */
        public void sendDelayedMessage(int msgCode, Object value) {
            Message msg = this.obtainMessage();
            msg.what = msgCode;
            msg.obj = new Payload(value);
            this.sendMessageDelayed(msg, 10);
        }

        public class Payload {
            public Object value;

            public Payload(Object value) {
                this.value = value;
            }
        }
    }

    public interface ISetupWifiAPListener {
        void onEnable();

        void onFail();

    }

    public void setupWifiAP(Context context, ISetupWifiAPListener listener) {
        ALog.d(TAG, "setupWifiAP()");
        // registerWifiApReceiver registers with the context stored here, so this assignment must
        // come before that call.
        this.context = context;
        this.setupListener = listener;
        if (wifiManagerUtil == null) {
            wifiManagerUtil = new WifiManagerUtil(context);
        }
        // If the hotspot is already on, success is reported through the handler and nothing else
        // is done, including the trace event.
        if (wifiManagerUtil.isWifiApEnabled()) {
            handler.sendDelayedMessage(SETUP_ON_ENABLE, null);
            return;
        }
        // The state receiver is registered before the hotspot is switched on, so a state-change
        // broadcast sent right after enabling is not missed; the hotspot gets a fixed SSID and
        // password with WifiManagerUtil.AP_CIPHER_TYPE.
        registerWifiApReceiver();
        WifiConfiguration wifiConfig = wifiManagerUtil.createWifiConfiguration("aha", "12345678", WifiManagerUtil.AP_CIPHER_TYPE);
        wifiManagerUtil.setWifiApEnabled(wifiConfig, true);

        DCTraceHelper.getInstance().sendEvent("ALP_phoneApSetupWifiAP",null);
    }

    /**
     * Reports false instead of failing when neither setupWifiAP nor recoverWiFiConnect has built
     * the helper yet.
     */
    public boolean isWifiApEnabled(){
        if(wifiManagerUtil == null){
            return false;
        }
        return wifiManagerUtil.isWifiApEnabled();
    }

    public void recoverWiFiConnect(Context context){
        ALog.d(TAG, "recoverWiFiConnect()");
        if (wifiManagerUtil == null) {
            wifiManagerUtil = new WifiManagerUtil(context);
        }
        // When the hotspot is already off the method returns here, before the trace event.
        if(!isWifiApEnabled()){
            return;
        }
        wifiManagerUtil.closeWiFiAP();

        DCTraceHelper.getInstance().sendEvent("ALP_phoneApRecoverWiFi",null);
    }

    private void registerWifiApReceiver() {
        // Registers at most once per instance; repeated setupWifiAP calls reuse the same receiver
        // for hotspot state changes.
        if (wifiApReceiver == null) {
            wifiApReceiver = new WifiApStateReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            context.registerReceiver(wifiApReceiver, intentFilter);
        }
    }


    public interface IDiscoveryListener {
        void onFound(PhoneAPDeviceModel device);
    }

    public void discoveryDevices(IDiscoveryListener discoveryListener) {
        // A second call while discovery runs is ignored, along with its listener.
        if (discovering) {
            return;
        }
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(5);
        }
        discovering = true;
        this.discoveryListener = discoveryListener;
        // Each start gets a fresh dispatcher; the discovery task receives this object and the
        // WifiListTask drives the new dispatcher.
        discoveryDispatcher = new TaskDispatcher();
        discoveryFuture = executor.submit(new PhoneApDiscoveryTask(this));
        discoveryTaskFuture = executor.submit(new WifiListTask(discoveryDispatcher));
        DCTraceHelper.getInstance().sendEvent("ALP_phoneApDiscoveryStart", null);
    }


    public ArrayList<PhoneAPDeviceModel> getDiscoveryDevices() {
        // Returns null, not an empty list, when nothing has been found; otherwise a new list of
        // the current values, so later map changes do not alter it.
        if(discoveredDevices == null || discoveredDevices.size() == 0){
            return null;
        }
        return new ArrayList<PhoneAPDeviceModel>(discoveredDevices.values());
    }

    public void stopDiscovery() {
        if (discovering) {
            // cancel(true) interrupts the running tasks; the dispatcher is then stopped and the
            // device map dropped, so a later discoveryDevices starts empty. The trace event below
            // is sent even when discovery was not running.
            discoveryFuture.cancel(true);
            discoveryTaskFuture.cancel(true);
            discoveryFuture = null;
            discoveryTaskFuture = null;
            discovering = false;
            if (discoveredDevices != null)
                discoveredDevices.clear();
            discoveredDevices = null;
            if (discoveryDispatcher != null)
                discoveryDispatcher.stop();
            discoveryDispatcher = null;
        }
        DCTraceHelper.getInstance().sendEvent("ALP_phoneApDiscoveryStop",null);
    }

    public interface IGetWiFiListListener {
        void onResult(List<WiFiModel> deviceList);

        void onTimeOut();
    }

    public interface ISwitchAPListenr {
        void onSucc();

        void onFail(String err);
    }

    //获取附近Wifi列表
    public void getWiFiList(String ip,IGetWiFiListListener listener) {
        this.wifiListListener = listener;
        // A pending timeout from an earlier call must not report to this listener.
        if (wifiListTimer != null) {
            wifiListTimer.cancel();
        }
        // Example: a call at t=0 followed by another at t=4 s cancels the first timer, so only the
        // second call's timeout can fire, at t=10 s.
        wifiListTimer = new Timer();
        WifiListTimeoutTask wifiListTimeoutTask = new WifiListTimeoutTask(this);
        wifiListTimer.schedule(wifiListTimeoutTask, 6000L);

        // The IP matters only when no unicast dispatcher exists yet; an existing one keeps its
        // original address.
        if(unicastDispatcher == null){
            unicastDispatcher = new TaskDispatcher(ip);
        }
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(5);
        }
        // A request task is queued on every call, but the WifiListTask driving unicastDispatcher
        // is submitted only once, until stopDeviceUnicast clears unicastFuture.
        executor.submit(new WifiListRequestTask(this));
        if(unicastFuture == null){
            unicastFuture = executor.submit(new WifiListTask(unicastDispatcher));
        }
        DCTraceHelper.getInstance().sendEvent("ALP_phoneApWifiListStart", null);
    }



    //切换AP
    public void switchAP(String ip, String ssid, String passwd,String auth, ISwitchAPListenr callback) {
        this.switchListener = callback;
        // A pending timeout from an earlier switch must not report to this listener.
        if (switchTimer != null) {
            switchTimer.cancel();
        }
        switchTimer = new Timer();
        SwitchTimeoutTask switchTimeoutTask = new SwitchTimeoutTask(this);
        switchTimer.schedule(switchTimeoutTask, 6000L);
        // With an empty IP and no dispatcher, unicastDispatcher stays null and the WifiListTask
        // below builds its own default TaskDispatcher in its constructor.
        if(unicastDispatcher == null && !TextUtils.isEmpty(ip)){
            unicastDispatcher = new TaskDispatcher(ip);
        }
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(5);
        }
        executor.submit(new SwitchApTask(this, ssid, passwd, auth));
        //如果unicastFuture 为空， 表示这条wifi list task 还未启动，需要启动
        if(unicastFuture == null){
            unicastFuture = executor.submit(new WifiListTask(unicastDispatcher));
        }

        // Only ssid and auth go into the trace event; the password is left out.
        Map<String, String> map = new HashMap<>();
        map.put("ssid",ssid);
        map.put("auth",auth);

        DCTraceHelper.getInstance().sendEvent("ALP_phoneApSwitchWifiStart", map);
    }

    public void stopDeviceUnicast() {

        // Cancels the shared unicast WifiListTask and stops its dispatcher; the next getWiFiList
        // or switchAP then creates both again from its own IP.
        if (unicastFuture != null) {
            unicastFuture.cancel(true);
            unicastFuture = null;
        }
        if (unicastDispatcher != null) {
            unicastDispatcher.stop();
        }
        unicastDispatcher = null;
        DCTraceHelper.getInstance().sendEvent("ALP_phoneApstopDeviceUnicast", null);
    }

    /**
     * wifilist task
     */
    public class WifiListTask implements Runnable {

        /**
         * index and wifiList are not used by run; other code reads and writes them through the
         * static accessors below.
         */
        private int index = 0;
        private List<WiFiModel> wifiList = null;
        private TaskDispatcher dispatcher;

        public static int getIndex(WifiListTask task) {
            return task.index;
        }

        public static int setIndex(WifiListTask task, int index) {
            task.index = index;
            return index;
        }

        public static List setWifiList(WifiListTask task, List wifiList) {
            task.wifiList = wifiList;
            return wifiList;
        }

        public static TaskDispatcher getDispatcher(WifiListTask task) {
            return task.dispatcher;
        }

        public static List getWifiList(WifiListTask task) {
            return task.wifiList;
        }

        public WifiListTask(TaskDispatcher dispatcher) {
            this.dispatcher = dispatcher;
            // A null dispatcher is replaced with a default TaskDispatcher, so run always has one
            // to start.
            if (this.dispatcher == null) {
                this.dispatcher = new TaskDispatcher();
            }
        }

        @Override
        public void run() {
            if (dispatcher != null) {
                // Starts the dispatcher with a callback task built around this WifiListTask;
                // cancelling the Future with true interrupts the thread while this runs.
                dispatcher.start(new WifiListCallbackTask(this));
            }
        }


    }
}
