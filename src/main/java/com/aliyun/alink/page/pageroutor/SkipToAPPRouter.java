/*
 * Recognises URLs whose scheme belongs to a fixed set of external app schemes and turns them into
 * plain view intents, so the system can open a matching app. isValidURL accepts a URL when any of
 * four scheme checks passes, each comparing case-insensitively. generateIntent(String) is gated on
 * isValidURL and wraps the Intent in a RouterResult. Each check parses the URL itself, and a parse
 * failure counts as no match.
 */
package com.aliyun.alink.page.pageroutor;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.aliyun.alink.page.pageroutor.bean.RouterResult;

public class SkipToAPPRouter implements ISubRouter {
    public static final String NAME = "SkipToAPPRouter";

    @Override
    public boolean isValidURL(final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        return isAlipayUrl(url) || isTaobaoUrl(url) || isTmallUrl(url) || isAlijkUrl(url);
    }

    @Override
    public RouterResult generateIntent(String rawUrl) {
        // Invalid URLs give a null RouterResult, not one holding a null intent, so callers must
        // check for null.
        if (!isValidURL(rawUrl)) {
            return null;
        }

        RouterResult rst = new RouterResult();
        rst.intent = generateIntent(rawUrl, "");
        return rst;
    }

    /**
     * type is ignored. FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-Activity
     * context such as the application context.
     */
    public Intent generateIntent(final String rawUrl, String type) {
        if (TextUtils.isEmpty(rawUrl)) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private boolean isAlijkUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                return false;
            }

            String scheme = uri.getScheme();
            return "alijk".equalsIgnoreCase(scheme);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * This check accepts two scheme spellings, while each of the other checks accepts a single
     * scheme.
     */
    private boolean isAlipayUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                return false;
            }

            String scheme = uri.getScheme();
            return "alipays".equalsIgnoreCase(scheme) || "alipay".equalsIgnoreCase(scheme);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean isTaobaoUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                return false;
            }

            String scheme = uri.getScheme();
            return "taobao".equalsIgnoreCase(scheme);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    private boolean isTmallUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                return false;
            }

            String scheme = uri.getScheme();
            return "tmall".equalsIgnoreCase(scheme);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
