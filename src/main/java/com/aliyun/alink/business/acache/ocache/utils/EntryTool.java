/*
 * Reports whether a bundle entry is marked as base, which holds only when its base field is
 * exactly "true"; a null entry gives false.
 */
package com.aliyun.alink.business.acache.ocache.utils;

import android.text.TextUtils;

import com.aliyun.alink.business.acache.ocache.bean.BundleEntry;

public class EntryTool {
    public static boolean isBase(BundleEntry entry) {
        if (entry == null) {
            return false;
        }
        if (!TextUtils.isEmpty(entry.base) && "true".equals(entry.base)) {
            return true;
        } else {
            return false;
        }
    }
}
