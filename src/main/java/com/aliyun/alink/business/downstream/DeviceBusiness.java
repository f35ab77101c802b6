/*
 * Filters downstream push commands by watched device uuids and forwards device-list changes,
 * delivering both through a Handler on the looper supplied by DeviceBusinessManager. Feature bits
 * set by startWatching gate both proxies, and the instance is registered with the manager while
 * any bit is on. When a proxy is invoked it checks its feature bit and filters, then queues a
 * message. handleMessage then calls the listener on the handler thread, or posts it to the UI
 * thread when needUISafety was requested. After destroy, nothing more is delivered.
 */
package com.aliyun.alink.business.downstream;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.aliyun.alink.linksdk.DeviceBusinessManager;
import com.aliyun.alink.linksdk.DeviceListChangedRunnable;
import com.aliyun.alink.linksdk.DownstreamCommand;
import com.aliyun.alink.linksdk.DownstreamDispatchRunnable;
import com.aliyun.alink.linksdk.DownstreamReceiver;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.IOnPushListener;

import java.util.HashMap;
import java.util.List;

public class DeviceBusiness{
    private static final String TAG = "DeviceBusiness";

    /**
     * Bit flags that can be combined with OR in startWatching and stopWatching.
     */
    public static final int FEATURE_DOWNSTREAM_WATCHER = 1;

    public static final int FEATURE_DEVICE_LIST_WATCHER = 2;

    /**
     * MSG_BEGIN..MSG_END (256..511) is the range handleMessage reports as handled.
     */
    private static final int MSG_BEGIN = 256;

    private static final int MSG_DOWNSTREAM_COME = 257;

    private static final int MSG_DOWNSTREAM_DISPATCH = 258;

    private static final int MSG_DEVICE_LIST_CHANGED = 259;

    private static final int MSG_END = 511;


    /**
     * Keys are trimmed uuids; the values are always true and only the keys are consulted.
     */
    private HashMap<String, Boolean> watchedUUIDs = new HashMap<>();

    private DownstreamListenerProxy downstreamListenerProxy = null;

    private DeviceListListenerProxy deviceListListenerProxy = null;


    // 消息处理器回调
    private MessageHandlerCallback messageHandlerCallback = new MessageHandlerCallback();
    // 消息处理器
    private Handler messageHandler = new Handler(DeviceBusinessManager.getInstance().getLooper(), messageHandlerCallback);

    /**
     * Bitmask of the enabled FEATURE_ flags, read by both proxies at call time.
     */
    private int feature = 0x00000000;

    /**
     * Nulls the handler, so sendMessageDelayed then discards every message and no listener is
     * called. It does not unregister from the manager.
     */
    public void destroy() {
        if (null != messageHandler) {
            messageHandler = null;
            messageHandlerCallback = null;
        }
    }

    /**
     * Replaces the mask rather than adding to it, keeping only the two known bits. Example: flags
     * 3 enables both; flags 4 yields 0, which clears earlier features and registers nothing.
     */
    public void startWatching(int flags) {
        feature = 0;

        if ((flags & FEATURE_DOWNSTREAM_WATCHER) != 0) {
            feature |= FEATURE_DOWNSTREAM_WATCHER;
        }

        if ((flags & FEATURE_DEVICE_LIST_WATCHER) != 0) {
            feature |= FEATURE_DEVICE_LIST_WATCHER;
        }

        if (feature != 0) {
            DeviceBusinessManager.getInstance().registerBusiness(this);
        }
    }

    /**
     * Flags 0 unregisters without touching the mask. Otherwise the given bits are cleared, and the
     * instance unregisters only when none remain. Example: mask 3 with stopWatching(1) leaves 2
     * and stays registered.
     */
    public void stopWatching(int flags) {
        if (flags == 0) {
            DeviceBusinessManager.getInstance().unregisterBusiness(this);
            return;
        }

        if ((flags & FEATURE_DOWNSTREAM_WATCHER) != 0) {
            feature &= (~FEATURE_DOWNSTREAM_WATCHER);
        }

        if ((flags & FEATURE_DEVICE_LIST_WATCHER) != 0) {
            feature &= (~FEATURE_DEVICE_LIST_WATCHER);
        }

        if (feature == 0) {
            DeviceBusinessManager.getInstance().unregisterBusiness(this);
            return;
        }
    }

    /**
     * A null listener removes the proxy, so queued downstream messages are skipped in
     * handleMessage.
     */
    public void setDownstreamListener(IOnPushListener listener, boolean needUISafety) {
        if (listener == null) {
            downstreamListenerProxy = null;
        } else {
            downstreamListenerProxy = new DownstreamListenerProxy(needUISafety, listener);
        }
    }


    /**
     * Keys are stored trimmed, but isWatched does not trim, so lookups must pass the trimmed form.
     */
    public void watch(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        watchedUUIDs.put(uuid.trim(), true);
    }

    public void watch(List<String> uuids) {
        if (null != uuids && uuids.size() > 0) {
            for (String uuid : uuids) {
                watch(uuid);
            }
        }
    }

    public void unwatch(String uuid) {
        if (TextUtils.isEmpty(uuid) || watchedUUIDs.isEmpty()) {
            return;
        }
        watchedUUIDs.remove(uuid.trim());
    }

    public void unwatch(List<String> uuids) {
        if (null != uuids && uuids.size() > 0) {
            for (String uuid : uuids) {
                unwatch(uuid);
            }
        }
    }

    public void unwatchAll() {
        watchedUUIDs.clear();
    }

    /**
     * Returns true for a null or empty uuid as well as for a stored key. A command listing an
     * empty uuid therefore counts as matched.
     */
    public boolean isWatched(String uuid) {
        boolean ret = TextUtils.isEmpty(uuid);
        if (watchedUUIDs.containsKey(uuid)) {
            ret = true;
        }
        ALog.d(TAG, "isWatched(): ret: " + ret
                + " / uuid: " + uuid);
        return ret;
    }

    public DownstreamReceiver getDownstreamListenerProxy() {
        return downstreamListenerProxy;
    }

    /**
     * When clear is true the manager is given null in place of this instance.
     */
    public void updateDeviceList(List<DeviceData> deviceList, boolean clear) {
        DeviceBusinessManager.getInstance().updateDeviceList(deviceList, clear ? null : this);
    }

    public List<DeviceData> getDeviceList() {
        return DeviceBusinessManager.getInstance().getDeviceList(this);
    }

    public interface DeviceListListener {
        void onDeviceListChanged(List<DeviceData> deviceList);
    }

    public void setDeviceListListener(DeviceListListener listener, boolean needUISafety) {
        if (listener == null) {
            deviceListListenerProxy = null;
        } else {
            deviceListListenerProxy = new DeviceListListenerProxy(needUISafety, listener);
        }
    }

    public DeviceListListener getDeviceListListenerProxy() {
        return deviceListListenerProxy;
    }

    /**
     * Reached from handleMessage or from the UI-thread runnable; empty commands and a missing
     * listener are ignored.
     */
    public final void invokeDownstreamListener(String command) {
        if (TextUtils.isEmpty(command)) {
            return;
        }
        IOnPushListener listener = null;
        if (null != downstreamListenerProxy) {
            listener = downstreamListenerProxy.listener;
        }
        if (listener == null) {
            return;
        }
        listener.onCommand(command);
    }

    /**
     * Only MSG_DEVICE_LIST_CHANGED is acted on; success and appEvent are not read here.
     */
    public final void invokeDeviceListListener(int msg, boolean success, boolean appEvent, List<DeviceData> devList) {
        DeviceListListener listener = null;
        if (null != deviceListListenerProxy) {
            listener = deviceListListenerProxy.listener;
        }
        ALog.d(TAG, "invokeDeviceListListener(): (null == listener): " + (null == listener));
        if (listener == null) {
            return;
        }
        switch (msg) {
            case MSG_DEVICE_LIST_CHANGED:
                listener.onDeviceListChanged(devList);
                break;
        }
    }

    class DownstreamListenerProxy implements DownstreamReceiver {
        private boolean needUISafety = false;
        private IOnPushListener listener = null;

        public DownstreamListenerProxy(boolean uiSafety, IOnPushListener listener) {
            this.needUISafety = uiSafety;
            this.listener = listener;
        }

        @Override
        public void onDownstream(DownstreamCommand command) {
            if (null == command || null == listener) {
                return;
            }
            if (TextUtils.isEmpty(command.payload)) {
                return;
            }
            if ((feature & FEATURE_DOWNSTREAM_WATCHER) == 0) {
                return;
            }
            if (!listener.filter(command.method)) {
                return;
            }
            boolean matched = false;

            // 有uuid列表时只分发关注的设备；否则除设备状态批量变更外都分发
            if (null != command.uuids && !command.uuids.isEmpty()) {
                for (String uuid : command.uuids) {
                    if (isWatched(uuid)) {
                        matched = true;
                        break;
                    }
                }
            } else if (!"deviceStatusChangeArray".equalsIgnoreCase(command.method)) {
                matched = true;
            }
            if (!matched) {
                return;
            }

            Message message = obtainMessage(MSG_DOWNSTREAM_DISPATCH);
            message.obj = command.payload;
            sendMessageDelayed(message, 0);
        }
    }

    /**
     * 设备列表监听
     */
    class DeviceListListenerProxy implements DeviceListListener {
        private boolean needUISafety = false;
        private DeviceListListener listener = null;

        public DeviceListListenerProxy(boolean uiSafety, DeviceListListener listener) {
            this.needUISafety = uiSafety;
            this.listener = listener;
        }

        @Override
        public void onDeviceListChanged(List<DeviceData> devList) {
            if ((feature & FEATURE_DEVICE_LIST_WATCHER) == 0) {
                return;
            }
            {
                Message message = obtainMessage(MSG_DEVICE_LIST_CHANGED);
                message.what = MSG_DEVICE_LIST_CHANGED;
                message.obj = devList;
                sendMessageDelayed(message, 100);
            }
        }
    }


    public class MessageHandlerCallback implements Handler.Callback {

        private MessageHandlerCallback() {

        }

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_DOWNSTREAM_DISPATCH: {
                    String cmd = (String) msg.obj;
                    if (!TextUtils.isEmpty(cmd) && null != downstreamListenerProxy) {
                        if (downstreamListenerProxy.needUISafety) {
                            postDownstreamCommand(cmd);
                        } else {
                            invokeDownstreamListener(cmd);
                        }
                    }
                    break;
                }
                case MSG_DEVICE_LIST_CHANGED: {
                    ALog.d(TAG, "handleMessage(): MSG_DEVICE_LIST_CHANGED");
                    if (null != deviceListListenerProxy) {
                        ALog.d(TAG, "handleMessage(): MSG_DEVICE_LIST_CHANGED: needUISafety: "
                                + deviceListListenerProxy.needUISafety);
                        if (deviceListListenerProxy.needUISafety) {
                            postDeviceListChanged(MSG_DEVICE_LIST_CHANGED, false, false,(List<DeviceData>) msg.obj);
                        } else {
                            invokeDeviceListListener(MSG_DEVICE_LIST_CHANGED, false, false,(List<DeviceData>) msg.obj);
                        }
                    }
                    break;
                }
            }
            return ((msg.what >= MSG_BEGIN) && msg.what <= MSG_END);
        }

        /**
         * Hands the command to the UI thread through ThreadTools instead of calling the listener
         * on the handler thread.
         */
        private void postDownstreamCommand(String cmd) {
            ThreadTools.runOnUiThread(new DownstreamDispatchRunnable(this, cmd));
        }

        private void postDeviceListChanged(int msg, boolean success, boolean appEvent,  List<DeviceData> devList) {
            ThreadTools.runOnUiThread(new DeviceListChangedRunnable(this, msg, success, appEvent, devList));
        }
    }

    /**
     * After destroy a plain Message is built so callers can still fill it; sendMessageDelayed then
     * drops it.
     */
    private Message obtainMessage(int msg) {
        if (null != messageHandler) {
            return messageHandler.obtainMessage(msg);
        }
        Message message = new Message();
        message.what = msg;
        return message;
    }

    private void sendMessageDelayed(Message msg, long delay) {
        if (null == messageHandler) {
            return;
        }
        messageHandler.sendMessageDelayed(msg, delay);
    }
}
