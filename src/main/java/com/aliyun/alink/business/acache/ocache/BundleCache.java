/*
 * Keeps an in-memory index of downloaded plugin and SDK bundles, grouped per package into lists of
 * BundleEntry, plus a map from package to its plugin config file path. The constructor rebuilds
 * the index on a background thread from the folders under BundleProvider's root, dropping
 * long-expired and surplus versions. Lookups find entries by package key, by URL prefix or by SDK
 * runtime and version. New remote configs (V1, V2 and its SDK list) merge into the index, flag or
 * unflag expiry, persist metadata and return the entries that are new or not yet available, and
 * onNewCache later attaches the downloaded folders. Accessors and update methods are synchronized
 * on the instance, and the private helpers are called only from inside them.
 */
package com.aliyun.alink.business.acache.ocache;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.acache.ocache.bean.BundleConfigV1;
import com.aliyun.alink.business.acache.ocache.bean.BundleConfigV2;
import com.aliyun.alink.business.acache.ocache.bean.BundleDetail;
import com.aliyun.alink.business.acache.ocache.bean.BundleEntry;
import com.aliyun.alink.business.acache.ocache.utils.EntryTool;
import com.aliyun.alink.business.acache.ocache.utils.FileNameTool;
import com.aliyun.alink.business.acache.ocache.utils.FileTool;
import com.aliyun.alink.business.acache.ocache.utils.VersionTool;
import com.aliyun.alink.utils.ALog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BundleCache {

    static final String TAG = "BundleCache";

    /**
     * Per package, the kept versions in preference order: after init the highest version comes
     * first and an optional available fallback second, while config merges append new versions at
     * the end. Lookups that take index 0 or the first available entry rely on this order.
     */
    private Map<String, List<BundleEntry>> caches = new HashMap<String, List<BundleEntry>>();

    private Map<String, String> configCache = new HashMap<String, String>(); //key是packageId, value是config.json路径

    /**
     * Loading runs on a new thread so construction does not wait on the disk scan; since init is
     * synchronized, lookups that reach the lock after the thread wait for it, while any made
     * before the thread takes the lock see an empty cache.
     */
    BundleCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    init();
                } catch (IOException e) {
                    ALog.e(TAG, "init cache failed, so delete all file");
                    e.printStackTrace();
                    // On an IOException the code calls BundleProvider's destroy; the maps may
                    // already hold the packages read before the failure.
                    BundleProvider.instance().destroy();
                }
                // Runs after success and failure alike; snapshot takes the lock again, which init
                // has released by then.
                ALog.d(TAG, "initialized, " + JSON.toJSONString(snapshot()));
            }
        }).start();
    }

    /**
     * Expects root/packageFolder/files: each plain file in a package folder is offered to
     * restoreMetaData as a possible entry, and the one named PLUGIN_CONFIG_FILE_NAME is recorded
     * as the package's config.
     */
    private synchronized void init() throws IOException {
        File rootFolder = BundleProvider.instance().root;
        // The mkdir result is ignored; if root still is not a readable directory, listFiles
        // returns null and init ends with an empty cache.
        rootFolder.mkdir();
        File[] packageFolders = rootFolder.listFiles();
        if (packageFolders == null) {
            return;
        }

        for (File packageFolder : packageFolders) {
            List<BundleEntry> list = new ArrayList<>();
            File[] entryFolders = packageFolder.listFiles();
            if (entryFolders != null && entryFolders.length != 0) {
                for (File versionFolder : entryFolders) {
                    // Subdirectories are skipped; only plain files are offered to restoreMetaData.
                    if (versionFolder.isDirectory()) {
                        continue;
                    }
                    BundleEntry bundleEntry = new BundleEntry();
                    if (bundleEntry.restoreMetaData(versionFolder)) {
                        bundleEntry.findEntity(packageFolder);
                        // 过期超过7天则删除
                        if (bundleEntry.expired && System.currentTimeMillis() - bundleEntry.expiredTimeStamp > BundleProvider.EXPIRED_LIMIT) {
                            // The continue also skips the config-file check below for this file.
                            bundleEntry.onDestroy(packageFolder);
                            continue;
                        }
                        list.add(bundleEntry);
                    }
                    // Recorded even when restoreMetaData rejected the file;
                    // getPluginConfigFilePath re-checks existence and size on every read, so a
                    // path here is no proof the file is still there.
                    if (BundleProvider.PLUGIN_CONFIG_FILE_NAME.equals(versionFolder.getName())) {
                        configCache.put(packageFolder.getName(), versionFolder.getPath());
                    }
                }

                // A package with no usable entry has its whole folder passed to FileTool for
                // deletion and is left out of caches.
                if (list.isEmpty()) {
                    FileTool fileTool = new FileTool();
                    fileTool.delete(packageFolder);
                    continue;
                }

                // Pruning runs only when more than one version survived and the first restored
                // entry is not a base entry per EntryTool; a single entry, or a list led by a base
                // entry, is stored as read.
                if (list.size() > 1 && !EntryTool.isBase(list.get(0))) {
                    /**
                     * 如果当前插件有两个或以上版本：
                     * 1、选择一个版本最大的作为最终结果
                     * 2、如果最大版本不可用且不是强制更新，保留一个可用的最高版本
                     * 3、然后删除其他版本
                     */
                    BundleEntry finalEntry = null;
                    // Stays null unless the highest version is unavailable and not isRequiredNew
                    // == 1.
                    BundleEntry availableEntry = null;
                    //取得当前最高版本
                    for (BundleEntry bundleEntry : list) {
                        // A true VersionTool.compare(candidate, current) replaces the pick, so
                        // after the loop finalEntry is the entry ranked highest.
                        if (finalEntry == null) {
                            finalEntry = bundleEntry;
                        } else if (VersionTool.compare(bundleEntry.version, finalEntry.version)) {
                            finalEntry = bundleEntry;
                        }
                    }

                    // 最高版本不可用且不是强制更新时，找出可用的最高版本
                    if (finalEntry != null && finalEntry.isRequiredNew != 1 && !finalEntry.available()) {
                        for (BundleEntry bundleEntry : list) {
                            if (bundleEntry == finalEntry) {
                                continue;
                            }
                            if (bundleEntry.available()) {
                                if (availableEntry == null) {
                                    availableEntry = bundleEntry;
                                } else if (VersionTool.compare(bundleEntry.version, availableEntry.version)) {
                                    availableEntry = bundleEntry;
                                }
                            }
                        }
                    }

                    // Example: versions 1.0 and 1.2 available, 1.3 unavailable with isRequiredNew
                    // 0 gives finalEntry 1.3 and availableEntry 1.2, so only 1.0 is destroyed; had
                    // 1.3 been isRequiredNew 1, 1.0 and 1.2 would both go.
                    for (BundleEntry bundleEntry : list) {
                        if (bundleEntry != finalEntry && bundleEntry != availableEntry) {
                            bundleEntry.onDestroy(packageFolder);
                        }
                    }

                    // Rebuilt so the highest version sits at index 0 and the fallback, if any,
                    // after it; getEntryByKey then serves the fallback until the highest becomes
                    // available.
                    list.clear();
                    if (finalEntry != null) {
                        list.add(finalEntry);
                    }
                    if (availableEntry != null) {
                        list.add(availableEntry);
                    }
                }
                // Keyed by the entry's own name, not the folder name; two folders whose first
                // entries share a name leave only the one listed later in caches.
                caches.put(list.get(0).name, list);
            }
        }
    }

    /**
     * Returns the first available entry in list order, so with [highest, fallback] the highest
     * wins once available; an empty key, an unknown package or a list with nothing available gives
     * null.
     */
    synchronized BundleEntry getEntryByKey(String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            return null;
        }
        if (caches.containsKey(packageId) && caches.get(packageId) != null && !caches.get(packageId).isEmpty()) {
            for (BundleEntry entry : caches.get(packageId)) {
                if (entry.available()) {
                    return entry;
                }
            }
            return null;
        }
        return null;
    }

    //获取SDK的基础插件版本
    synchronized BundleEntry getSDKDetail(String sdkVersion, String bundleVersion) {
        // Scans packages in HashMap order for base entries whose runtime equals sdkVersion and,
        // for the first package that has one, returns its highest-ranked such entry that
        // verCompare accepts against bundleVersion; an empty bundleVersion accepts any. Example:
        // base entries 2.6 and 2.4 for runtime "3.0" with bundleVersion "2.5" return 2.6 (same
        // major, 5 ≤ 6).
        if (TextUtils.isEmpty(sdkVersion)) {
            return null;
        }

        for (Map.Entry<String, List<BundleEntry>> entry : caches.entrySet()) {
            List<BundleEntry> bundleEntries = entry.getValue();
            if (bundleEntries == null || bundleEntries.isEmpty()) {
                continue;
            }
            // A copy is sorted, so the cached order that lookups taking index 0 rely on is kept.
            bundleEntries = new ArrayList<>(bundleEntries);

            //对bundleEntries按版本号从high到low排序，保证择优
            Collections.sort(bundleEntries, new Comparator<BundleEntry>() {
                @Override
                public int compare(BundleEntry o1, BundleEntry o2) {
                    // Ordering follows VersionTool.compare, highest first, so "1.3.0" sorts above
                    // "1.2.10".
                    return VersionTool.compare(o2.version, o1.version)
                            ? (VersionTool.compare(o1.version, o2.version) ? 0 : 1) : -1;
                }
            });

            BundleEntry matchEntry = null;
            for (BundleEntry bundleEntry : bundleEntries) {
                // Once a base entry for this runtime is found, the inner loop picks the first
                // base entry of the same runtime in the sorted list whose version matches.
                if (bundleEntry != null && EntryTool.isBase(bundleEntry) && sdkVersion.equals(bundleEntry.runtime)) {
                    for (BundleEntry candidate : bundleEntries) {
                        if (EntryTool.isBase(candidate) && sdkVersion.equals(candidate.runtime) && verCompare(bundleVersion, candidate.version)) {
                            matchEntry = candidate;
                            break;
                        }
                    }
                }

                if (matchEntry != null) {
                    break;
                }
            }

            // When no base entry of this package passes, the next package is tried.
            if (matchEntry != null) {
                return matchEntry;
            }
        }
        return null;
    }

    /**
     * Finds the package whose first entry's urlPrefix matches the URL under either scheme, then
     * returns its first available entry.
     */
    synchronized BundleEntry getEntryByUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String http = "";
        String https = "";

        if (url.startsWith("http://")) {
            https = "https://" + url.substring(7);
        } else if (url.startsWith("https://")) {
            http = "http://" + url.substring(8);
        }

        List<BundleEntry> entries = null;

        for (Map.Entry<String, List<BundleEntry>> entry : caches.entrySet()) {
            List<BundleEntry> candidates = entry.getValue();
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }
            BundleEntry first = candidates.get(0);
            if (first == null) {
                continue;
            }
            // Only each package's first entry prefix is compared, and the first match in HashMap
            // order wins even if another package has a longer matching prefix.
            String urlPrefix = first.urlPrefix;
            if (urlPrefix != null && (url.startsWith(urlPrefix) || http.startsWith(urlPrefix) || https.startsWith(urlPrefix))) {
                entries = candidates;
                break;
            }
        }

        if (entries != null && !entries.isEmpty()) {
            // A matched package with nothing available gives null; other packages are not tried.
            for (BundleEntry entry : entries) {
                if (!entry.available()) {
                    continue;
                }
                return entry;
            }
        }
        return null;
    }

    /**
     * Same package matching as getEntryByUrl, but returns the list's first entry whether or not it
     * is available.
     */
    synchronized BundleEntry getEntryByUrlWithoutCheckAvailable(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String http = "";
        String https = "";

        if (url.startsWith("http://")) {
            https = "https://" + url.substring(7);
        } else if (url.startsWith("https://")) {
            http = "http://" + url.substring(8);
        }

        List<BundleEntry> entries = null;

        for (Map.Entry<String, List<BundleEntry>> entry : caches.entrySet()) {
            List<BundleEntry> candidates = entry.getValue();
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }
            BundleEntry first = candidates.get(0);
            if (first == null) {
                continue;
            }
            String urlPrefix = first.urlPrefix;
            if (urlPrefix != null && (url.startsWith(urlPrefix) || http.startsWith(urlPrefix) || https.startsWith(urlPrefix))) {
                entries = candidates;
                break;
            }
        }

        if (entries != null && !entries.isEmpty()) {
            return entries.get(0);
        }
        return null;
    }

    /**
     * Looks only inside the named package and tests each entry's own urlPrefix under both schemes,
     * returning the first match in list order, available or not.
     */
    synchronized BundleEntry getEntrylWithoutCheckAvailable(String packageName, String url) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(url)) {
            return null;
        }
        if (caches.containsKey(packageName) && caches.get(packageName) != null && !caches.get(packageName).isEmpty()) {
            List<BundleEntry> entries = caches.get(packageName);

            String http = "";
            String https = "";

            if (url.startsWith("http://")) {
                https = "https://" + url.substring(7);
            } else if (url.startsWith("https://")) {
                http = "http://" + url.substring(8);
            }

            BundleEntry result = null;

            for (BundleEntry entry : entries) {
                if (entry == null) {
                    continue;
                }
                String urlPrefix = entry.urlPrefix;
                if (urlPrefix != null && (url.startsWith(urlPrefix) || http.startsWith(urlPrefix) || https.startsWith(urlPrefix))) {
                    result = entry;
                    break;
                }
            }

            return result;
        }
        return null;
    }

    /**
     * Returns a new ArrayList holding the same entry objects, so callers can reorder or shrink it
     * without touching the cache, while changes to the entries themselves are shared.
     */
    synchronized List<BundleEntry> getEntryByKeyWithoutCheckAvailable(String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            return null;
        }
        if (caches.containsKey(packageId) && caches.get(packageId) != null && !caches.get(packageId).isEmpty()) {
            List<BundleEntry> entries = caches.get(packageId);

            return new ArrayList<>(entries);
        }
        return null;
    }

    /**
     * Like getEntrylWithoutCheckAvailable, but the matched entry is returned only if available;
     * when it is not, later entries whose prefixes also match are not tried and the result is
     * null.
     */
    synchronized BundleEntry getEntry(String packageName, String url) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(url)) {
            return null;
        }
        if (caches.containsKey(packageName) && caches.get(packageName) != null && !caches.get(packageName).isEmpty()) {
            List<BundleEntry> entries = caches.get(packageName);

            String http = "";
            String https = "";

            if (url.startsWith("http://")) {
                https = "https://" + url.substring(7);
            } else if (url.startsWith("https://")) {
                http = "http://" + url.substring(8);
            }

            BundleEntry result = null;

            for (BundleEntry entry : entries) {
                if (entry == null) {
                    continue;
                }
                String urlPrefix = entry.urlPrefix;
                if (urlPrefix != null && (url.startsWith(urlPrefix) || http.startsWith(urlPrefix) || https.startsWith(urlPrefix))) {
                    result = entry;
                    break;
                }
            }

            if (result == null) {
                return null;
            } else {
                BundleEntry availableEntity = null;
                if (result.available()) {
                    availableEntity = result;
                }
                return availableEntity;
            }
        }
        return null;
    }

    /**
     * Returns the recorded path only when the file exists and is non-empty at call time; an
     * unrecorded, missing or empty file gives null.
     */
    synchronized String getPluginConfigFilePath(String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            return null;
        }
        String path = configCache.get(packageId);
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File jsonFile = new File(path);
        if (jsonFile.exists() && jsonFile.length() > 0) {
            return path;
        }
        return null;
    }

    /**
     * Finds the package as getEntryByUrl does and describes its first available entry; if none is
     * available it still describes index 0, so a matched package always yields a detail and null
     * means no prefix matched.
     */
    synchronized BundleDetail getPluginDetail(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String http = "";
        String https = "";

        if (url.startsWith("http://")) {
            https = "https://" + url.substring(7);
        } else if (url.startsWith("https://")) {
            http = "http://" + url.substring(8);
        }

        List<BundleEntry> entries = null;

        for (Map.Entry<String, List<BundleEntry>> entry : caches.entrySet()) {
            List<BundleEntry> candidates = entry.getValue();
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }
            BundleEntry first = candidates.get(0);
            if (first == null) {
                continue;
            }
            String urlPrefix = first.urlPrefix;
            if (urlPrefix != null && (url.startsWith(urlPrefix) || http.startsWith(urlPrefix) || https.startsWith(urlPrefix))) {
                entries = candidates;
                break;
            }
        }

        if (entries != null && !entries.isEmpty()) {
            for (BundleEntry entry : entries) {
                if (!entry.available()) {
                    continue;
                }
                BundleDetail bundleDetail = new BundleDetail();
                bundleDetail.runtime = entry.runtime;
                bundleDetail.id = entry.name;
                bundleDetail.ver = entry.version;
                bundleDetail.sdkVer = entry.sdkVer;
                bundleDetail.confId = entry.confId;
                return bundleDetail;
            }
            //没有可用版本时，返回entries[0]的信息
            BundleEntry entry = entries.get(0);
            BundleDetail bundleDetail = new BundleDetail();
            bundleDetail.runtime = entry.runtime;
            bundleDetail.id = entry.name;
            bundleDetail.ver = entry.version;
            bundleDetail.sdkVer = entry.sdkVer;
            bundleDetail.confId = entry.confId;
            return bundleDetail;
        }
        return null;
    }

    /**
     * Empties both in-memory maps only; this method touches nothing on disk.
     */
    synchronized void clear() {
        caches.clear();
        configCache.clear();
    }

    /**
     * Flattens all packages into one new list holding the same entry objects, in HashMap iteration
     * order.
     */
    synchronized List<BundleEntry> snapshot() {
        List<BundleEntry> bundleEntries = new ArrayList<BundleEntry>();
        for (Map.Entry<String, List<BundleEntry>> entry : caches.entrySet()) {
            bundleEntries.addAll(entry.getValue());
        }
        return bundleEntries;
    }

    /**
     * Two passes: each cached package is matched by name to a config item, reconciled by
     * onHitPackageV1 and unflagged, or flagged expired with the current time if the config no
     * longer lists it; then items that matched nothing get a folder, saved metadata and a fresh
     * one-entry list.
     */
    synchronized List<BundleEntry> onNewConfigV1(BundleConfigV1 configScheme) {
        List<BundleEntry> newEntities = new ArrayList<BundleEntry>();
        List<BundleConfigV1.Package> needUpdate = new ArrayList<>(configScheme.packages.items.size());
        Map<String, List<BundleEntry>> caches = this.caches; // 原有缓存
        for (Map.Entry<String, List<BundleEntry>> packge : caches.entrySet()) { // 遍历原有缓存
            String packageName = packge.getKey();
            List<BundleEntry> remotes = packge.getValue();

            BundleConfigV1.Package target = null;
            // The first item with the package's name wins; a later item with the same name never
            // enters needUpdate, so the second pass treats it as new and its put replaces the
            // package's whole list.
            for (BundleConfigV1.Package item : configScheme.packages.items) { // 遍历新的配置
                if (!TextUtils.equals(item.name, packageName)) {
                    continue;
                }
                
                target = item;
                break;
            }

            if (target != null) {
                needUpdate.add(target);

                // 判断是否需要回退版本
                BundleEntry newEntry = onHitPackageV1(remotes, target);
                if (newEntry != null) {
                    newEntities.add(newEntry);
                }

                // 命中的包取消过期标记
                for (BundleEntry entry : remotes) {
                    if (!entry.expired) {
                        continue;
                    }
                    // Only entries that were flagged are rewritten, so unchanged metadata is not
                    // saved again.
                    entry.expired = false;
                    entry.expiredTimeStamp = 0;
                    entry.saveMetaData(new File(FileNameTool.createModuleFolderName(BundleProvider.instance().root, entry.name)));
                }
            } else {
                for (BundleEntry entry : remotes) {
                    if (entry.expired) {
                        continue;
                    }
                    entry.expired = true;
                    // This timestamp is what init compares with BundleProvider.EXPIRED_LIMIT on a
                    // later start; entries already flagged keep their first timestamp, so repeated
                    // configs without the package do not extend it.
                    entry.expiredTimeStamp = System.currentTimeMillis();
                    entry.saveMetaData(new File(FileNameTool.createModuleFolderName(BundleProvider.instance().root, entry.name)));
                }
            }
        }

        // Skipped when every config item matched a cached package. New packages are put only after
        // the loop over caches.entrySet() ends, because adding keys to a HashMap while iterating
        // it throws ConcurrentModificationException.
        if (needUpdate.size() < configScheme.packages.items.size()) {
            List<BundleConfigV1.Package> temp = new LinkedList<>(configScheme.packages.items);
            for (BundleConfigV1.Package item : needUpdate) {
                temp.remove(item);
            }

            for (BundleConfigV1.Package item : temp) {
                try {
                    File folder = new File(FileNameTool.createModuleFolderName(BundleProvider.instance().root, item.name));
                    if (!folder.exists()) {
                        if (!folder.mkdir()) {
                            ALog.e(TAG, "can not create folder for " + folder.getPath());
                            // A folder that cannot be created stops the pass and empties the
                            // returned list, including entries gathered in the first pass, while
                            // changes already made to caches and disk remain.
                            newEntities.clear();
                            break;
                        }
                    }

                    BundleEntry entry = new BundleEntry(item);
                    entry.saveMetaData(folder); // 保存信息到本地
                    List<BundleEntry> bundleEntries = new LinkedList<>();
                    bundleEntries.add(entry);
                    caches.put(item.name, bundleEntries);
                    newEntities.add(entry);
                } catch (Exception e) {
                    // An exception skips only this item; if it comes from saveMetaData, the
                    // package is never put into caches.
                    e.printStackTrace();
                }
            }
        }

        StringBuilder builder = new StringBuilder("onNewConfig:[");
        for (BundleEntry entry : newEntities) {
            builder.append(JSON.toJSONString(entry));
            builder.append(",");
        }
        builder.append("]");
        ALog.d(TAG, builder.toString());
        return newEntities;
    }

    /**
     * An entry with exactly the target version is a hit and is returned if not yet available; with
     * isRequiredNew == 1, entries VersionTool.compare ranks below the target are destroyed and
     * dropped; without a hit, a new target entry is saved and appended. Example: cached [1.2
     * available], target 1.3 required: 1.2 is destroyed, the list becomes [1.3], and 1.3 is
     * returned.
     */
    private BundleEntry onHitPackageV1(List<BundleEntry> entries, BundleConfigV1.Package target) {
        List<BundleEntry> mayDestroy = new ArrayList<>(1);
        BundleEntry newEntry = null;
        boolean hit = false;
        for (BundleEntry entry : entries) {
            if (TextUtils.equals(entry.version, target.version)) { //如果目标版本已经在缓存里
                if (!entry.available()) { // 并且目标不可用，那就需要下载
                    newEntry = entry;
                }
                hit = true;
            } else if (VersionTool.compare(target.version, entry.version) && target.isRequiredNew == 1) {
                mayDestroy.add(entry);
            }
        }

        File modleFolder = new File(FileNameTool.createModuleFolderName(BundleProvider.instance().root, target.name));
        // Removal waits until the scan ends because removing from entries inside its for-each
        // would throw ConcurrentModificationException.
        if (!mayDestroy.isEmpty()) {
            for (BundleEntry entry : mayDestroy) {
                entry.onDestroy(modleFolder);
                entries.remove(entry);
            }
        }

        if (!hit) {
            newEntry = new BundleEntry(target);
            newEntry.saveMetaData(modleFolder);
            // Appended at the end, so an older available entry at index 0 keeps serving
            // getEntryByKey until onNewCache trims the list to the downloaded entry.
            entries.add(newEntry);
        }
        ALog.d(TAG, "onHitPackage:" + (newEntry == null ? "null" : JSON.toJSONString(mayDestroy)));
        return newEntry;
    }

    /**
     * Same two-pass merge as onNewConfigV1, matching appConf.plugins by id and ver, then merging
     * the SDK list when present and adding its results to the returned list.
     */
    public synchronized List<BundleEntry> onNewConfigV2(final BundleConfigV2 configScheme) {
        List<BundleEntry> newEntities = new ArrayList<BundleEntry>();
        List<BundleConfigV2.Plugin> needUpdate = new ArrayList<>(configScheme.appConf.plugins.size());
        Map<String, List<BundleEntry>> caches = this.caches; // 原有缓存
        for (Map.Entry<String, List<BundleEntry>> packge : caches.entrySet()) { // 遍历原有缓存
            String packageName = packge.getKey();
            List<BundleEntry> remotes = packge.getValue();

            BundleConfigV2.Plugin target = null;
            for (BundleConfigV2.Plugin item : configScheme.appConf.plugins) { // 遍历新的配置
                if (!TextUtils.equals(item.id, packageName)) {
                    continue;
                }
                target = item;
                break;
            }

            if (target != null) {
                needUpdate.add(target);

                // 判断是否需要回退版本
                BundleEntry newEntry = onHitPackageV2(remotes, target);
                if (newEntry != null) {
                    newEntities.add(newEntry);
                }

                // 命中的包取消过期标记
                for (BundleEntry entry : remotes) {
                    if (!entry.expired) {
                        continue;
                    }
                    entry.expired = false;
                    entry.expiredTimeStamp = 0;
                    entry.saveMetaData(new File(FileNameTool.createModuleFolderName(BundleProvider.instance().root, entry.name)));
                }
            } else {
                for (BundleEntry entry : remotes) {
                    if (entry.expired) {
                        continue;
                    }
                    entry.expired = true;
                    entry.expiredTimeStamp = System.currentTimeMillis();
                    entry.saveMetaData(new File(FileNameTool.createModuleFolderName(BundleProvider.instance().root, entry.name)));
                }
            }
        }

        if (needUpdate.size() < configScheme.appConf.plugins.size()) {
            List<BundleConfigV2.Plugin> temp = new LinkedList<>(configScheme.appConf.plugins);
            for (BundleConfigV2.Plugin item : needUpdate) {
                temp.remove(item);
            }

            for (BundleConfigV2.Plugin item : temp) {
                try {
                    File folder = new File(FileNameTool.createModuleFolderName(BundleProvider.instance().root, item.id));
                    if (!folder.exists()) {
                        if (!folder.mkdir()) {
                            ALog.e(TAG, "can not create folder for " + folder.getPath());
                            // The SDK step below still runs after this break, so the returned list
                            // may then hold only SDK entries.
                            newEntities.clear();
                            break;
                        }
                    }

                    BundleEntry entry = new BundleEntry(item);
                    entry.saveMetaData(folder); // 保存信息到本地
                    List<BundleEntry> bundleEntries = new LinkedList<>();
                    bundleEntries.add(entry);
                    caches.put(item.id, bundleEntries);
                    newEntities.add(entry);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // SDKs处理
        if (configScheme.SDKs != null) {
            // onSDKNewConfig is synchronized on this same instance; the monitor is re-entrant, so
            // the call proceeds while the lock is held.
            newEntities.addAll(onSDKNewConfig(configScheme));
        }

        StringBuilder builder = new StringBuilder("onNewConfig:[");
        for (BundleEntry entry : newEntities) {
            builder.append(JSON.toJSONString(entry));
            builder.append(",");
        }
        builder.append("]");
        ALog.d(TAG, builder.toString());
        return newEntities;
    }

    /**
     * Same reconciliation as onHitPackageV1, using the plugin's id, ver and isRequiredNew.
     */
    private BundleEntry onHitPackageV2(List<BundleEntry> entries, BundleConfigV2.Plugin target) {
        List<BundleEntry> mayDestroy = new ArrayList<>(1);
        BundleEntry newEntry = null;
        boolean hit = false;
        for (BundleEntry entry : entries) {
            if (TextUtils.equals(entry.version, target.ver)) {
                if (!entry.available()) { // 并且目标不可用，那就需要下载
                    newEntry = entry;
                }
                hit = true;
            } else if (VersionTool.compare(target.ver, entry.version) && target.isRequiredNew == 1) {
                mayDestroy.add(entry);
            }
        }

        File modleFolder = new File(FileNameTool.createModuleFolderName(BundleProvider.instance().root, target.id));
        if (!mayDestroy.isEmpty()) { // 需要销毁高版本的缓存
            for (BundleEntry entry : mayDestroy) {
                entry.onDestroy(modleFolder);
                entries.remove(entry);
            }
        }

        if (!hit) {
            newEntry = new BundleEntry(target);
            newEntry.saveMetaData(modleFolder);
            entries.add(newEntry);
        }
        ALog.d(TAG, "onHitPackage:" + (newEntry == null ? "null" : JSON.toJSONString(mayDestroy)));
        return newEntry;
    }

    // SDKs信息处理
    public synchronized List<BundleEntry> onSDKNewConfig(final BundleConfigV2 configScheme) {
        // Merges SDKs into the same caches map as plugins, keyed by SDK id. Unlike the plugin
        // merges it never flags or clears expiry and never destroys older versions, so an SDK
        // package can hold several versions that getSDKDetail chooses among.
        List<BundleEntry> newEntities = new ArrayList<BundleEntry>();
        List<BundleConfigV2.SDK> sdks = configScheme.SDKs;
        List<BundleConfigV2.SDK> needUpdate = new ArrayList<>(sdks.size());
        Map<String, List<BundleEntry>> caches = this.caches; // 原有缓存
        for (Map.Entry<String, List<BundleEntry>> packge : caches.entrySet()) { // 遍历原有缓存
            String packageName = packge.getKey();
            List<BundleEntry> remotes = packge.getValue();

            // No break here: every SDK item with this id is reconciled against the same list, so
            // two items with different versions for one id can each add an entry.
            for (BundleConfigV2.SDK item : sdks) { // 遍历新的配置
                if (!TextUtils.equals(item.id, packageName)) {
                    continue;
                }
                needUpdate.add(item);

                // 判断是否需要回退版本
                BundleEntry newEntry = onHitSDKPlugin(remotes, item);
                if (newEntry != null) {
                    newEntities.add(newEntry);
                }
            }
        }

        if (needUpdate.size() < sdks.size()) {
            List<BundleConfigV2.SDK> temp = new LinkedList<>(sdks);
            for (BundleConfigV2.SDK item : needUpdate) {
                temp.remove(item);
            }

            for (BundleConfigV2.SDK item : temp) {
                try {
                    File folder = new File(FileNameTool.createModuleFolderName(BundleProvider.instance().root, item.id));
                    if (!folder.exists()) {
                        if (!folder.mkdir()) {
                            Log.e(TAG, "can not create folder for " + folder.getPath());
                            newEntities.clear();
                            break;
                        }
                    }

                    BundleEntry entry = new BundleEntry(item);
                    entry.saveMetaData(folder); // 保存信息到本地
                    // Both branches leave the entry in caches: appended to an existing non-empty
                    // list for the id, otherwise in a new list that replaces any empty one.
                    if (caches != null && caches.size() > 0) {
                        List<BundleEntry> bundleEntries = caches.get(item.id);
                        if (bundleEntries != null && bundleEntries.size() > 0) { //已经存在同名插件则追加
                            bundleEntries.add(entry);
                        } else { //不存在同名插件
                            bundleEntries = new LinkedList<>();
                            bundleEntries.add(entry);
                            caches.put(item.id, bundleEntries);
                        }
                    } else {
                        List<BundleEntry> bundleEntries = new LinkedList<>();
                        bundleEntries.add(entry);
                        caches.put(item.id, bundleEntries);
                    }

                    newEntities.add(entry);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        StringBuilder builder = new StringBuilder("onNewConfig:[");
        for (BundleEntry entry : newEntities) {
            builder.append(JSON.toJSONString(entry));
            builder.append(",");
        }
        builder.append("]");
        Log.d(TAG, builder.toString());
        return newEntities;
    }

    /**
     * A hit needs exactly the target version and is returned only if unavailable; otherwise a new
     * entry is saved and appended. Entries ranked below the target are gathered in others only for
     * the log line, and none is removed.
     */
    private BundleEntry onHitSDKPlugin(List<BundleEntry> entries, BundleConfigV2.SDK target) {
        List<BundleEntry> others = new ArrayList<>();
        BundleEntry newEntry = null;
        boolean hit = false;
        for (BundleEntry entry : entries) {
            if (TextUtils.equals(entry.version, target.ver)) {
                hit = true;
                if (!entry.available()) { // 并且目标不可用，那就需要下载
                    newEntry = entry;
                }
            } else if (VersionTool.compare(target.ver, entry.version)) {
                others.add(entry);
            }
        }

        File modleFolder = new File(FileNameTool.createModuleFolderName(BundleProvider.instance().root, target.id));
        if (!hit) {
            newEntry = new BundleEntry(target);
            newEntry.saveMetaData(modleFolder);
            entries.add(newEntry);
        }
        ALog.d(TAG, "onHitPackage:" + (newEntry == null ? "null" : JSON.toJSONString(others)));
        return newEntry;
    }

    // 为缓存中的条目设置目录信息
    synchronized void onNewCache(Map<BundleEntry, BundleEntry.OCacheFolderEntity> folders) {
        // Attaches downloaded folders to their entries; each entry must still be in the list
        // cached under its name, checked with List.contains. A non-base entry in a list of several
        // becomes the only one kept in memory, dropping the fallback and older versions, and
        // entries no longer cached get no folder, only an error log.
        Map<String, List<BundleEntry>> caches = this.caches;
        for (Map.Entry<BundleEntry, BundleEntry.OCacheFolderEntity> entry : folders.entrySet()) {
            BundleEntry bundleEntry = entry.getKey();
            BundleEntry.OCacheFolderEntity folderEntity = entry.getValue();
            List<BundleEntry> current = caches.get(bundleEntry.name);
            if (current != null && !current.isEmpty() && current.contains(bundleEntry)) {
                if (current.size() > 1 && !EntryTool.isBase(bundleEntry)) {
                    current.clear();
                    current.add(bundleEntry);
                }
                bundleEntry.folderEntity = folderEntity;
            } else {
                ALog.e(TAG, "Oh, My God, there is something wrong");
            }
        }
    }

    // 更新config列表
    synchronized void updateConfig(String key, String path) {
        // Overwrites any earlier path for the key; the path is not checked until
        // getPluginConfigFilePath reads it.
        configCache.put(key, path);
    }

    synchronized SparseArray<String> buildDescription() {
        final SparseArray<String> description = new SparseArray<>();
        Map<String, List<BundleEntry>> source = caches;
        for (Map.Entry<String, List<BundleEntry>> entry : source.entrySet()) {
            List<BundleEntry> v = entry.getValue();
            if (v.isEmpty()) {
                continue;
            }

            if (!v.get(0).available()) {
                continue;
            }

            BundleEntry current = null;
            current = v.get(0);
        }
        return description;
    }

    /**
     * Accepts ver when curVer is empty; otherwise both must share the first dot-separated segment
     * and curVer's second segment must be numerically at most ver's, later segments ignored.
     * Example: curVer "2.5" passes against "2.7.1" (2 = 2, 5 ≤ 7) and fails against "2.4" or
     * "3.9". Both strings need at least two segments with an integer second segment.
     */
    private boolean verCompare(String curVer, String ver) {
        if (TextUtils.isEmpty(curVer)) return true;
        if (TextUtils.isEmpty(ver)) return false;
        String[] curVerArr = curVer.split("\\.");
        String[] verArr = ver.split("\\.");
        return curVerArr != null && curVerArr.length > 0 && verArr != null && verArr.length > 0
                && curVerArr[0].equals(verArr[0]) && Integer.valueOf(curVerArr[1]) <= Integer.valueOf(verArr[1]);
    }

}
