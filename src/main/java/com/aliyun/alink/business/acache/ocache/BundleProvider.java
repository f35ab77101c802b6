/*
 * Keeps one process-wide provider that answers lookups for cached plugin and SDK bundle files,
 * serving them from a BundleCache whose folders live under a root directory and going to the
 * network when a lookup misses. The synchronous get and getFilePath calls strip the query string
 * and the URL scheme, then map what remains onto an entry's folder. The asynchronous calls wrap
 * the work in ticket objects that run on a small thread pool and report status changes and results
 * either on the worker thread or through a main-thread Handler. On a plugin miss, a remote config
 * request is sent and its response is merged through onNewConfig. The plugin zip is then
 * downloaded, unzipped into a version folder and registered through onNewCacheForSingle, and only
 * then does the listener receive the file path. instance(Context) must run before anything else,
 * because the no-argument instance() passes a null Context.
 */
package com.aliyun.alink.business.acache.ocache;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.acache.BundleManagerConfig;
import com.aliyun.alink.business.acache.ocache.bean.BundleConfigMerge;
import com.aliyun.alink.business.acache.ocache.bean.BundleConfigV2;
import com.aliyun.alink.business.acache.ocache.bean.BundleDetail;
import com.aliyun.alink.business.acache.ocache.bean.BundleEntry;
import com.aliyun.alink.business.acache.ocache.bean.Result;
import com.aliyun.alink.business.acache.ocache.bean.SDKDetail;
import com.aliyun.alink.business.acache.ocache.mtop.MtopAlinkAlinkappDsirGetRouterRequest;
import com.aliyun.alink.business.acache.ocache.utils.FileNameTool;
import com.aliyun.alink.business.acache.ocache.utils.FileTool;
import com.aliyun.alink.business.acache.ocache.utils.NetworkTool;
import com.aliyun.alink.business.acache.ocache.utils.UnzipTool;
import com.aliyun.alink.business.alink.ALinkConfigure;
import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopBusiness;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.utils.ALog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class BundleProvider {
    private static final String TAG = "BundleProvider";
    /**
     * Created once by instance(Context) and never reset afterwards, not even by destroy(), which
     * only empties the cache and the disk.
     */
    private static BundleProvider instance;

    /**
     * Static so that the nested static worker classes can run their network-availability checks
     * without holding a provider reference; it is set by the constructor from the first Context
     * passed to instance(Context).
     */
    static Context context;
    /**
     * Cache root folder; zip files and per-version folders are built under it through
     * FileNameTool, and destroy() wipes it and recreates it empty.
     */
    File root;
    BundleUpdater updater;
    BundleCache cache;
    /**
     * Two core threads, four maximum, 5 s keep-alive. Because the LinkedBlockingQueue is
     * unbounded, tasks are queued rather than rejected, and a ThreadPoolExecutor only adds threads
     * past the core size when the queue refuses a task. So at most two workers run at once and
     * later submissions wait their turn.
     */
    ThreadPoolExecutor executor;
    /**
     * Bound to the main looper; postUIThread uses it to move listener and status callbacks onto
     * the main thread.
     */
    Handler uiHandler;

    /**
     * SDK lookups that missed in getSDKInfo wait here until configUpdate() runs them; each one
     * runs once and is then removed, whether or not it found its SDK.
     */
    List<IOnConfigUpdateListener> mConfigUpdateListeners = new ArrayList<>();

    /**
     * Stores the Context statically, derives the root folder from it and builds the cache,
     * updater, pool and main-thread handler; it does not create the root folder on disk itself.
     */
    private BundleProvider(Context c) {
        context = c;
        root = new File(FileNameTool.createRootFolderName(c));
        cache = new BundleCache();
        updater = new BundleUpdater(c);
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        executor = new ThreadPoolExecutor(2, 4, 5, TimeUnit.SECONDS, queue);
        uiHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Package-private shortcut used by the workers and fetchers. It relies on instance(Context)
     * having already run, because on a first call it would build the provider with a null Context.
     */
    static BundleProvider instance() {
        return instance(null);
    }

    /**
     * Double-checked creation under the class lock; once the instance exists, the Context argument
     * of later calls is ignored.
     */
    public static BundleProvider instance(Context c) {
        if (instance == null) {
            synchronized (BundleProvider.class) {
                if (instance == null) {
                    instance = new BundleProvider(c);
                }
            }
        }
        return instance;
    }

    public void notifyUpdate(String type) {
        updater.notifyUpdate(type);
    }

    public String getUpdateStatus() {
        return updater.getStatus();
    }

    public List<BundleEntry> snapshot() {
        return cache.snapshot();
    }

    public void destroy() {
        // With config null, the next onNewConfig treats any non-empty config as new, so the md5
        // and verId comparisons cannot skip it.
        config = null;
        updater.onDestroy();
        cache.clear();

        try {
            // 清理磁盘数据
            File rootDir = BundleProvider.instance().root;
            new FileTool().delete(rootDir);
            // Only the root folder itself is recreated; the per-bundle folders appear again as
            // bundles are downloaded and unzipped.
            rootDir.mkdir();
        } catch (Exception e) {
            // Failures while deleting are printed and swallowed, so destroy() never throws from
            // the disk step.
            e.printStackTrace();
        }
    }


    /**
     * 获取当前url的缓存文件路径
     */
    public Result<String> getFilePath(String url) {
        // Empty input gives null rather than a failed Result, so callers must handle both null and
        // a "failed" code.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return new CacheFetcher().fetchCacheFilePath(this, url);
    }

    /**
     * 获取单个access的缓存文件路径
     */
    public Result<String> getFilePath(String access, String path) {
        if (TextUtils.isEmpty(access) || TextUtils.isEmpty(path)) {
            return null;
        }
        // Makes the path relative to the bundle folder, for example "/index.html" becomes
        // "index.html"; only one leading separator is removed, so "//a" becomes "/a".
        if (path.startsWith(File.separator)) {
            path = path.substring(1);
        }
        return new CacheFetcher().fetchCacheFilePath(this, access, path);
    }

    /**
     * Looks up by full URL; the caller owns any returned InputStream and must close it.
     */
    public Result<InputStream> get(String url) {
        if (TextUtils.isEmpty(url))
            return null;
        return new CacheFetcher().fetch(this, url);
    }

    public Result<InputStream> get(String access, String path) {
        if (TextUtils.isEmpty(access) || TextUtils.isEmpty(path))
            return null;
        if (path.startsWith(File.separator)) {
            path = path.substring(1);
        }
        return new CacheFetcher().fetch(this, access, path);
    }

    /**
     * On a cache hit the listener is called synchronously on the caller's thread and the same JSON
     * is also returned. On a miss it returns null and a PluginDetailWorker delivers the answer
     * later through the listener.
     */
    public String getPluginDetail(final String pluginId, final IResultListener listener) {
        if (TextUtils.isEmpty(pluginId) || null == listener) {
            return null;
        }
        Result<String> result = new Result<>();
        BundleDetail bundleDetail = new BundleDetail();
        // When no entry exists, bundleDetail.id stays null and the check below routes the call to
        // the worker.
        BundleEntry entry = BundleProvider.instance().cache.getEntryByKey(pluginId);
        if (null != entry) {
            bundleDetail.runtime = entry.runtime;
            bundleDetail.id = entry.name;
            bundleDetail.ver = entry.version;
            bundleDetail.sdkVer = entry.sdkVer;
            bundleDetail.confId = entry.confId;
        }
        // An empty id covers both a missing entry and an entry whose name is empty; both go to the
        // background worker.
        if (!TextUtils.isEmpty(bundleDetail.id)) {
            result.code = "success";
            result.result = JSON.toJSONString(bundleDetail);
            ALog.i(TAG, "BundleManager plugin detail hit & pluginId=" + pluginId);
            listener.onResult(result);
            return result.result;
        } else {
            PluginDetailWorker worker = new PluginDetailWorker(pluginId, listener);
            executor.submit(worker);
        }

        return null;
    }

    /**
     * A hit calls the listener at once and also returns the JSON. A miss returns null and leaves a
     * one-shot listener that re-runs the lookup when configUpdate() fires. If that second lookup
     * also misses, the caller gets no callback.
     */
    public String getSDKInfo(String runtime, String version, final IResultListener listener) {
        Result<String> result = new Result<>();
        SDKDetail sdkDetail = new SDKDetail();
        BundleEntry entry = BundleProvider.instance().cache.getSDKDetail(runtime, version);
        if (null != entry) {
            sdkDetail.id = entry.name;
            sdkDetail.runtime = entry.runtime;
            sdkDetail.url = entry.url;
            sdkDetail.version = entry.version;
            result.code = "success";
            result.result = JSON.toJSONString(sdkDetail);
            listener.onResult(result);
            ALog.i(TAG, "BundleManager sdk info hit & runtime=" + runtime + " & version=" + version);
            ALog.i(TAG, "BundleManager sdk info hit & result=" + result.result);
            // Serializes the same SDKDetail again, so the returned string equals result.result.
            return JSON.toJSONString(sdkDetail);
        } else {
            // 未命中，加入监听，待配置文件更新后再查询
            final String rt = runtime;
            final String ver = version;
            mConfigUpdateListeners.add(new IOnConfigUpdateListener() {
                @Override
                public void update() {
                    Result<String> result = new Result<>();
                    SDKDetail sdkDetail = new SDKDetail();
                    // Runs on the thread that calls configUpdate(), which happens after a newer
                    // config has reached the cache.
                    BundleEntry entry = BundleProvider.instance().cache.getSDKDetail(rt, ver);
                    if (null != entry) {
                        sdkDetail.id = entry.name;
                        sdkDetail.runtime = entry.runtime;
                        sdkDetail.url = entry.url;
                        sdkDetail.version = entry.version;
                        result.code = "success";
                        result.result = JSON.toJSONString(sdkDetail);
                        ALog.i(TAG, "BundleManager sdk info hit & result=" + result.result);
                        listener.onResult(result);
                    }
                }
            });
        }


        return null;
    }

    /**
     * 当配置文件更新后，执行等待配置更新的监听
     */
    public void configUpdate() {
        // Runs every pending SDK lookup on the calling thread and empties the list as it goes.
        if (null != mConfigUpdateListeners && mConfigUpdateListeners.size() > 0) {
            Iterator<IOnConfigUpdateListener> iterator = mConfigUpdateListeners.iterator();
            while (iterator.hasNext()) {
                IOnConfigUpdateListener listener = iterator.next();
                listener.update();
                // Removing through the iterator keeps the traversal valid, whereas list.remove
                // inside the loop would raise ConcurrentModificationException.
                iterator.remove();
            }
        }

    }

    /**
     * pluginId serves as the access key and url as the path for the cache lookup in PluginWorker.
     * Empty input gives null instead of a ticket.
     */
    public ICacheTicket getAsync(String pluginId, String url, IResultListener listener) {
        if (TextUtils.isEmpty(pluginId) || TextUtils.isEmpty(url))
            return null;
        PluginWorker worker = new PluginWorker(pluginId, url, listener);
        executor.submit(worker);
        return worker;
    }

    /**
     * Strips one leading separator the same way as get(access, path), then streams the file from
     * the cache or from the network in a PluginStreamWorker.
     */
    public ICacheTicket getStreamAsync(String access, String path, IStreamResultListener listener) {
        if (TextUtils.isEmpty(access) || TextUtils.isEmpty(path))
            return null;
        if (path.startsWith(File.separator)) {
            path = path.substring(1);
        }
        PluginStreamWorker worker = new PluginStreamWorker(access, path, listener);
        executor.submit(worker);
        return worker;
    }

    /**
     * Synchronized so that concurrent config arrivals apply one at a time against the same
     * previous config. It returns the entries the cache reports as updated, an empty list when
     * neither part qualifies, or null for a null or empty input.
     */
    synchronized List<BundleEntry> onNewConfig(BundleConfigMerge config) {
        if (config == null) {
            return null;
        }
        if (config.v1 == null && config.v2 == null) {
            return null;
        }
        List<BundleEntry> updated = new ArrayList<>();

        if (null != config.v1) {
            // The v1 part is applied when its package list is non-empty and one of these holds:
            // there is no previous v1, its md5 differs from the previous one, or the previous one
            // is already ready. Example: if md5 "a" arrives twice before onNewCache has run, the
            // second copy is skipped; after ready is set, the same md5 is applied again.
            if (config.v1.packages != null && config.v1.packages.items != null &&
                    config.v1.packages.items.size() > 0 &&
                    (this.config == null || this.config.v1 == null || !TextUtils.equals(config.v1.packages.md5, this.config.v1.packages.md5) ||
                            this.config.v1.ready)
            ) {
                updated.addAll(cache.onNewConfigV1(config.v1));
            }
        }
        if (null != config.v2) {
            // The v2 part is applied when it carries plugins or SDKs and one of these holds: there
            // is no previous appConf to compare, its verId differs from the previous one, or the
            // previous v2 is ready. The ternary below chooses between the plugin path and the
            // SDK-only path.
            if (config.v2 != null && ((config.v2.appConf != null && config.v2.appConf.plugins != null &&
                    config.v2.appConf.plugins.size() > 0) || (config.v2.SDKs != null && config.v2.SDKs.size() > 0)) &&
                    (this.config == null || this.config.v2 == null || config.v2.appConf == null || this.config.v2.appConf == null ||
                            !TextUtils.equals(config.v2.appConf.verId, this.config.v2.appConf.verId) || this.config.v2.ready)
            ) {
                // A config without plugins carries only SDKs, so only those are applied.
                updated.addAll(config.v2.appConf != null && config.v2.appConf.plugins != null ? cache.onNewConfigV2(config.v2) : cache.onSDKNewConfig(config.v2));
            }
        }

        // Stored even when nothing was applied, so this config's md5 and verId become the baseline
        // for the next comparison, and the ready flags checked next time are the ones on this new
        // object.
        this.config = config;

        return updated;
    }

    /**
     * Marks both parts of the current config ready before handing the folders to the cache.
     * Because of this, a later config with the same md5 or verId is still applied again by
     * onNewConfig. It does nothing while no config is stored.
     */
    void onNewCache(Map<BundleEntry, BundleEntry.OCacheFolderEntity> updated) {
        if (config == null) {
            return;
        }
        if (config.v1 == null && config.v2 == null) {
            return;
        }
        if (this.config.v1 != null) {
            this.config.v1.ready = true;
        }
        if (this.config.v2 != null) {
            this.config.v2.ready = true;
        }
        cache.onNewCache(updated);
    }

    /**
     * Applies only the SDK list of an incoming config. It does no md5 or verId comparison and does
     * not replace the stored config, so it leaves the onNewConfig baseline untouched.
     */
    void updateSDKCache(BundleConfigMerge config) {
        if (null != config.v2) {
            if (null != config.v2.SDKs && config.v2.SDKs.size() > 0) {
                cache.onSDKNewConfig(config.v2);
            }
        }
    }

    /**
     * Registers the folder of a single downloaded bundle without touching the ready flags of the
     * stored config; unzip() calls it after each plugin download.
     */
    void onNewCacheForSingle(Map<BundleEntry, BundleEntry.OCacheFolderEntity> updated) {
        cache.onNewCache(updated);
    }

    /**
     * Handler posts run on the main thread in the order they were posted.
     */
    void postUIThread(Runnable r) {
        uiHandler.post(r);
    }

    public SparseArray<String> getDescription() {
        return cache.buildDescription();
    }

    /**
     * Latest merged config that onNewConfig compares against; it is null before the first config
     * arrives and again after destroy().
     */
    BundleConfigMerge config;

    static final String SDK_DEFAULT_URL = "bone-mobile-sdk.android.js";

    static final String PLUGIN_CONFIG_FILE_NAME = "config.json";

    /**
     * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms. The product is computed in int, which fits because
     * it stays below 2^31 (about 2.147e9), and it is then widened to long.
     */
    static final long EXPIRED_LIMIT = 1000 * 60 * 60 * 24 * 7;// 7 day

    /**
     * PluginStreamFetcher compares the final connection URL with this value, ignoring case, and
     * reports a match as a 404 even when the status was 200.
     */
    static final String PAGE_404_URL = "https://gaic.alicdn.com/device/error/error/1.0.0/error.html";

    /**
     * Stateless; each public lookup creates a fresh instance, and the provider is passed in so the
     * fetcher can reach its cache.
     */
    private static class CacheFetcher {
        Result<String> fetchCacheFilePath(BundleProvider provider, String url) {
            // Drops the query string before the lookup, for example "index.html?v=2" becomes
            // "index.html", so versioned query parameters still hit the same cached file.
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            Result<String> result = new Result<>();
            BundleEntry bundleEntry = provider.cache.getEntryByUrl(url);
            if (bundleEntry != null) {
                String urlPrefix = bundleEntry.urlPrefix;
                // The scheme is stripped from both the URL and the entry prefix so that http and
                // https forms of the same address resolve alike.
                if (url.startsWith("http://")) {
                    url = url.substring("http://".length());
                } else if (url.startsWith("https://")) {
                    url = url.substring("https://".length());
                }
                if (urlPrefix.startsWith("http://")) {
                    urlPrefix = urlPrefix.substring("http://".length());
                } else if (urlPrefix.startsWith("https://")) {
                    urlPrefix = urlPrefix.substring("https://".length());
                }
                // replace removes every occurrence of the prefix, not only a leading one. Example:
                // prefix "host/app/1.0/" and URL "host/app/1.0/js/main.js" give the relative path
                // "js/main.js".
                String path = url.replace(urlPrefix, "");
                String filePath = bundleEntry.folderEntity.getFilePath(path);
                // An empty path from the folder means the module is known but this file is absent,
                // which is reported as "no file" rather than "no module".
                if (TextUtils.isEmpty(filePath)) {
                    result.code = "failed";
                    result.message = "no file";
                } else {
                    result.result = filePath;
                    result.code = "success";
                }
            } else {
                result.code = "failed";
                result.message = "no module";
            }
            return result;
        }

        /**
         * Looks up by access key plus path; unlike the URL variant it keeps any query string, and
         * it strips a scheme only in case the path is itself a full URL.
         */
        Result<String> fetchCacheFilePath(BundleProvider provider, String access, String path) {
            Result<String> result = new Result<>();
            BundleEntry bundleEntry = provider.cache.getEntry(access, path);
            if (bundleEntry != null) {
                String urlPrefix = bundleEntry.urlPrefix;
                if (path.startsWith("http://")) {
                    path = path.substring("http://".length());
                } else if (path.startsWith("https://")) {
                    path = path.substring("https://".length());
                }
                if (urlPrefix.startsWith("http://")) {
                    urlPrefix = urlPrefix.substring("http://".length());
                } else if (urlPrefix.startsWith("https://")) {
                    urlPrefix = urlPrefix.substring("https://".length());
                }
                String relativePath = path.replace(urlPrefix, "");
                String filePath = bundleEntry.folderEntity.getFilePath(relativePath);
                if (TextUtils.isEmpty(filePath)) {
                    result.code = "failed";
                    result.message = "no file";
                } else {
                    result.code = "success";
                    result.result = filePath;
                }
            } else {
                result.code = "failed";
                result.message = "no module";
            }
            return result;
        }

        /**
         * Same mapping as fetchCacheFilePath(provider, url), but it opens the file; the stream
         * returned in the Result belongs to the caller, who must close it.
         */
        Result<InputStream> fetch(BundleProvider provider, String url) {
            if (url.contains("?"))
                url = url.substring(0, url.indexOf("?"));
            Result<InputStream> result = new Result<>();
            BundleEntry bundleEntry = provider.cache.getEntryByUrl(url);
            if (bundleEntry != null) {
                String urlPrefix = bundleEntry.urlPrefix;
                if (url.startsWith("http://"))
                    url = url.substring("http://".length());
                else if (url.startsWith("https://"))
                    url = url.substring("https://".length());
                if (urlPrefix.startsWith("http://"))
                    urlPrefix = urlPrefix.substring("http://".length());
                else if (urlPrefix.startsWith("https://"))
                    urlPrefix = urlPrefix.substring("https://".length());
                String path = url.replace(urlPrefix, "");
                InputStream stream = bundleEntry.folderEntity.get(path);
                if (stream == null) {
                    result.code = "failed";
                    result.message = "no file";
                } else {
                    result.result = stream;
                    result.code = "success";
                }
            } else {
                result.code = "failed";
                result.message = "no module";
            }

            return result;
        }

        /**
         * Looks up the entry by access key only and uses the path exactly as given, with no prefix
         * or scheme stripping.
         */
        Result<InputStream> fetch(BundleProvider provider, String access, String path) {
            Result<InputStream> result = new Result<>();
            BundleEntry bundleEntry = provider.cache.getEntryByKey(access);
            if (bundleEntry != null) {
                InputStream stream = bundleEntry.folderEntity.get(path);
                if (stream == null) {
                    result.code = "failed";
                    result.message = "no file";
                } else {
                    result.code = "success";
                    result.result = stream;
                }
            } else {
                result.code = "failed";
                result.message = "no module";
            }
            return result;
        }
    }

    /**
     * The ticket flags are atomic because the caller sets them from its own thread while run()
     * reads them on a pool thread.
     */
    private static class PluginWorker implements ICacheTicket, Runnable {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        AtomicBoolean notifyOnUIThread = new AtomicBoolean(false);
        ICacheStatusListener statusListener;
        AtomicBoolean listenStatus = new AtomicBoolean(false);
        /**
         * Every ticket starts as STATUS_WAITING until run() begins on a pool thread.
         */
        AtomicInteger status = new AtomicInteger(STATUS_WAITING);

        String pluginId;
        String url;
        IResultListener listener;

        PluginWorker(String pluginId, String url, IResultListener listener) {
            this.pluginId = pluginId;
            this.url = url;
            this.listener = listener;
        }

        public ICacheTicket notifyOnUiThread() {
            notifyOnUIThread.set(true);
            return this;
        }

        @Override
        public ICacheTicket cancel() {
            // Cancellation is only checked before and after the cache lookup; once the download
            // has been handed to PluginFetcher, setting it no longer stops anything.
            cancelled.set(true);
            return this;
        }

        @Override
        public ICacheTicket setOnStatusListener(ICacheStatusListener listener) {
            // Replacing the listener affects later transitions only; transitions that have already
            // happened are not replayed.
            statusListener = listener;
            listenStatus.set(true);
            return this;
        }

        @Override
        public void run() {
            // A ticket cancelled while it waited in the queue ends as CANCELLED without touching
            // the cache and without a result callback.
            if (cancelled.get()) {
                setStatus(STATUS_CANCELLED);
                return;
            }
            setStatus(STATUS_START);
            Result<String> result = new Result<>();
            BundleProvider p = BundleProvider.instance();
            if (url != null) {
                // Looks up by pluginId as the access key and url as the path; the scheme is
                // stripped inside fetchCacheFilePath.
                result = new CacheFetcher().fetchCacheFilePath(p, pluginId, url);
            }
            if (cancelled.get()) {
                setStatus(STATUS_CANCELLED);
                return;
            }
            if (result.result != null) {
                setStatus(STATUS_HIT_CACHE);
                result.code = "success";
                ALog.i(TAG, "BundleManager plugin hit & result=" + result.result);
                invokeCallback(result);
                return;
            } else {
                if (url == null) {
                    setStatus(STATUS_FAILED);
                    invokeCallback(result);
                    return;
                }
                setStatus(STATUS_DOWNLOAD);
                NetworkTool tool = new NetworkTool();
                // Without network the callback reports "no network", but the status stays DOWNLOAD
                // and no FAILED transition is sent.
                if (!tool.isNetworkAvailable(BundleProvider.context)) {
                    result.code = "failed";
                    result.url = url;
                    result.message = "no network";
                    invokeCallback(result);
                    return;
                }
                // The raw listener is handed over, so the download's result arrives on whatever
                // thread PluginFetcher and its callbacks use, whatever notifyOnUiThread was set
                // to. No DOWNLOAD_SUCCESS status is sent on this path.
                new PluginFetcher().fetch(pluginId, url, listener);
            }
        }

        void setStatus(final int newStatus) {
            // getAndSet swaps in the new status and returns the previous one in a single atomic
            // step, so the listener gets a consistent pair, for example (1, 2) for START to
            // HIT_CACHE.
            final int oldStatus = status.getAndSet(newStatus);
            if (listenStatus.get() && statusListener != null) {
                if (notifyOnUIThread.get()) {
                    // The listener is copied into a final local so that the posted Runnable calls
                    // the listener that was set when the change happened, even if another listener
                    // is set before the post runs.
                    final ICacheStatusListener listener = statusListener;
                    BundleProvider.instance().postUIThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatusChanged(oldStatus, newStatus);
                        }
                    });
                } else {
                    statusListener.onStatusChanged(oldStatus, newStatus);
                }
            }
        }

        /**
         * Delivers on the main thread when notifyOnUiThread was requested, otherwise directly on
         * the pool thread that is running the worker.
         */
        void invokeCallback(final Result<String> result) {
            if (notifyOnUIThread.get()) {
                final IResultListener l = listener;
                BundleProvider.instance().postUIThread(new Runnable() {
                    @Override
                    public void run() {
                        l.onResult(result);
                    }
                });
            } else {
                listener.onResult(result);
            }
        }

    }

    /**
     * Resolves plugin detail JSON when getPluginDetail missed its cache, first checking the cache
     * again and then asking the server.
     */
    private static class PluginDetailWorker implements ICacheTicket, Runnable {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        AtomicBoolean notifyOnUIThread = new AtomicBoolean(false);
        ICacheStatusListener statusListener;
        AtomicBoolean listenStatus = new AtomicBoolean(false);
        AtomicInteger status = new AtomicInteger(STATUS_WAITING);

        String pluginId;
        IResultListener listener;

        PluginDetailWorker(String pluginId, IResultListener listener) {
            this.pluginId = pluginId;
            this.listener = listener;
        }

        /**
         * The cache is checked again because an entry may have arrived after getPluginDetail
         * missed. A missing entry goes straight to the server with no network check, while an
         * entry with an empty name checks the network first.
         */
        @Override
        public void run() {
            Result<String> result = new Result<>();
            BundleDetail bundleDetail = new BundleDetail();

            if (TextUtils.isEmpty(pluginId)) {
                result.code = "failed";
                // An empty pluginId is reported with the message "network error"; callers cannot
                // tell it apart from a real network failure by the message alone.
                result.message = "network error";
                invokeCallback(result);
                return;
            }

            BundleEntry entry = BundleProvider.instance().cache.getEntryByKey(pluginId);
            if (null == entry) {
                PluginDetailFetcher fetcher = new PluginDetailFetcher();
                // The raw listener is passed on; PluginDetailFetcher posts success to the main
                // thread itself but reports some failures directly on the callback thread.
                fetcher.fetch(pluginId, listener);
                return;
            }
            bundleDetail.runtime = entry.runtime;
            bundleDetail.id = entry.name;
            bundleDetail.ver = entry.version;
            bundleDetail.sdkVer = entry.sdkVer;
            bundleDetail.confId = entry.confId;

            if (!TextUtils.isEmpty(bundleDetail.id)) {
                result.code = "success";
                result.result = JSON.toJSONString(bundleDetail);
                ALog.i(TAG, "BundleManager plugin detail hit & result=" + result.result);
                invokeCallback(result);
            } else {
                NetworkTool tool = new NetworkTool();
                if (!tool.isNetworkAvailable(BundleProvider.context)) {
                    result.code = "failed";
                    result.message = "network error";
                    result.result = null;
                    invokeCallback(result);
                } else {
                    new PluginDetailFetcher().fetch(pluginId, listener);
                }
            }
        }

        /**
         * Unlike the other workers, this one always posts to the main thread, whatever
         * notifyOnUiThread was set to.
         */
        void invokeCallback(final Result<String> result) {
            final IResultListener l = listener;
            BundleProvider.instance().postUIThread(new Runnable() {
                @Override
                public void run() {
                    l.onResult(result);
                }
            });
        }

        public ICacheTicket notifyOnUiThread() {
            notifyOnUIThread.set(true);
            return this;
        }

        @Override
        public ICacheTicket cancel() {
            cancelled.set(true);
            return this;
        }

        @Override
        public ICacheTicket setOnStatusListener(ICacheStatusListener listener) {
            statusListener = listener;
            listenStatus.set(true);
            return this;
        }
    }


    /**
     * pluginId is the access key. url stays null unless a lookup finds entries but none of them
     * yields the file, in which case it is built as the download address.
     */
    private static class PluginStreamWorker implements ICacheTicket, Runnable {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        AtomicBoolean notifyOnUIThread = new AtomicBoolean(false);
        ICacheStatusListener statusListener;
        AtomicBoolean listenStatus = new AtomicBoolean(false);
        AtomicInteger status = new AtomicInteger(STATUS_WAITING);

        String pluginId;
        String path, url;
        IStreamResultListener listener;

        PluginStreamWorker(String pluginId, String path,
                           IStreamResultListener listener) {
            this.pluginId = pluginId;
            this.path = path;
            this.listener = listener;
        }

        public ICacheTicket notifyOnUiThread() {
            notifyOnUIThread.set(true);
            return this;
        }

        @Override
        public ICacheTicket cancel() {
            cancelled.set(true);
            return this;
        }

        @Override
        public ICacheTicket setOnStatusListener(ICacheStatusListener listener) {
            statusListener = listener;
            listenStatus.set(true);
            return this;
        }

        @Override
        public void run() {
            if (cancelled.get()) {
                setStatus(STATUS_CANCELLED);
                return;
            }
            setStatus(STATUS_START);//开始
            Result<InputStream> result = new Result<>();
            // This gets every entry for the key, including ones not yet available; the loop below
            // serves from the first available one.
            List<BundleEntry> entries = BundleProvider.instance().cache.getEntryByKeyWithoutCheckAvailable(pluginId);
            if (entries == null || entries.isEmpty()) {
                result.code = "failed";
                result.url = pluginId + "/" + path;
                result.message = "no module";
            } else {
                for (BundleEntry entry : entries) {
                    // Only the first available entry is read. If that entry lacks the file, the
                    // remaining entries are not tried and the code falls back to downloading.
                    if (entry.available()) {
                        result.result = entry.folderEntity.get(path);
                        break;
                    }
                }
                if (result.result == null) {
                    // The download address is the first entry's prefix plus the relative path, for
                    // example "host/app/1.0/" + "js/a.js" = "host/app/1.0/js/a.js", even when a
                    // different entry was the available one.
                    url = entries.get(0).urlPrefix + path;
                }
            }

            if (cancelled.get()) {
                setStatus(STATUS_CANCELLED);//取消
                return;
            }
            if (result.result != null) {
                setStatus(STATUS_HIT_CACHE);//命中缓存
                invokeCallback(result);
            } else {
                // url is null only in the no-module branch, so that case ends as FAILED carrying
                // the "no module" Result built above.
                if (url == null) {
                    setStatus(STATUS_FAILED);//失败
                    invokeCallback(result);
                } else {
                    setStatus(STATUS_DOWNLOAD);//下载
                    NetworkTool tool = new NetworkTool();
                    // No network gives a "no network" callback while the status stays DOWNLOAD.
                    if (!tool.isNetworkAvailable(BundleProvider.context)) {
                        result.code = "failed";
                        result.url = url;
                        result.message = "no network";
                        invokeCallback(result);
                        return;
                    }
                    // Opens the remote stream synchronously on this pool thread; the stream inside
                    // a successful Result becomes the listener's to read and close.
                    result = new PluginStreamFetcher().fetch(url);
                    // A cancel that lands during the download ends the ticket as CANCELLED and
                    // gives the listener no callback, even though a stream was opened.
                    if (cancelled.get()) {
                        setStatus(STATUS_CANCELLED);//取消
                        return;
                    }
                    if (result.result == null) {
                        setStatus(STATUS_FAILED);//失败
                        invokeCallback(result);
                    } else {
                        setStatus(STATUS_DOWNLOAD_SUCCESS);//下载成功
                        invokeCallback(result);
                    }
                }
            }

        }

        void setStatus(final int newStatus) {
            final int oldStatus = status.getAndSet(newStatus);
            if (listenStatus.get() && statusListener != null) {
                if (notifyOnUIThread.get()) {
                    final ICacheStatusListener listener = statusListener;
                    BundleProvider.instance().postUIThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatusChanged(oldStatus, newStatus);
                        }
                    });
                } else {
                    statusListener.onStatusChanged(oldStatus, newStatus);
                }
            }
        }

        /**
         * Follows the same threading rule as PluginWorker: the main thread when requested,
         * otherwise the pool thread.
         */
        void invokeCallback(final Result<InputStream> result) {
            if (notifyOnUIThread.get()) {
                final IStreamResultListener l = listener;
                BundleProvider.instance().postUIThread(new Runnable() {
                    @Override
                    public void run() {
                        l.onResult(result);
                    }
                });
            } else {
                listener.onResult(result);
            }
        }

    }

    public interface IResultListener {
        void onResult(Result<String> result);
    }

    public interface IStreamResultListener {
        void onResult(Result<InputStream> result);
    }

    /**
     * The status codes describe the paths a worker can take: WAITING, START, HIT_CACHE; or
     * WAITING, START, DOWNLOAD, then DOWNLOAD_SUCCESS or FAILED. CANCELLED is set at the
     * checkpoints where run() tests the cancel flag.
     */
    public interface ICacheTicket {
        int STATUS_WAITING = 0;
        int STATUS_START = 1;
        int STATUS_HIT_CACHE = 2;
        int STATUS_DOWNLOAD = 3;
        int STATUS_DOWNLOAD_SUCCESS = 4;
        int STATUS_FAILED = 5;
        int STATUS_CANCELLED = 6;

        ICacheTicket cancel();

        ICacheTicket setOnStatusListener(ICacheStatusListener statusListener);
    }

    public interface ICacheStatusListener {
        void onStatusChanged(int oldStatus, int status);
    }


    /**
     * Gets a plugin file that missed the cache. If the cache already knows an entry for (id, url),
     * even one not yet available, its zip is downloaded directly. Otherwise the server config is
     * requested, merged through onNewConfig, the entry named id is picked from the updated entries
     * and then downloaded. Results go straight to the given listener on the current thread.
     */
    private static class PluginFetcher {
        public void fetch(final String id, final String url, final IResultListener listener) {
            ALog.i(TAG, "BundleManager plugin get from server");
            final Result<String> result = new Result<>();
            BundleEntry entry = BundleProvider.instance().cache.getEntrylWithoutCheckAvailable(id, url);
            if (entry == null) {
                final MtopAlinkAlinkappDsirGetRouterRequest request = new MtopAlinkAlinkappDsirGetRouterRequest();
                request.setBizCode(id);
                // Exactly one key is set on the request: the app key when it is configured,
                // otherwise the bone key.
                if (TextUtils.isEmpty(BundleManagerConfig.boneAppkey)) {
                    request.setBoneKey(BundleManagerConfig.boneKey);
                } else {
                    request.setBoneAppKey(BundleManagerConfig.boneAppkey);
                }
                request.setBonePlatform("android");
                request.setAppVersion(ALinkConfigure.appVersion);
                request.setBoneEnv(BundleManagerConfig.h5Env);
                request.setRnVersion(BundleManagerConfig.rnVersion);
                MTopBusiness mTopBusiness = new MTopBusiness();

                mTopBusiness.setListener(new MTopBusiness.IListener() {
                    @Override
                    public void onSuccess(IMTopRequest iMTopRequest, MTopResponse mTopResponse) {
                        // A null or unsuccessful response is reported with the fixed message
                        // "error", not the server message.
                        if (mTopResponse == null || !mTopResponse.isSuccess()) {
                            result.code = "failed";
                            result.message = "error";
                            listener.onResult(result);
                            return;
                        }
                        BundleConfigMerge configMerge = null;
                        try {
                            // The payload is parsed as a merged config; on a parse failure the
                            // listener gets the server's msg text.
                            configMerge = JSON.parseObject(mTopResponse.data.data.toString(), BundleConfigMerge.class);
                        } catch (Exception e) {
                            result.code = "failed";
                            result.message = mTopResponse.data.msg;
                            listener.onResult(result);
                            e.printStackTrace();
                            return;
                        }
                        // Placeholder hosts must be resolved before onNewConfig so that the cache
                        // stores real URL prefixes and zip URLs.
                        setPrefix(configMerge.v2);
                        // onNewConfig returns only the entries that actually changed. A config
                        // whose md5 or verId matches the stored one, with the stored one not yet
                        // ready, yields nothing and is reported as a failure even if the plugin is
                        // listed.
                        List<BundleEntry> entries = BundleProvider.instance().onNewConfig(configMerge);
                        if (entries == null || entries.size() <= 0) {
                            result.code = "failed";
                            result.message = mTopResponse.data.msg;
                            listener.onResult(result);
                            return;
                        }

                        BundleEntry entry = null;
                        for (BundleEntry candidate : entries) {
                            if (id.equals(candidate.name)) {
                                entry = candidate;
                                break;
                            }
                        }
                        // Name and version are required because they build both the zip file name
                        // and the version folder name.
                        if (entry == null || TextUtils.isEmpty(entry.name) || TextUtils.isEmpty(entry.version)) {
                            result.code = "failed";
                            result.message = mTopResponse.data.msg;
                            listener.onResult(result);
                            return;
                        }
                        //下载zip包，解压，返回结果
                        try {
                            // The URL to resolve after unzip is the original requested URL, while
                            // the bytes come from entry.zipUrl.
                            request(url, entry, listener);
                        } catch (IOException e) {
                            result.code = "failed";
                            result.message = "" + e.getMessage();
                            listener.onResult(result);
                            return;
                        }
                    }

                    @Override
                    public void onFailed(IMTopRequest iMTopRequest, MTopResponse mTopResponse) {
                        result.code = "failed";
                        result.message = mTopResponse.data.msg;
                        listener.onResult(result);
                    }

                    @Override
                    public boolean needUISafety() {
                        return false;
                    }
                });
                mTopBusiness.request(request, null);

            } else {
                // The entry is already known locally, so no config request is made and only the
                // zip is fetched.
                try {
                    //下载zip包，解压，返回结果
                    request(url, entry, listener);
                } catch (IOException e) {
                    result.code = "failed";
                    result.message = "networkErr";
                    listener.onResult(result);
                }
            }
        }

        /**
         * static synchronized on PluginFetcher serializes downloads across all workers. Because
         * ZipDownloader downloads and unzips synchronously inside this call, only one plugin zip
         * is fetched and extracted at a time. The zip path comes from name and version, so the
         * same plugin version always reuses one file path.
         */
        static synchronized void request(final String originUrl, final BundleEntry entry, final IResultListener listener) throws IOException {
            String path = FileNameTool.createZipFileName(BundleProvider.instance().root, entry.name, entry.version);
            File file = new File(path);
            // The boolean from download() is not used; ZipDownloader reports its own failures to
            // the listener.
            new ZipDownloader(originUrl, file, entry, listener).download(entry.zipUrl);
        }
    }

    /**
     * Its fields hold the id and listener so that the anonymous MTopBusiness listener can reach
     * them after fetch() returns.
     */
    private static class PluginDetailFetcher {
        IResultListener listener;
        String pluginId;

        public void fetch(String pluginId, IResultListener listener) {
            ALog.i(TAG, "BundleManager plugin detail get from server");
            this.pluginId = pluginId;
            this.listener = listener;
            try {
                request();
            } catch (IOException e) {
                final Result<String> result = new Result<>();
                result.code = "failed";
                result.message = "" + e.getMessage();
                final IResultListener l = listener;
                BundleProvider.instance().postUIThread(new Runnable() {
                    @Override
                    public void run() {
                        l.onResult(result);
                    }
                });
                e.printStackTrace();
            }
        }

        /**
         * The Result returned here is filled later by the response callbacks; fetch() ignores it,
         * and answers reach the caller only through the listener.
         */
        Result<String> request() throws IOException {
            final Result<String> result = new Result<>();
            final BundleDetail bundleDetail = new BundleDetail();
            final MtopAlinkAlinkappDsirGetRouterRequest request = new MtopAlinkAlinkappDsirGetRouterRequest();
            request.setBizCode(pluginId);
            if (TextUtils.isEmpty(BundleManagerConfig.boneAppkey)) {
                request.setBoneKey(BundleManagerConfig.boneKey);
            } else {
                request.setBoneAppKey(BundleManagerConfig.boneAppkey);
            }
            request.setBonePlatform("android");
            request.setAppVersion(ALinkConfigure.appVersion);
            request.setBoneEnv(BundleManagerConfig.h5Env);
            request.setRnVersion(BundleManagerConfig.rnVersion);
            MTopBusiness mTopBusiness = new MTopBusiness();
            mTopBusiness.setListener(new MTopBusiness.IListener() {
                @Override
                public void onSuccess(IMTopRequest iMTopRequest, MTopResponse mTopResponse) {
                    if (mTopResponse == null || !mTopResponse.isSuccess()) {
                        result.code = "failed";
                        result.message = "error";
                        listener.onResult(result);
                        return;
                    }
                    BundleConfigMerge configMerge;
                    try {
                        configMerge = JSON.parseObject(mTopResponse.data.data.toString(), BundleConfigMerge.class);
                    } catch (Exception e) {
                        result.code = "failed";
                        result.message = mTopResponse.data.msg + "exception";
                        listener.onResult(result);
                        e.printStackTrace();
                        return;
                    }
                    // A detail can only be built from a plugin list, so a config that carries only
                    // SDKs is reported as a failure here.
                    if (configMerge.v2 == null || configMerge.v2.appConf == null || configMerge.v2.appConf.plugins == null || configMerge.v2.appConf.plugins.isEmpty()) {
                        result.code = "failed";
                        result.message = mTopResponse.data.msg + "appconf == null";
                        listener.onResult(result);
                        return;
                    }

                    setPrefix(configMerge.v2);
                    // Only the SDK part enters the cache; the plugin entry built below is used
                    // just to fill BundleDetail and is not added to the cache.
                    BundleProvider.instance().updateSDKCache(configMerge);

                    BundleEntry entry = null;
                    for (BundleConfigV2.Plugin p : configMerge.v2.appConf.plugins) {
                        if (pluginId.equals(p.id)) {
                            // Picks the first plugin whose id equals pluginId; later duplicates
                            // with the same id are ignored.
                            entry = new BundleEntry(p);
                            break;
                        }
                    }
                    if (entry == null || TextUtils.isEmpty(entry.name) || TextUtils.isEmpty(entry.version)) {
                        result.code = "failed";
                        result.message = "entry == null & " + mTopResponse.data.msg;
                        listener.onResult(result);
                    } else {
                        bundleDetail.runtime = entry.runtime;
                        bundleDetail.id = entry.name;
                        bundleDetail.ver = entry.version;
                        bundleDetail.sdkVer = entry.sdkVer;
                        bundleDetail.confId = entry.confId;

                        result.code = "success";
                        result.result = JSON.toJSONString(bundleDetail);
                        ALog.i(TAG, "BundleManager plugin detail hit & result=" + result.result);
                        // Success is posted to the main thread, while every failure branch above
                        // calls the listener directly on the callback thread.
                        BundleProvider.instance().postUIThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(result);
                            }
                        });
                    }
                }

                @Override
                public void onFailed(IMTopRequest iMTopRequest, MTopResponse mTopResponse) {
                    result.code = "failed";
                    result.message = mTopResponse.data.msg;
                    listener.onResult(result);
                }

                @Override
                public boolean needUISafety() {
                    return false;
                }
            });
            mTopBusiness.request(request, null);

            return result;
        }

    }

    private static class PluginStreamFetcher {
        /**
         * Turns an IOException into a failed Result carrying "networkErr" and the URL, so callers
         * always get a Result rather than an exception.
         */
        public Result<InputStream> fetch(String url) {
            try {
                return request(url);
            } catch (IOException e) {
                e.printStackTrace();
                Result<InputStream> result = new Result<>();
                result.code = "failed";
                result.message = "networkErr";
                result.url = url;
                return result;
            }
        }

        @TargetApi(9)
        Result<InputStream> request(String url) throws IOException {
            Result<InputStream> result = new Result<>();
            result.url = url;
            // Installs a process-wide default CookieHandler that accepts all cookies on every
            // call, which affects every URLConnection in the process, not just this one.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            URLConnection connection = new URL(url).openConnection();
            // Short timeouts, 3 s to connect and 1 s between reads, keep a stalled stream request
            // from holding a pool thread for long.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(1000);
            // Asks for gzip; the stream is wrapped in a GZIPInputStream below only if the server
            // actually answers with gzip encoding.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.connect();
            // getResponseCode follows redirects by default, so only the final status is tested
            // here.
            if (connection instanceof HttpURLConnection && 200 != (((HttpURLConnection) connection).getResponseCode())) {
                result.code = "failed";
                result.message = "networkErr:" + ((HttpURLConnection) connection).getResponseCode();
                return result;
            }
            if (connection instanceof HttpsURLConnection && 200 != (((HttpsURLConnection) connection).getResponseCode())) {
                result.code = "failed";
                result.message = "networkErr:" + ((HttpsURLConnection) connection).getResponseCode();
                return result;
            }
            // After redirects, getURL reports the final address, so a redirect that lands on the
            // error page is caught here even though its status was 200.
            if (PAGE_404_URL.equalsIgnoreCase(connection.getURL().toString())) {
                result.code = "failed";
                result.message = "networkErr:404";
                return result;
            }
            // The stream is returned open; whoever receives the Result must close it.
            InputStream stream = connection.getInputStream();
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                stream = new GZIPInputStream(stream);
            }
            result.code = "success";
            result.result = stream;
            return result;
        }
    }

    /**
     * Downloads a bundle zip into a given file and then hands it to unzip(). It keeps the
     * originally requested URL so that unzip can resolve it to a file inside the extracted folder.
     */
    private static class ZipDownloader {
        private String originUrl;
        File file;
        BundleEntry entry;
        IResultListener listener;

        ZipDownloader(String originUrl, File file, BundleEntry entry, IResultListener listener) {
            this.originUrl = originUrl;
            this.file = file;
            this.entry = entry;
            this.listener = listener;
        }

        /**
         * Early returns on an empty URL, a null file or a directory give false without calling the
         * listener. Any exception later, including one thrown while unzipping, reaches the
         * listener as "download zip failed".
         */
        boolean download(String url) {
            if (TextUtils.isEmpty(url) || null == file || file.isDirectory()) {
                return false;
            }
            try {
                // createNewFile throws when the file cannot be created; the catch below then
                // reports the failure through the listener.
                if (!file.exists()) {
                    file.createNewFile();//文件无法创建的情况下，抛异常，直接返回
                }
                request(url);
            } catch (Exception e) {
                Result<String> result = new Result<>();
                result.code = "failed";
                result.message = "download zip failed";
                listener.onResult(result);
                ALog.e(TAG, "BundleManager download zip failed," + "@url=" + url);
                e.printStackTrace();
                return false;
            }
            return true;
        }


        /**
         * Uses longer timeouts than the stream fetch, 15 s to connect and 5 s between reads,
         * copies the body in 1 KiB chunks over any existing file, closes both streams in finally,
         * and only then attaches the zip and starts extraction.
         */
        File request(String url) throws Exception {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(5000);
            connection.connect();
            InputStream is = new BufferedInputStream(connection.getInputStream());
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                int cur = 0;
                byte[] data = new byte[1024];
                while ((cur = is.read(data)) != -1)
                    bos.write(data, 0, cur);
                bos.flush();
            } finally {
                is.close();
                if (bos != null) {
                    bos.close();
                }
            }
            // The zip entity must be set before unzip(), which reads it and deletes it afterwards.
            entry.zipEntity = new BundleEntry.OCacheZipEntity(file);
            unzip(originUrl, entry, listener);
            return file;
        }
    }

    /**
     * Extracts the downloaded zip into the version folder for the entry's name and version, marks
     * the entry ready and saves its metadata. It then deletes the zip, registers the folder with
     * the cache and resolves the original URL to a file path for the listener.
     */
    public static void unzip(final String originUrl, final BundleEntry entry, final IResultListener listener) {
        ALog.e(TAG, "BundleManager download zip success");
        Map<BundleEntry, BundleEntry.OCacheFolderEntity> updated = new HashMap<>();
        //对下载到的zip包进行解压，解压到可以被命中的文件夹中
        BundleEntry.OCacheFolderEntity folderEntity;
        File folder = new File(FileNameTool.createVersionFolderName(BundleProvider.instance().root, entry.name, entry.version));
        UnzipTool unzipTool = new UnzipTool();
        // Only a successful unzip puts the new folder into the map that the metadata step and the
        // cache registration read.
        boolean unzipResult = unzipTool.unzip(entry.zipEntity.get(), folder);
        if (unzipResult) {
            folderEntity = new BundleEntry.OCacheFolderEntity(folder);
            updated.put(entry, folderEntity);
        }

        entry.ready = true;
        //zip包解压完成，更新元数据
        entry.saveMetaData(updated.get(entry).get().getParentFile());
        // The zip is removed once it has been extracted, and the reference is cleared so it is not
        // used again.
        if (entry.zipEntity != null) {
            entry.zipEntity.delete();
            entry.zipEntity = null;
        }

        try {
            //对目标文件进行hit
            BundleProvider.instance().onNewCacheForSingle(updated);
        } catch (Exception e) {
            e.printStackTrace();
            Result<String> result = new Result<>();
            result.code = "failed";
            result.message = "update:exception:" + e.getMessage();
            listener.onResult(result);
            return;
        }
        // Resolves the path the same way CacheFetcher does by stripping the scheme from both
        // values, except that no query string is removed here. Example: "host/app/1.0/js/a.js"
        // minus prefix "host/app/1.0/" gives "js/a.js".
        String urlPrefix = entry.urlPrefix;
        String originUrl_ = originUrl;
        if (originUrl_.startsWith("http://")) {
            originUrl_ = originUrl_.substring("http://".length());
        } else if (originUrl_.startsWith("https://")) {
            originUrl_ = originUrl_.substring("https://".length());
        }
        if (urlPrefix.startsWith("http://")) {
            urlPrefix = urlPrefix.substring("http://".length());
        } else if (urlPrefix.startsWith("https://")) {
            urlPrefix = urlPrefix.substring("https://".length());
        }
        String path = originUrl_.replace(urlPrefix, "");
        // folderEntity is read only after onNewCacheForSingle has received the new folder for this
        // entry.
        String filePath = entry.folderEntity.getFilePath(path);

        Result<String> result = new Result<>();

        if (TextUtils.isEmpty(filePath)) {
            result.code = "failed";
            result.message = "no file";
        } else {
            result.code = "success";
            result.result = filePath;

        }
        ALog.e(TAG, "BundleManager plugin hit & result=" + result.result);
        // The listener is called on the thread that ran the download, which is the pool thread or
        // the MTop callback thread.
        listener.onResult(result);
    }

    /**
     * Replaces "{key}" placeholders in the urlPrefix, zipUrl and url of every SDK and plugin
     * package with the values from config.hosts, changing them in place. Example: hosts cdn ->
     * "static-host" turns "{cdn}/app/1.0/" into "static-host/app/1.0/". A config without hosts is
     * left as it is.
     */
    private static void setPrefix(BundleConfigV2 config) {
        if (null == config) {
            return;
        }

        if (config.hosts == null) {// hosts配置为空，直接返回。
            return;
        }

        if (null != config.SDKs && config.SDKs.size() > 0) {
            for (BundleConfigV2.SDK sdk : config.SDKs) {
                for (Map.Entry<String, String> entry : config.hosts.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue().toString())) {
                        // The guard tests whether urlPrefix contains the bare key, but the
                        // replacement targets the braced form. All three fields are rewritten only
                        // when urlPrefix matches, so a placeholder that appears only in zipUrl or
                        // url is left alone.
                        if (sdk.pkg.urlPrefix.contains(entry.getKey())) {
                            sdk.pkg.urlPrefix = sdk.pkg.urlPrefix.replace("{" + entry.getKey() + "}", entry.getValue().toString());
                            sdk.pkg.zipUrl = sdk.pkg.zipUrl.replace("{" + entry.getKey() + "}", entry.getValue().toString());
                            sdk.pkg.url = sdk.pkg.url.replace("{" + entry.getKey() + "}", entry.getValue().toString());
                        }
                    }
                }
            }
        }
        if (null != config.appConf && null != config.appConf.plugins && config.appConf.plugins.size() > 0) {
            for (BundleConfigV2.Plugin plugin : config.appConf.plugins) {
                for (Map.Entry<String, String> entry : config.hosts.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue().toString())) {
                        if (plugin.pkg.urlPrefix.contains(entry.getKey())) {
                            plugin.pkg.urlPrefix = plugin.pkg.urlPrefix.replace("{" + entry.getKey() + "}", entry.getValue().toString());
                            plugin.pkg.zipUrl = plugin.pkg.zipUrl.replace("{" + entry.getKey() + "}", entry.getValue().toString());
                            plugin.pkg.url = plugin.pkg.url.replace("{" + entry.getKey() + "}", entry.getValue().toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback that configUpdate() runs once after a config has been applied; getSDKInfo uses it
     * to retry an SDK lookup that missed.
     */
    public interface IOnConfigUpdateListener {
        void update();
    }
}
