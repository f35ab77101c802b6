/*
 * Exposes the offline package cache to callers through a lazily created proxy over the shared
 * BundleProvider. Each lookup on the proxy first checks BundleManagerConfig.enable, then asks the
 * provider, reports an "offlinePackage_hit" event with the result code, environment, requested
 * name and any error message, and returns the provider's value. Asynchronous calls wrap the
 * caller's listener and the provider's ticket in small adapter classes, so the provider's callback
 * and ticket types never reach the caller. The instance methods forward update, status, snapshot
 * and teardown calls straight to the provider.
 */
package com.aliyun.alink.business.acache;

import android.content.Context;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.acache.ocache.BundleProvider;
import com.aliyun.alink.business.acache.ocache.bean.BundleEntry;
import com.aliyun.alink.business.acache.ocache.bean.Result;
import com.aliyun.alink.business.ut.UTBusiness;
import com.aliyun.alink.utils.ALog;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public class BundleManager {
    public static final String TAG = "BundleManager";
    /**
     * Created once by instance() and kept for the life of the process; no method here resets it.
     */
    private static CacheProxy proxy;

    /**
     * Only the first call's context is used to build the proxy; later calls return the same proxy
     * and ignore their argument.
     */
    public static IBundleManager instance(Context context) {
        if (null == proxy) {
            proxy = new CacheProxy(BundleProvider.instance(context));
        }
        return proxy;
    }

    public void notifyUpdate(String config) {
        BundleProvider.instance(null).notifyUpdate(config);
    }

    public String getUpdateStatus() {
        return BundleProvider.instance(null).getUpdateStatus();
    }

    public List<BundleEntry> snapshot() {
        return BundleProvider.instance(null).snapshot();
    }

    public SparseArray<String> getDescription() {
        return BundleProvider.instance(null).getDescription();
    }

    public void destroy() {
        BundleProvider.instance(null).destroy();
    }

    /**
     * Adapts BundleProvider to IBundleManager; every query short-circuits while the cache is
     * disabled, so neither the provider nor event reporting runs then.
     */
    private static class CacheProxy implements IBundleManager {
        BundleProvider mProvider;

        CacheProxy(BundleProvider provider) {
            mProvider = provider;
        }

        @Override
        public InputStream get(String name) {
            // Disabled: return null at once, the same value a miss yields, and send no event.
            if (!BundleManagerConfig.enable) {
                return null;
            }
            Result<InputStream> result = mProvider.get(name);
            // Properties rejects null values, so errMsg is added only when present, while code and
            // env are put unconditionally.
            Properties properties = new Properties();
            properties.setProperty("result", result.code);
            properties.setProperty("env", BundleManagerConfig.h5Env);
            properties.setProperty("url", name);
            if (result.message != null) {
                properties.setProperty("errMsg", result.message);
            }
            UTBusiness.sendUTEvent("offlinePackage_hit", null, null, JSON.toJSONString(properties));
            // A hit means a non-null stream; the event records the provider's code either way.
            ALog.d(TAG, "BundleManager get hit:" + (result.result != null) + "@" + name);
            return result.result;
        }

        @Override
        public InputStream get(String name, String version) {
            if (!BundleManagerConfig.enable) {
                return null;
            }
            Result<InputStream> result = mProvider.get(name, version);
            Properties properties = new Properties();
            properties.setProperty("result", result.code);
            properties.setProperty("env", BundleManagerConfig.h5Env);
            // The versioned form reports url as name/version, e.g. name "a" and version "1.0" give
            // "a/1.0", while the log line writes "a:1.0".
            properties.setProperty("url", name + "/" + version);
            if (result.message != null) {
                properties.setProperty("errMsg", result.message);
            }
            UTBusiness.sendUTEvent("offlinePackage_hit", null, null, JSON.toJSONString(properties));
            ALog.d(TAG, "BundleManager get hit:" + (result.result != null) + "@" + name + ":" + version);
            return result.result;
        }

        @Override
        public IBundleManagerTicket getAsync(String name, String version, IResultListener listener) {
            // Disabled: the listener is called synchronously with null before a do-nothing ticket
            // is returned.
            if (!BundleManagerConfig.enable) {
                listener.onResult(null);
                return new BundleManagerTicketFake();
            }
            // The caller's listener is wrapped so the provider's Result is unpacked to a plain
            // string and reported; the provider's ticket is wrapped for cancel and status calls.
            return new BundleManagerTicketProxy(mProvider.getAsync(name, version, new
                    BundleListenerProxy(listener)));
        }

        @Override
        public String getFilePath(String name) {
            if (!BundleManagerConfig.enable) {
                return null;
            }
            // Same flow as get, except the provider answers with a path string instead of a
            // stream.
            Result<String> pathResult = mProvider.getFilePath(name);
            Properties properties = new Properties();
            properties.setProperty("result", pathResult.code);
            properties.setProperty("env", BundleManagerConfig.h5Env);
            properties.setProperty("url", name);
            if (pathResult.message != null) {
                properties.setProperty("errMsg", pathResult.message);
            }
            UTBusiness.sendUTEvent("offlinePackage_hit", null, null, JSON.toJSONString(properties));
            ALog.d(TAG, "BundleManager getFilePath hit:" + (pathResult.result != null) + "@" + name);
            return pathResult.result;
        }

        @Override
        public String getFilePath(String name, String version) {
            if (!BundleManagerConfig.enable) {
                return null;
            }
            Result<String> pathResult = mProvider.getFilePath(name, version);
            Properties properties = new Properties();
            properties.setProperty("result", pathResult.code);
            properties.setProperty("env", BundleManagerConfig.h5Env);
            properties.setProperty("url", name + "/" + version);
            if (pathResult.message != null) {
                properties.setProperty("errMsg", pathResult.message);
            }
            UTBusiness.sendUTEvent("offlinePackage_hit", null, null, JSON.toJSONString(properties));
            ALog.d(TAG, "BundleManager getFilePath hit:" + (pathResult.result != null) + "@" + name + ":" + version);
            return pathResult.result;
        }

        @Override
        public String getSDKInfo(String name, String version, IResultListener listener) {
            if (!BundleManagerConfig.enable) {
                return null;
            }
            // No event is sent here; the wrapping listener sends one when the provider answers.
            return mProvider.getSDKInfo(name, version, new BundleListenerProxy(listener));
        }

        @Override
        public String getBundleInfo(String name, IResultListener listener) {
            if (!BundleManagerConfig.enable) {
                return null;
            }
            return mProvider.getPluginDetail(name, new BundleListenerProxy(listener));
        }

        @Override
        public IBundleManagerTicket getStreamAsync(String name, String version, IBundleStreamListener listener) {
            if (!BundleManagerConfig.enable) {
                listener.onFailed();
                return new BundleManagerTicketFake();
            }
            return new BundleManagerTicketProxy(mProvider.getStreamAsync(name, version, new
                    BundleStreamListenerProxy(listener)));
        }
    }


    /**
     * Bridges the provider's Result<String> callback to the caller's listener, handing over only
     * the payload, then logs and reports the outcome.
     */
    private static class BundleListenerProxy implements BundleProvider.IResultListener {
        IResultListener listener;

        BundleListenerProxy(IResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(Result<String> result) {
            if (null == result.result) {
                listener.onResult(null);
            } else {
                listener.onResult(result.result);
            }
            ALog.i(TAG, "BundleManager result code = " + result.code);
            ALog.i(TAG, "BundleManager result msg = " + result.message);
            Properties properties = new Properties();
            properties.setProperty("result", result.code);
            properties.setProperty("env", BundleManagerConfig.h5Env);
            // Here url is whatever the provider filled in, unlike the synchronous calls that
            // report the requested name.
            if (result.url != null) {
                properties.setProperty("url", result.url);
            }
            if (result.message != null) {
                properties.setProperty("errMsg", result.message);
            }
            UTBusiness.sendUTEvent("offlinePackage_hit", null, null, JSON.toJSONString(properties));
        }
    }

    private static class BundleStreamListenerProxy implements BundleProvider.IStreamResultListener {
        IBundleStreamListener listener;

        BundleStreamListenerProxy(IBundleStreamListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(Result<InputStream> result) {
            // A null stream counts as failure; otherwise the caller receives the stream itself.
            if (null == result.result) {
                listener.onFailed();
            } else {
                listener.onSuccess(result.result);
            }
            Properties properties = new Properties();
            properties.setProperty("result", result.code);
            properties.setProperty("env", BundleManagerConfig.h5Env);
            if (result.url != null) {
                properties.setProperty("url", result.url);
            }
            if (result.message != null) {
                properties.setProperty("errMsg", result.message);
            }
            UTBusiness.sendUTEvent("offlinePackage_hit", null, null, JSON.toJSONString(properties));
        }
    }

    private static class BundleStatusListenerProxy implements BundleProvider.ICacheStatusListener {
        IBundleManagerStatusListener listener;

        BundleStatusListenerProxy(IBundleManagerStatusListener listener) {
            this.listener = listener;
        }

        @Override
        public void onStatusChanged(int oldStatus, int newStatus) {
            listener.onStatusChanged(oldStatus, newStatus);
        }
    }

    /**
     * Hides the provider's ticket; a null ticket turns both calls into no-ops, and both return
     * this for chaining.
     */
    private static class BundleManagerTicketProxy implements IBundleManagerTicket {
        BundleProvider.ICacheTicket ticket;

        BundleManagerTicketProxy(BundleProvider.ICacheTicket ticket) {
            this.ticket = ticket;
        }

        @Override
        public IBundleManagerTicket cancel() {
            if (null != ticket) {
                ticket.cancel();
            }
            return this;
        }

        @Override
        public IBundleManagerTicket setOnStatusListener(IBundleManagerStatusListener listener) {
            if (null != ticket) {
                // The status listener is wrapped so the old and new status ints pass through
                // unchanged.
                ticket.setOnStatusListener(new BundleStatusListenerProxy(listener));
            }
            return this;
        }
    }

    /**
     * Handed out while the cache is disabled; there is nothing to cancel or observe, and both
     * methods return null rather than the ticket.
     */
    private static class BundleManagerTicketFake implements IBundleManagerTicket {
        @Override
        public IBundleManagerTicket cancel() {
            return null;
        }

        @Override
        public IBundleManagerTicket setOnStatusListener(IBundleManagerStatusListener listener) {
            return null;
        }
    }
}
