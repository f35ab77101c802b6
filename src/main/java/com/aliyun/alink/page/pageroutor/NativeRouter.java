/*
 * Turns internal app URLs into navigation Intents. generateIntent(String) first classifies the URL
 * in buildModelBean, which records the uri, a pt value and, in the branches shown, a type of
 * ALINK, RN or H5. It then passes uri and type to generateIntent(String, String), which picks the
 * Intent action that type needs. generateIntentInner covers types outside the known ones. matchUrl
 * separately looks the URL up in TargetManager's inner target map and passes the match to
 * ARouterUtil.jointUrl.
 */
package com.aliyun.alink.page.pageroutor;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.aliyun.alink.page.pageroutor.bean.ModelBean;
import com.aliyun.alink.page.pageroutor.bean.RouterBean;
import com.aliyun.alink.page.pageroutor.bean.RouterResult;
import com.aliyun.alink.page.pageroutor.url.URL;
import com.aliyun.alink.utils.ALog;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeRouter implements ISubRouter {
    public static final String NAME = "NativeRouter";

    @Override
    public boolean isValidURL(final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (ARouterUtil.isInternalNativePageUrl(url)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public RouterResult generateIntent(String url) {
        // buildModelBean never returns null, but for URLs matching none of its branches the type
        // is left at ModelBean's default.
        RouterResult rst = new RouterResult();
        rst.modelBean = buildModelBean(url);
        rst.intent = generateIntent(rst.modelBean.uri, rst.modelBean.type);
        return rst;
    }

    /**
     * Returns null for an empty URL or type; unknown types get the intent built by
     * generateIntentInner.
     */
    public Intent generateIntent(final String rawUrl, String type) {
        if (TextUtils.isEmpty(rawUrl) || TextUtils.isEmpty(type)) {
            return null;
        }
        String url = rawUrl;
        Intent intent;
        ALog.d(NAME, "ARouter navigate() end: " + url);
        if ("ALINK".equalsIgnoreCase(type)) {
            if (!(url.startsWith("alink://") || url.startsWith("http://") || url.startsWith("https://"))) {
                url = "alink://" + url;
            }

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setAction("com.aliyun.alink.action.navigation");
            ARouterUtil.prepareIntentArguments(intent, url);
        } else {
            // For the other types, a non-blank converted callback URL takes priority over the
            // type; the arguments are still prepared from the unconverted URL.
            String cbNewUrl = ARouterUtil.convertCbUrl(url);
            if (cbNewUrl != null && cbNewUrl.trim().length() > 0) {
                intent = new Intent("com.aliyun.alink.action.navigation", Uri.parse(cbNewUrl));
                ARouterUtil.prepareIntentArguments(intent, url);
            } else {
                if ("RN".equalsIgnoreCase(type)) {
                    if (url.startsWith("http")) {
                        url = url.replaceFirst("http", "react");
                    }
                    if (!(url.startsWith("react://") || url.startsWith("reacts://"))) {
                        url = "react://" + url;
                    }
                    // 在 scheme 后追加 bone key
                    if (ArouterConfig.config != null) {
                        if (url.startsWith("reacts")) {
                            url = url.replaceFirst("reacts", "reacts_" + ArouterConfig.config.getBoneKey());
                        } else if (url.startsWith("react")) {
                            url = url.replaceFirst("react", "react_" + ArouterConfig.config.getBoneKey());
                        }
                    }

                    // ".js" is inserted before the query only when ".js" appears nowhere in the
                    // URL, the query included.
                    int index = url.indexOf("?");
                    if (index == -1) {
                        if (!url.contains(".js")) {
                            url = url + ".js";
                        }
                    } else {
                        if (!url.contains(".js")) {
                            url = url.substring(0, index) + ".js" + url.substring(index);
                        }
                    }

                    intent = new Intent("com.aliyun.alink.action.navigation", Uri.parse(url));
                    ARouterUtil.prepareIntentArguments(intent, url);
                } else if ("H5".equalsIgnoreCase(type)) {
                    // H5 链接
                    Uri uri = Uri.parse(url);
                    intent = new Intent("com.aliyun.alink.action.navigation.web", uri);
                    ARouterUtil.prepareIntentArguments(intent, url);
                } else {
                    intent = generateIntentInner(url);
                }
            }
        }
        return intent;
    }

    public Intent generateIntentInner(final String rawUrl) {
        Intent intent = null;
        String url = rawUrl;
        if (url != null && url.trim().length() > 0) {
            if (ARouterUtil.isInternalNativePageUrl(url)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setAction("com.aliyun.alink.action.navigation");
                ARouterUtil.prepareIntentArguments(intent, url);
            } else {
                String cbNewUrl = ARouterUtil.convertCbUrl(url);
                if (cbNewUrl != null && cbNewUrl.trim().length() > 0) {
                    intent = new Intent("com.aliyun.alink.action.navigation", Uri.parse(cbNewUrl));
                    ARouterUtil.prepareIntentArguments(intent, url);
                } else {
                    if (url.startsWith("react://")) {
                        intent = new Intent("com.aliyun.alink.action.navigation", Uri.parse(url));
                        ARouterUtil.prepareIntentArguments(intent, url);
                    }
                    Uri uri = Uri.parse(url);

                /* http or https */
                    String scheme = uri.getScheme();
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        intent = new Intent("com.aliyun.alink.action.navigation.web", uri);
                    }
                }
            }
        }
        return intent;
    }

    /**
     * True only when an inner target matches and jointUrl accepts it, given modelBean and the
     * query string taken from path.
     */
    public boolean matchUrl(String path, ModelBean modelBean) {
        ARouterUtil.getModelFromUrl(path);
        RouterBean routerBean = matchInnerTarget(path);
        String paramsString = ARouterUtil.getParamsFromUrl(path);
        if (routerBean == null || !ARouterUtil.jointUrl(routerBean, modelBean, paramsString)) {
            return false;
        }
        return true;
    }


    /**
     * Returns on the first key matching the target's host and path under http, https or alink;
     * host and path are matched literally.
     */
    private RouterBean matchInnerTarget(String targetUrl) {
        // Entries are tried in map iteration order. An empty map, a target that URL.get cannot
        // parse, or a matched key with a null value ends the search with null. An exception inside
        // one entry is logged and the loop moves on.
        for (Map.Entry<String, RouterBean> entry : TargetManager.getInnerTargetMap().entrySet()) {
            String urlStr = entry.getKey();
            try {
                URL inputUrl = null;
                try {
                    inputUrl = URL.get(targetUrl);
                } catch (Exception e) {
                    ALog.e(NAME, "isAlinkH5DeviceUrl()", e);
                }

                if (inputUrl == null) {
                    return null;
                }

                // Pattern.quote keeps characters such as '.' in the host literal. Because the key
                // may continue with anything, longer paths under the same prefix also match.
                Pattern pattern = Pattern.compile("((http)|(https)|(alink))://" + Pattern.quote(inputUrl.getHost() + inputUrl.getPath()) + ".*");
                Matcher matcher = pattern.matcher(urlStr);
                if (matcher.matches()) {
                    RouterBean routerBean = entry.getValue();
                    if (routerBean == null) {
                        return null;
                    }
                    // The caller's URL replaces the key, while type, prefix and pt come from the
                    // stored entry.
                    return new RouterBean(targetUrl, routerBean.type, routerBean.prefix, routerBean.pt);
                }
            } catch (Exception e2) {
                ALog.e(NAME, "getInnerTarget()", e2);
            }
        }
        return null;
    }

    private static ModelBean buildModelBean(final String rawUrl) {
        ModelBean rst = new ModelBean();
        rst.uri = rawUrl;
        String cbNewUrl = null;

        if (ARouterUtil.isInternalNativePageUrl(rawUrl)) {
            // Alink 内部页面 URL
            rst.uri = rawUrl;
            rst.type = "ALINK";
            if (isAlinkDeviceUrl(rawUrl)) {
                rst.pt = 0;
            } else {
                rst.pt = -1;
            }
        } else if ((cbNewUrl = ARouterUtil.convertCbUrl(rawUrl, rst)) != null && cbNewUrl.trim().length() > 0) {
            rst.uri = rawUrl;
            rst.pt = -1;
        } else if (rawUrl.startsWith("react://")) {
            // RN content 链接
            rst.uri = rawUrl;
            rst.type = "RN";
            rst.pt = -1;
        } else {
            Uri uri = Uri.parse(rawUrl);
        /* http or https */
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // H5 链接
                rst.uri = rawUrl;
                rst.type = "H5";
                rst.pt = -1;
            }
        }
        return rst;
    }

    /**
     * A URL counts as a device URL if either the H5 or the native device check in ARouterUtil
     * accepts it.
     */
    private static boolean isAlinkDeviceUrl(String targetUrl) {
        return ARouterUtil.isALinkH5DeviceUrl(targetUrl) || ARouterUtil.isAlinkNativeDeviceUrl(targetUrl);
    }
}
