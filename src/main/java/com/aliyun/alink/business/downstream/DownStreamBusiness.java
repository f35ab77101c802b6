/*
 * Process-wide singleton that registers three kinds of listener with EventDispatcher: downstream
 * commands, tunnel disconnects and session state. Each caller listener is wrapped in an adapter
 * that receives this instance, and the caller-to-adapter pair is kept so that unregistering
 * removes exactly the adapter that was registered. The maps are created lazily and accessed under
 * synchronized(this). The class also keeps a static Context set by init and a blocked flag exposed
 * through isBlocked.
 */
package com.aliyun.alink.business.downstream;

import android.content.Context;

import com.aliyun.alink.linksdk.DisconnectListenerAdapter;
import com.aliyun.alink.linksdk.DownstreamCommandListenerAdapter;
import com.aliyun.alink.linksdk.IDisconnectCommandListener;
import com.aliyun.alink.linksdk.ISessionStateListener;
import com.aliyun.alink.linksdk.SessionStateListenerAdapter;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.IConnectionStateListener;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.INetSessionStateListener;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.IOnPushListener;

import java.util.HashMap;

public class DownStreamBusiness {
    private static final String TAG = "DownStreamBusiness";

    /**
     * Plain field with no synchronization, written by block and read through isBlocked.
     */
    private boolean blocked = false;
    /**
     * Static, so the last init call wins for every user of getContext.
     */
    private static Context context;

    /**
     * Maps each caller listener to the adapter registered with EventDispatcher; these maps stay
     * null until the first registration of their kind.
     */
    private HashMap<IDownstreamCommandListener, IOnPushListener> commandDownListeners = null;

    private HashMap<IDisconnectCommandListener, IConnectionStateListener> commandDisconnectListeners = null;

    private HashMap<ISessionStateListener, INetSessionStateListener> sessionListeners = null; 

    /**
     * The holder class defers construction until the first call; JVM class initialization makes
     * that single creation thread-safe.
     */
    public static DownStreamBusiness getInstance() {
        return InstanceHolder.INSTANCE;
    }

    static class InstanceHolder {
        private static final DownStreamBusiness INSTANCE = new DownStreamBusiness();
    }

    public void init(Context ctx) {
        context = ctx;
    }

    public void block(boolean block) {
        blocked = block;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * 注册下行接口监听接口
     */
    public void registerDownstreamCommandListener(IDownstreamCommandListener ls, boolean uiSafety) {
        // A null listener is ignored before taking the lock. Registering the same listener again
        // keeps the first adapter, and the new uiSafety value is ignored.
        if (null == ls) {
            return;
        }
        synchronized (this) {
            if (null == commandDownListeners) {
                commandDownListeners = new HashMap<>();
            }
            if (!commandDownListeners.containsKey(ls)) {
                DownstreamCommandListenerAdapter adapter = new DownstreamCommandListenerAdapter(this, ls);
                commandDownListeners.put(ls, adapter);
                EventDispatcher.getInstance().registerOnPushListener(adapter, uiSafety);
            }
        }
    }

    /**
     * 取消注册下行接口监听接口
     */
    public void unregisterDownstreamCommandListener(IDownstreamCommandListener ls) {
        // Unknown listeners, or calls made before any registration, do nothing. The dispatcher is
        // given the stored adapter, not the caller's listener.
        synchronized (this) {
            if (null == ls || null == commandDownListeners) {
                return;
            } else {
                if (commandDownListeners.containsKey(ls)) {
                    EventDispatcher.getInstance().unregisterOnPushListener(commandDownListeners.get(ls));
                    commandDownListeners.remove(ls);
                }
            }
        }
    }

    /**
     * 注册通道连接状态监听接口
     */
    public void registerDisconnectCommandListener(IDisconnectCommandListener ls, boolean uiSafety) {
        // Same pattern as command listeners, but registered with the dispatcher as a tunnel-state
        // listener.
        if (null == ls) {
            return;
        }
        synchronized (this) {
            if (null == commandDisconnectListeners) {
                commandDisconnectListeners = new HashMap<>();
            }
            if (!commandDisconnectListeners.containsKey(ls)) {
                DisconnectListenerAdapter adapter = new DisconnectListenerAdapter(this, ls);
                commandDisconnectListeners.put(ls, adapter);
                EventDispatcher.getInstance().registerOnTunnelStateListener(adapter, uiSafety);
            }
        }
    }

    /**
     * 取消注册通道连接状态监听接口
     */
    public void unregisterDisconnectCommandListener(IDisconnectCommandListener ls) {
        // Mirrors registerDisconnectCommandListener by removing the stored adapter.
        synchronized (this) {
            if (null == ls || null == commandDisconnectListeners) {
                return;
            } else {
                if (commandDisconnectListeners.containsKey(ls)) {
                    EventDispatcher.getInstance().unregisterOnTunnelStateListener(commandDisconnectListeners.get(ls));
                    commandDisconnectListeners.remove(ls);
                }
            }
        }
    }

    /**
     * 注册Session连接状态监听接口
     */
    public void registerSessionStateListener(ISessionStateListener listener, boolean uiSafety) {
        // Same pattern again, registered with the dispatcher as a net-session-state listener.
        if (null == listener) {
            return;
        }
        synchronized (this) {
            if (null == sessionListeners) {
                sessionListeners = new HashMap<>();
            }
            if (!sessionListeners.containsKey(listener)) {
                SessionStateListenerAdapter adapter = new SessionStateListenerAdapter(this, listener);
                sessionListeners.put(listener, adapter);
                EventDispatcher.getInstance().registerNetSessionStateListener(adapter, uiSafety);
            }
        }
    }

    /**
     * 取消注册Session连接状态监听接口
     */
    public void unregisterSessionStateListener(ISessionStateListener listener) {
        // Removes the session adapter stored for this listener, if there is one.
        synchronized (this) {
            if (null == listener || null == sessionListeners) {
                return;
            } else {
                if (sessionListeners.containsKey(listener)) {
                    EventDispatcher.getInstance().unregisterNetSessionStateListener(sessionListeners.get(listener));
                    sessionListeners.remove(listener);
                }
            }
        }
    }

    /**
     * Returns null until init has been called.
     */
    static Context getContext() { return context; }

}
