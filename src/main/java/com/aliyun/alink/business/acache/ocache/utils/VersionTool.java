/*
 * Decides whether version dest is at least version src by comparing their first three
 * dot-separated numbers in order, after dropping any "-debug" suffix.
 */
package com.aliyun.alink.business.acache.ocache.utils;

import android.text.TextUtils;

public class VersionTool {
    private static final String TAG = "VersionTool";
    private static final String KEY_VERSION = "alink_version";

    /**
     * An empty src always gives true; an empty dest with a non-empty src gives false.
     */
    public static boolean compare(String dest, String src) {
        if (TextUtils.isEmpty(src)) {
            //如果原生版本为空，无条件为true
            return true;
        }
        if (TextUtils.isEmpty(dest)) {
            //如果rn版本为空，只有原生版本不为空，则返回false
            return false;
        }

        //处理-debug的dest
        if (dest.endsWith("-debug")) {
            // Six characters cut the suffix, so "1.2.3-debug" compares as "1.2.3".
            dest = dest.substring(0, dest.length() - 6);
        }
        //处理-debug的src
        if (src.endsWith("-debug")) {
            src = src.substring(0, src.length() - 6);
        }

        String[] destContent = dest.split("\\.");
        String[] srcContent = src.split("\\.");
        // Each version needs three numeric parts, or indexing or parseInt throws; later parts are
        // ignored. e.g. dest 1.10.0 and src 1.9.5: 1 equals 1, then 10 > 9 gives true; equal
        // versions also give true.
        for (int i = 0; i < 3; i++) {
            if (Integer.parseInt(destContent[i]) > Integer.parseInt(srcContent[i])) {
                return true;
            } else if (Integer.parseInt(destContent[i]) < Integer.parseInt(srcContent[i])) {
                return false;
            }
        }
        return true;
    }
}
