/*
 * Holds one cached bundle's configuration and its local state. The constructors copy fields from a
 * BundleConfigV2 plugin or SDK or a BundleConfigV1 package. saveMetaData writes the whole object
 * as JSON into a file named "i" plus the version inside the module folder, and restoreMetaData
 * reads such a file back. findEntity then looks at disk under the module folder, and must run
 * after version and ready are set: a version folder becomes folderEntity only when ready is true,
 * and a version zip becomes zipEntity only when no folder was taken and its hash matches.
 * onDestroy removes both entities and the metadata file.
 */
package com.aliyun.alink.business.acache.ocache.bean;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.acache.ocache.utils.EncryptTool;
import com.aliyun.alink.business.acache.ocache.utils.FileNameTool;
import com.aliyun.alink.business.acache.ocache.utils.FileTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class BundleEntry {
    final static String TAG = "BundleEntry";
    /**
     * 线上配置
     */
    public String runtime;
    public String sdkVer;
    public String name;
    public String version;
    public String urlPrefix;
    public String zipUrl;
    public String md5;
    public String confId;
    /**
     * Copied by the plugin and V1 constructors and by restoreMetaData; the SDK constructor leaves
     * it 0.
     */
    public int isRequiredNew;
    /**
     * Set only by the SDK constructor or restoreMetaData; EntryTool.isBase treats it as base only
     * when it equals "true".
     */
    public String base;
    public String url;
    /**
     * script hash
     */
    public String sha256;
    /**
     * 本地状态
     */
    public boolean ready;
    public boolean expired;
    public long expiredTimeStamp;

    /**
     * Set only by findEntity, and only when no version folder was taken and the zip passed the
     * hash check.
     */
    public OCacheEntity zipEntity;
    /**
     * Declared volatile, so a value written on one thread is seen by available() on another
     * without locking.
     */
    public volatile OCacheEntity folderEntity;

    /**
     * Returns the entity's path, or the literal text "null" when the entity or its file is absent.
     */
    public String getZipFile() {
        return zipEntity == null ? "null" : zipEntity.dump();
    }

    public String getFolderFile() {
        return folderEntity == null ? "null" : folderEntity.dump();
    }

    public BundleEntry() {
    }

    /**
     * plugin.pkg must be non-null or this throws NullPointerException; only this constructor fills
     * confId together with sdkVer.
     */
    public BundleEntry(BundleConfigV2.Plugin plugin) {
        this.runtime = plugin.runtime;
        this.name = plugin.id;
        this.version = plugin.ver;
        this.sdkVer = plugin.sdkVer;
        this.urlPrefix = plugin.pkg.urlPrefix;
        this.zipUrl = plugin.pkg.zipUrl;
        this.md5 = plugin.pkg.md5;
        this.sha256 = plugin.pkg.sha256;
        this.confId = plugin.confId;
        this.url = plugin.pkg.url;
        this.isRequiredNew = plugin.isRequiredNew;
    }

    /**
     * sdk.pkg must be non-null; only this constructor fills base, which EntryTool.isBase reads.
     */
    public BundleEntry(BundleConfigV2.SDK sdk) {
        this.runtime = sdk.runtime;
        this.name = sdk.id;
        this.version = sdk.ver;
        this.urlPrefix = sdk.pkg.urlPrefix;
        this.zipUrl = sdk.pkg.zipUrl;
        this.md5 = sdk.pkg.md5;
        this.sha256 = sdk.pkg.sha256;
        this.url = sdk.pkg.url;
        this.base = sdk.base;
    }

    /**
     * Sets no sha256, so EncryptTool.valid falls back to md5 for entries built here.
     */
    public BundleEntry(BundleConfigV1.Package pkg) {
        this.name = pkg.name;
        this.version = pkg.version;
        this.zipUrl = pkg.zip;
        this.urlPrefix = pkg.urlPrefix;
        this.md5 = pkg.md5;
        this.isRequiredNew = pkg.isRequiredNew;
    }

    /**
     * 可用状态，如果已经有解压后的文件夹，则说明可用
     */
    public boolean available() {
        return folderEntity != null;
    }

    /**
     * 保存元数据到模块目录
     */
    public void saveMetaData(File root) {
        // The path is the module folder plus "i" plus version, e.g. /r/mod/i1.0.0; an empty
        // version throws RuntimeException.
        File metaData = new File(FileNameTool.createMateDataFileName(root, version));
        String data = JSON.toJSONString(this);
        // saveFile writes nothing when the JSON is empty and otherwise replaces any earlier
        // content.
        new FileTool().saveFile(metaData, data);
    }


    /**
     * 恢复元数据
     */
    public boolean restoreMetaData(File metaData) {
        //元文件必须有
        if (metaData.isFile()
                && metaData.getName().startsWith("i")
                && metaData.canRead()
                && metaData.length() != 0) {
            //格式必须对
            String data = new FileTool().readFile(metaData);
            // Reached only for a readable, non-empty regular file whose name starts with "i", the
            // prefix createMateDataFileName uses.
            if (TextUtils.isEmpty(data)) {
                return false;
            }
            try {
                // Any Exception or Error from parsing is printed and turned into false.
                BundleEntry cache = JSON.parseObject(data, BundleEntry.class);
                //必须有name
                if (TextUtils.isEmpty(cache.name)) {
                    return false;
                }
                //必须有version
                if (TextUtils.isEmpty(cache.version)) {
                    return false;
                }
                //必须有prefix
                if (TextUtils.isEmpty(cache.urlPrefix)) {
                    return false;
                }
                //进行赋值
                this.runtime = cache.runtime;
                this.name = cache.name;
                this.version = cache.version;
                this.sdkVer = cache.sdkVer;
                this.urlPrefix = cache.urlPrefix;
                this.zipUrl = cache.zipUrl;
                this.md5 = cache.md5;
                this.sha256 = cache.sha256;
                this.confId = cache.confId;
                this.isRequiredNew = cache.isRequiredNew;
                this.ready = cache.ready;
                this.base = cache.base;
                this.url = cache.url;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } catch (Error e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * The return value of File.delete is ignored, so a failed delete goes unnoticed.
     */
    void deleteMateData(File root) {
        File metaData = new File(FileNameTool.createMateDataFileName(root, version));
        try {
            metaData.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在指定的模块下，恢复可用状态
     */
    public void findEntity(File moduleFile) {
        // A null or missing module folder leaves both entities unchanged.
        if (moduleFile == null || !moduleFile.exists()) {
            return;
        }
        //先看版本目录是否存在
        if (ready) {
            // createVersionFolderName throws RuntimeException when version is empty, so version
            // must be restored first.
            File targetFolder = new File(FileNameTool.createVersionFolderName(moduleFile, version));
            if (targetFolder.exists() && targetFolder.isDirectory()) {
                this.folderEntity = new OCacheFolderEntity(targetFolder);
            }
        } else {
            // Without ready, a version folder is never turned into folderEntity and is removed
            // from disk instead.
            File targetFolder = new File(FileNameTool.createVersionFolderName(moduleFile, version));
            if (targetFolder.exists()) {
                //文件夹存在，但是ready为false，要清除
                new FileTool().delete(targetFolder);
                Log.d(TAG, "delete unready folder: " + targetFolder.getPath());
            }
        }
        //再看版本zip文件是否存在
        File targetzipFile = new File(FileNameTool.createZipFileName(moduleFile, version));
        if (targetzipFile.exists()) {
            //如果已经解压，则删除zip
            if (folderEntity != null) {
                new FileTool().delete(targetzipFile);
            } else {
                //进行验证
                if (!new EncryptTool().valid(targetzipFile, this)) {
                    //如果存在，却无效，删除
                    new FileTool().delete(targetzipFile);
                    return;
                }
                this.zipEntity = new OCacheZipEntity(targetzipFile);
            }
        }
    }


    /**
     * root is the module folder, used only to locate the metadata file after both entities are
     * deleted.
     */
    public void onDestroy(File root) {
        if (zipEntity != null) {
            zipEntity.delete();
        }
        if (folderEntity != null) {
            folderEntity.delete();
        }
        deleteMateData(root);
    }

    /**
     * 抽象的实体类，代表了离线资源实体
     */
    public static abstract class OCacheEntity {
        /**
         * The backing file or folder; dump() prints its path.
         */
        public abstract File get();

        public abstract void delete();

        /**
         * Opens a stream for a path inside the entity, or returns null when none can be served.
         */
        public abstract InputStream get(String filePath);

        public abstract String getFilePath(String filePath);

        String dump() {
            return get() == null ? "null" : get().getPath();
        }
    }

    /**
     * 基于压缩包的实体
     */
    public static class OCacheZipEntity extends OCacheEntity {
        /**
         * Stays null when the constructor rejects the file, so get() then returns null and dump()
         * gives "null".
         */
        private File zipFile;

        public OCacheZipEntity(File zipFile) {
            // Rejects a null or missing file and any name not ending in ".zip", only logging it.
            if (zipFile == null || !zipFile.exists() || !zipFile.getName().endsWith(".zip")) {
                Log.e("ZipEntity", "file is not exist");
            } else {
                this.zipFile = zipFile;
            }
        }

        @Override
        public File get() {
            return zipFile;
        }

        @Override
        public void delete() {
            // FileTool.delete returns false for a null file, so calling this twice does nothing
            // more.
            new FileTool().delete(zipFile);
            //置空
            zipFile = null;
        }

        @Override
        public InputStream get(String filePath) {
            // A zip entity serves no inner files; both lookups return null.
            return null;
        }

        @Override
        public String getFilePath(String filePath) {
            return null;
        }


    }

    /**
     * 基于文件夹的实体
     */
    public static class OCacheFolderEntity extends OCacheEntity {
        private File folder;

        /**
         * Unlike the zip entity, the folder is kept even when missing; lookups then fail in
         * getFile.
         */
        public OCacheFolderEntity(File folder) {
            if (folder == null || !folder.exists()) {
                Log.e("ZipEntity", "file is not exist");
            }
            this.folder = folder;
        }

        @Override
        public File get() {
            return folder;
        }


        @Override
        public void delete() {
            if (folder != null && folder.exists()) {
                new FileTool().delete(folder);
            }
        }

        @Override
        public InputStream get(String filePath) {
            File ret = getFile(filePath);
            if (ret != null) {
                try {
                    return new FileInputStream(ret);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public String getFilePath(String filePath) {
            // Returns an empty string, not null, when the file is not usable.
            File ret = getFile(filePath);
            if (ret != null) {
                return ret.getAbsolutePath();
            } else {
                return "";
            }
        }

        /**
         * Joins folder and path with one separator, e.g. folder /r/mod/1.0.0 and "/js/a.js" give
         * /r/mod/1.0.0/js/a.js. Only a readable regular file longer than zero bytes is returned;
         * an empty path makes createFileName throw, which is caught and gives null.
         */
        private File getFile(String filePath) {
            if (folder != null && folder.exists() && folder.isDirectory() && folder.canRead()) {
                try {
                    File ret = new File(FileNameTool.createFileName(folder, filePath));
                    //如果文件有问题
                    if (ret.exists() && ret.isFile() && ret.canRead() && ret.length() > 0) {
                        return ret;
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }
    }
}
