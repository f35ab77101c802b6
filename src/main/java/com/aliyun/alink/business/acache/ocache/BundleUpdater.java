/*
 * Runs offline package updates on one background HandlerThread as a chain of messages: a raw JSON
 * config is parsed, the provider picks the entries to fetch, each zip is taken from assets or the
 * network and checked, the zips are unpacked into version folders, and those folders are handed to
 * the provider. A run ends in MSG_DONE, which resets the status, replays a config that arrived
 * meanwhile and, for runs that attempted a download, schedules a retry on failure, refreshes the
 * provider and closes the tracking event. The handler's run state is assigned only on that thread.
 */
package com.aliyun.alink.business.acache.ocache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.acache.ocache.bean.BundleConfigMerge;
import com.aliyun.alink.business.acache.ocache.bean.BundleConfigV2;
import com.aliyun.alink.business.acache.ocache.bean.BundleEntry;
import com.aliyun.alink.business.acache.ocache.bean.BundleEntry.OCacheFolderEntity;
import com.aliyun.alink.business.acache.ocache.bean.BundleEntry.OCacheZipEntity;
import com.aliyun.alink.business.acache.ocache.bean.Result;
import com.aliyun.alink.business.acache.ocache.utils.EncryptTool;
import com.aliyun.alink.business.acache.ocache.utils.FileNameTool;
import com.aliyun.alink.business.acache.ocache.utils.FileTool;
import com.aliyun.alink.business.acache.ocache.utils.UnzipTool;
import com.aliyun.alink.business.ut.ATrack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class BundleUpdater {
    static final String TAG = "BundleUpdater";
    private HandlerThread thread;
    private UpdateHandler handler;
    private Context context;

    /**
     * The thread starts here and the handler is bound to its looper, so messages are handled one
     * at a time in posting order.
     */
    BundleUpdater(Context context) {
        this.context = context;
        thread = new HandlerThread("OCache_Download");
        thread.start();
        handler = new UpdateHandler(thread.getLooper());
    }

    /**
     * Callable from any thread: it only queues the config, and parsing happens on the download
     * thread.
     */
    void notifyUpdate(String config) {
        handler.obtainMessage(UpdateHandler.MSG_FETCH_CONFIG, config).sendToTarget();
    }

    /**
     * Reads the handler's status from the caller's thread and returns the enum name, e.g. "Work".
     */
    String getStatus() {
        return handler.status.toString();
    }

    /**
     * Quitting the looper drops queued messages, including a pending ten-minute retry, and later
     * notifyUpdate calls are not handled.
     */
    void onDestroy() {
        thread.quit();
    }

    // 处理更新流程：解析配置、下载zip、md5校验、解压并更新缓存
    private class UpdateHandler extends Handler {
        // 收到新的config
        public static final int MSG_FETCH_CONFIG = 0x1000;
        // 分析fetch的config
        public static final int MSG_NEW_CONFIG = 0x1001;
        // 收到下载请求
        public static final int MSG_DOWNLOAD = 0x1002;
        // 下载zip文件
        public static final int MSG_DOWNLOAD_ZIP = 0x1003;
        // 解压, 入参为是List<BundleEntry>, 出参是Map<BundleEntry, OCacheFolderEntity>
        public static final int MSG_UNZIP = 0x1004;
        // 解压成功，准备更新
        public static final int MSG_UPDATE = 0x1005;
        // 更新已经完成
        public static final int MSG_DONE = 0x1006;

        /**
         * Ready means no run is active; see Status for the transitions.
         */
        private Status status = Status.Ready;
        /**
         * Only the newest config received during a run is kept; an earlier waiting one is
         * overwritten.
         */
        private String waitingConfig;
        /**
         * Raw text of the current run's config, resent by the delayed retry when the run fails;
         * cleared after a DONE that carries a Result.
         */
        private String workingConfig;

        public UpdateHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each case does one step and posts the next message instead of calling it, so new configs
         * and retries are only looked at between steps; obj carries the step's input.
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage:" + Integer.toHexString(msg.what));
            switch (msg.what) {
                case MSG_FETCH_CONFIG:// 收到新的配置文件
                    // A config is parsed only when idle; a parse failure leaves the status Ready
                    // and drops the config without a DONE.
                    if (Status.Ready == status) {
                        String rawConfig = (String) msg.obj;
                        BundleConfigMerge config;
                        try {
                            config = JSON.parseObject(rawConfig, BundleConfigMerge.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        // Work is set before the emptiness check, so even an empty config passes
                        // through DONE, which is what brings the status back to Ready.
                        status = Status.Work;

                        // && binds tighter than ||, so the run continues when the config exists
                        // and at least one source is non-empty: v1 package items, v2 plugins or v2
                        // SDKs; e.g. a config holding only one SDK proceeds.
                        if (config != null && (config.v1 != null && config.v1.packages != null && config.v1.packages.items != null && !config.v1.packages.items.isEmpty() ||
                                config.v2 != null && config.v2.appConf != null && config.v2.appConf.plugins != null && !config.v2.appConf.plugins.isEmpty() ||
                                config.v2 != null && config.v2.SDKs != null && !config.v2.SDKs.isEmpty())) {
                            // Host placeholders are filled into the v2 URLs before the provider
                            // sees the config.
                            setPrefix(config.v2);
                            obtainMessage(MSG_NEW_CONFIG, config).sendToTarget();
                            workingConfig = rawConfig;
                        } else {
                            obtainMessage(MSG_DONE).sendToTarget();
                        }
                    } else {
                        // The running config keeps going and this one waits for DONE; a retry that
                        // lands mid-run is held the same way.
                        status = Status.Wait;
                        waitingConfig = (String) msg.obj;
                    }
                    break;
                case MSG_NEW_CONFIG: // 收到新的配置，先进行分析
                    try {
                        // An exception here is printed and a DONE without a Result is sent, so a
                        // waiting config still runs.
                        List<BundleEntry> zips = BundleProvider.instance().onNewConfig((BundleConfigMerge) msg.obj);
                        // An empty or null list means nothing to fetch, so the run ends without a
                        // Result.
                        if (zips != null && !zips.isEmpty()) {
                            obtainMessage(MSG_DOWNLOAD, zips).sendToTarget();
                        } else {
                            obtainMessage(MSG_DONE).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        obtainMessage(MSG_DONE).sendToTarget();
                    }
                    break;
                case MSG_DOWNLOAD:
                    // The begin event is sent only here, and each DONE carrying a Result comes
                    // after this step, so begin and end pair up.
                    ATrack.commitEventBegin("offlinePackage_update", new Properties());
                    List<BundleEntry> entries = (List<BundleEntry>) msg.obj;
                    // 下载
                    Result<Boolean> downloadResult = download(entries);
                    // download always sets result to true or false, so the unboxing never sees
                    // null; true needs every entry reused or downloaded and verified.
                    if (downloadResult.result) {
                        obtainMessage(MSG_UNZIP, entries).sendToTarget();
                    } else {
                        // Records name to version for all entries for the end event, e.g.
                        // {"a":"1.0"}.
                        downloadResult.zips = dumpZips(entries);
                        obtainMessage(MSG_DONE, downloadResult).sendToTarget();
                    }
                    break;
                case MSG_UNZIP:
                    List<BundleEntry> bundles = (List<BundleEntry>) msg.obj;
                    if (null != bundles && !bundles.isEmpty()) {
                        Result<Map<BundleEntry, OCacheFolderEntity>> unzipResult = unzip(bundles);
                        // A null map means unzip failed and already removed the folders it made;
                        // its Result carries the failed code and entry list.
                        if (unzipResult.result != null && !unzipResult.result.isEmpty()) {
                            obtainMessage(MSG_UPDATE, unzipResult.result).sendToTarget();
                        } else {
                            obtainMessage(MSG_DONE, unzipResult).sendToTarget();
                        }
                    } else {
                        // Builds a failed Result so DONE schedules a retry and reports the error.
                        Result<Map<BundleEntry, OCacheFolderEntity>> r = new Result<>();
                        r.code = "failed";
                        r.message = "unzip:no zips";
                        obtainMessage(MSG_DONE, r).sendToTarget();
                    }
                    break;
                case MSG_UPDATE:
                    Map<BundleEntry, OCacheFolderEntity> map = (Map<BundleEntry, OCacheFolderEntity>) msg.obj;
                    try {
                        // The provider switches to the new folders; an exception still ends the
                        // run, as a failure carrying the entry list.
                        BundleProvider.instance().onNewCache(map);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Result<Boolean> r = new Result<>();
                        r.code = "failed";
                        r.message = "update:exception:" + e.getMessage();
                        r.zips = dumpZips(new ArrayList<>(map.keySet()));
                        obtainMessage(MSG_DONE, r).sendToTarget();
                        // Returning here keeps the success DONE below from also being sent.
                        return;
                    }
                    Result<Boolean> r = new Result<>();
                    r.code = "success";
                    r.zips = dumpZips(new ArrayList<>(map.keySet()));
                    obtainMessage(MSG_DONE, r).sendToTarget();
                    break;
                case MSG_DONE:
                    // The waiting config is posted before the status is reset; it is handled after
                    // this message finishes, when the status is already Ready, so it starts a
                    // fresh run.
                    if (Status.Wait == status) {
                        obtainMessage(MSG_FETCH_CONFIG, waitingConfig).sendToTarget();
                    }
                    status = Status.Ready;

                    // A DONE without a Result means no download was attempted, so there is no
                    // retry, no provider refresh and no end event.
                    if (!(msg.obj instanceof Result)) {
                        return;
                    }
                    Result<Boolean> done = (Result<Boolean>) msg.obj;
                    // Any code other than "success", null included, resends the working config
                    // after 10 * 60 * 1000 = 600000 ms; if a run is active then, it waits like any
                    // new config.
                    if (!"success".equalsIgnoreCase(done.code)) {
                        // 异常或失败10分钟后重试
                        sendMessageDelayed(obtainMessage(MSG_FETCH_CONFIG, workingConfig), 10 * 60 * 1000);
                    }
                    // 本地缓存包信息有变化，通知Provider更新
                    BundleProvider.instance().configUpdate();
                    workingConfig = null;

                    Properties properties = new Properties();
                    // Concatenation turns a null code into the text "null", since Properties
                    // rejects null values.
                    properties.setProperty("result", "" + done.code);
                    if (done.message != null) {
                        properties.setProperty("errMsg", done.message);
                    }
                    if (done.zips != null) {
                        properties.setProperty("updateList", done.zips);
                    }
                    ATrack.commitEventEnd("offlinePackage_update", properties);
                    break;
            }
        }
    }

    /**
     * Ready becomes Work once a config parses, Work or Wait becomes Wait when another config
     * arrives, and DONE always returns the status to Ready.
     */
    private enum Status {
        Ready,// 准备就绪
        Work,// 正在处理
        Wait// 正在处理，且有新配置等待处理
    }

    /**
     * Strips the "assets/" prefix, so "assets/a.zip" opens asset "a.zip". Streams are closed on an
     * IOException too.
     */
    private boolean downloadFromAsset(Context context, String zipUrl, File tempFile) {
        try {
            InputStream input = context.getAssets().open(zipUrl.substring("assets/".length()));
            copyToFile(input, tempFile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private Result<Boolean> download(List<BundleEntry> originEntries) {
        // 这里加一次过滤，下载之前的验证
        boolean result = true;
        String msg = null;
        // The loop does not stop at a failure, so every entry is tried; msg keeps the last
        // failure, e.g. an md5 failure followed by a download failure reports "download:download
        // failed".
        for (BundleEntry entry : originEntries) {
            // An entry whose preset zip already passes the check skips the network.
            if (beforeDownload(entry)) {
                // good to go
                continue;
            }
            if (downloadZip(entry)) {
                if (!afterDownload(entry)) {
                    result = false;
                    msg = "download:md5 verify failed";
                }
            } else {
                result = false;
                msg = "download:download failed";
            }
        }
        Result<Boolean> r = new Result<>();
        r.result = result;
        if (!result) {
            r.code = "failed";
            r.message = msg;
        }
        return r;
    }

    /**
     * True only when a zip is already attached and EncryptTool accepts it for this entry.
     */
    private boolean beforeDownload(BundleEntry entry) {
        // 预定义了zipEntity，并且验证正常的，不需要从网络拉
        return entry.zipEntity != null && new EncryptTool().valid(entry.zipEntity.get(), entry);
    }

    /**
     * 下载zip包，zipUrl以assets/开头时从assets中拷贝
     */
    public boolean downloadZip(BundleEntry entry) {
        if (entry == null) {
            return false;
        }
        if (TextUtils.isEmpty(entry.zipUrl)) {
            return false;
        }
        boolean fileDownloaded;
        // The zip path comes from the provider root, name and version, so downloading the same
        // version again writes over the same file.
        String zipFileName = FileNameTool.createZipFileName(BundleProvider.instance().root, entry.name, entry.version);
        File downloadFile = new File(zipFileName);
        if (entry.zipUrl.startsWith("assets/")) {
            fileDownloaded = downloadFromAsset(context, entry.zipUrl, downloadFile);
        } else {
            ZipDownloader downloader = new ZipDownloader(entry.zipUrl, downloadFile);
            fileDownloaded = downloader.download();
        }
        if (fileDownloaded) {
            // zipEntity is set only on success; afterDownload and unzip read it from here.
            entry.zipEntity = new OCacheZipEntity(downloadFile);
        }
        return fileDownloaded;
    }

    private boolean afterDownload(BundleEntry entry) {
        // 判断下载后的缓存包是否有效,主要用于下载后
        if (entry.zipEntity == null) {
            return false;
        }
        // A zip file that has vanished is treated like a failed download.
        if (entry.zipEntity.get() == null || !entry.zipEntity.get().exists()) {
            entry.zipEntity = null;
            return false;
        }
        boolean success = new EncryptTool().valid(entry.zipEntity.get(), entry);
        if (!success) {
            // 校验失败，删除zip
            Log.e(TAG, "md5 verify failed: " + entry.name + "@" + entry.version);
            // Deleting the bad file and clearing zipEntity makes a later run download it again
            // instead of reusing it.
            new FileTool().delete(entry.zipEntity.get());
            entry.zipEntity = null;
        }
        return success;
    }

    /**
     * All or nothing: the first entry without a zip or failing to unpack stops the loop, and the
     * folders unpacked so far are deleted.
     */
    public Result<Map<BundleEntry, OCacheFolderEntity>> unzip(List<BundleEntry> beList) {
        UnzipTool unzipTool = new UnzipTool();
        Map<BundleEntry, OCacheFolderEntity> results = new HashMap<>();
        boolean success = true;
        for (BundleEntry entry : beList) {
            if (entry.zipEntity == null || entry.zipEntity.get() == null) {
                success = false;
                break;
            }
            // Each entry gets its own version folder under the provider root.
            File outFolder = new File(FileNameTool.createVersionFolderName(BundleProvider.instance().root, entry.name, entry.version));
            boolean unzipped = unzipTool.unzip(entry.zipEntity.get(), outFolder);
            if (unzipped) {
                results.put(entry, new OCacheFolderEntity(outFolder));
            } else {
                success = false;
                break;
            }
        }

        // On failure the result map becomes null and the zips stay attached, so no entry is marked
        // ready.
        if (!success) {
            for (Map.Entry<BundleEntry, OCacheFolderEntity> entry : results.entrySet()) {
                entry.getValue().delete();
            }
            results = null;
        } else {
            for (BundleEntry entry : beList) {
                entry.ready = true;
                // Metadata is saved in the parent of the version folder, and only after every
                // entry has unpacked.
                entry.saveMetaData(results.get(entry).get().getParentFile());
                if (entry.zipEntity != null) {
                    // The unpacked zip is deleted and detached, so the entry now points only at
                    // its folder.
                    entry.zipEntity.delete();
                    entry.zipEntity = null;
                }
            }
        }
        Result<Map<BundleEntry, OCacheFolderEntity>> r = new Result<>();
        r.result = results;
        if (!success) {
            r.code = "failed";
            r.message = "unzip:failed";
            r.zips = dumpZips(beList);
        }
        return r;
    }

    private String dumpZips(List<BundleEntry> beList) {
        Map<String, String> data = new HashMap<>(beList.size());
        for (BundleEntry entry : beList) {
            data.put(entry.name, entry.version);
        }
        return JSON.toJSONString(data);
    }

    private static class ZipDownloader {
        private String url;
        private File file;

        ZipDownloader(String url, File file) {
            this.url = url;
            this.file = file;
        }

        boolean download() {
            // An empty URL, a missing target or a directory target fails without touching the
            // network.
            if (TextUtils.isEmpty(this.url) || this.file == null || this.file.isDirectory()) {
                // 无效的下载地址或目标文件地址
                return false;
            }
            try {
                if (!this.file.exists()) {
                    // The file is created up front; request() then writes over it.
                    this.file.createNewFile();
                }
                request();
                return true;
            } catch (Exception e) {
                // Any exception, such as a timeout, is logged and turned into false.
                Log.e("OCacheUpdater", "download zip failed,@url=" + this.url);
                e.printStackTrace();
                return false;
            }
        }

        File request() throws Exception {
            URLConnection conn = new URL(url).openConnection();
            // 15 s to connect; the 5 s read timeout applies to each wait for data, not to the
            // whole download.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(5000);
            conn.connect();
            copyToFile(conn.getInputStream(), this.file);
            return this.file;
        }
    }

    /** Copies the stream into the file; both are closed, on an IOException too. */
    private static void copyToFile(InputStream input, File file) throws IOException {
        try (BufferedInputStream in = new BufferedInputStream(input);
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            byte[] buffer = new byte[1024];
            // read returns -1 only at end of stream; each pass writes len bytes, possibly fewer
            // than 1024.
            int len = in.read(buffer);
            while (len != -1) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }
        }
    }

    /**
     * Fills "{key}" placeholders in each SDK and plugin package's urlPrefix, zipUrl and url from
     * hosts, e.g. hosts {"cdn":"H"} turns "{cdn}/p/" into "H/p/".
     */
    private void setPrefix(BundleConfigV2 config) {
        if (null == config) {
            return;
        }
        if (null == config.hosts) {
            return;
        }
        if (null != config.SDKs && config.SDKs.size() > 0) {
            for (BundleConfigV2.SDK sdk : config.SDKs) {
                for (Map.Entry<String, Object> entry : config.hosts.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue().toString())) {
                        // The test looks for the bare key in urlPrefix only; when it matches, the
                        // braced form is replaced in all three URLs, and otherwise zipUrl and url
                        // are left as they are.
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
                for (Map.Entry<String, Object> entry : config.hosts.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue().toString())) {
                        // Plugins follow the same rule as SDKs.
                        if (plugin.pkg.urlPrefix.contains(entry.getKey())) {
                            plugin.pkg.urlPrefix = plugin.pkg.urlPrefix.replace("{" + entry.getKey() + "}", entry
                                    .getValue().toString());
                            plugin.pkg.zipUrl = plugin.pkg.zipUrl.replace("{" + entry.getKey() + "}", entry.getValue()
                                    .toString());
                            plugin.pkg.url = plugin.pkg.url.replace("{" + entry.getKey() + "}", entry.getValue()
                                    .toString());
                        }
                    }
                }
            }
        }
    }
}
