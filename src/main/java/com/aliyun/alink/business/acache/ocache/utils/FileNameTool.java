/*
 * Builds the path strings for the offline cache layout: a root folder under the app cache
 * directory, a folder per module, and inside it a folder per version, a version.zip archive and a
 * metadata file named "i" plus the version. Each builder throws RuntimeException for a null
 * Context or folder or an empty name, and the three-argument builders and the module builder turn
 * the first "::" in a module name into "." before use.
 */
package com.aliyun.alink.business.acache.ocache.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class FileNameTool {
    /**
     * Leading and trailing slashes make the root end in a separator, e.g. cache dir /c gives
     * /c/ocache/.
     */
    final static String CACHE_FOLDER = "/ocache/";

    public static String createRootFolderName(Context context) {
        if (context == null) {
            throw new RuntimeException("Context is null");
        }
        return (context.getCacheDir().getPath() + CACHE_FOLDER);
    }

    public static String createModuleFolderName(File root, String moduleName) {
        if (root == null) {
            throw new RuntimeException("root is null");
        } else if (TextUtils.isEmpty(moduleName)) {
            throw new RuntimeException("moduleName is invalid");
        }
        // Only the first "::" is replaced: "a::b::c" becomes "a.b::c".
        if (moduleName.contains("::")) {
            moduleName = moduleName.replaceFirst("::", ".");
        }
        // The result ends with a separator, e.g. /r/a.b/.
        return (root.getAbsolutePath() + File.separator + moduleName + File.separator);
    }

    public static String createVersionFolderName(File moduleFile, String version) {
        if (moduleFile == null) {
            throw new RuntimeException("moduleFolder is null");
        } else if (TextUtils.isEmpty(version)) {
            throw new RuntimeException("version is invalid");
        }
        // e.g. module folder /r/mod and version 1.0.0 give /r/mod/1.0.0/.
        return (moduleFile.getAbsolutePath()
                + File.separator
                + version
                + File.separator);
    }

    public static String createVersionFolderName(File root, String moduleName, String version) {
        if (root == null) {
            throw new RuntimeException("root is null");
        } else if (TextUtils.isEmpty(moduleName)) {
            throw new RuntimeException("moduleName is invalid");
        } else if (TextUtils.isEmpty(version)) {
            throw new RuntimeException("version is invalid");
        }

        if (moduleName.contains("::")) {
            moduleName = moduleName.replaceFirst("::", ".");
        }
        return (root.getAbsolutePath()
                + File.separator
                + moduleName
                + File.separator
                + version
                + File.separator);
    }

    public static String createZipFileName(File root, String moduleName, String version) {
        if (root == null) {
            throw new RuntimeException("root is null");
        } else if (TextUtils.isEmpty(moduleName)) {
            throw new RuntimeException("moduleName is invalid");
        } else if (TextUtils.isEmpty(version)) {
            throw new RuntimeException("version is invalid");
        }
        if (moduleName.contains("::")) {
            moduleName = moduleName.replaceFirst("::", ".");
        }
        return (root.getAbsolutePath()
                + File.separator
                + moduleName
                + File.separator
                + version + ".zip");
    }

    /**
     * Takes the module folder itself, so no "::" handling is done: /r/mod and 1.0.0 give
     * /r/mod/1.0.0.zip.
     */
    public static String createZipFileName(File root, String version) {
        if (root == null) {
            throw new RuntimeException("root is null");
        } else if (TextUtils.isEmpty(version)) {
            throw new RuntimeException("version is invalid");
        }
        return (root.getAbsolutePath()
                + File.separator
                + version + ".zip");
    }

    public static String createMateDataFileName(File moduleFile, String version) {
        if (moduleFile == null) {
            throw new RuntimeException("moduleFile is null");
        } else if (TextUtils.isEmpty(version)) {
            throw new RuntimeException("version is invalid");
        }
        // e.g. /r/mod and 1.0.0 give /r/mod/i1.0.0; restoreMetaData accepts only names starting
        // with this "i".
        return (moduleFile.getAbsolutePath()
                + File.separator
                + "i"
                + version);
    }

    /**
     * One trailing separator is cut from the folder path and one leading separator from path, so a
     * single separator joins them: /r/mod/1.0.0 and "/js/a.js" give /r/mod/1.0.0/js/a.js.
     */
    public static String createFileName(File versionFolder, String path) {
        if (versionFolder == null) {
            throw new RuntimeException("versionFolder is null");
        } else if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("path is invalid");
        }
        String ver = versionFolder.getAbsolutePath();
        if (ver.endsWith(File.separator)) {
            ver = ver.substring(0, ver.length() - 1);
        }
        if (path.startsWith(File.separator)) {
            path = path.substring(1);
        }
        return (ver + File.separator + path);
    }
}
