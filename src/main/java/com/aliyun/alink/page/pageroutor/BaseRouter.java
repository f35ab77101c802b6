package com.aliyun.alink.page.pageroutor;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.aliyun.alink.page.pageroutor.bean.ModelBean;
import com.aliyun.alink.page.pageroutor.bean.RouterBean;
import com.aliyun.alink.page.pageroutor.bean.RouterResult;
import com.aliyun.alink.page.pageroutor.url.URL;
import com.aliyun.alink.utils.ALog;

import java.net.URI;

//pageroutor逻辑
public class BaseRouter implements ISubRouter {
    public static final String NAME = "BaseRouter";

    @Override
    public boolean isValidURL(String inputUrl) {
        if (TextUtils.isEmpty(inputUrl)) {
            return false;
        }
        String url = inputUrl;
        if (inputUrl.startsWith("react://")) {
            return true;

            //http开头
        } else if (inputUrl.startsWith("http") || inputUrl.startsWith("https")) {
            return true;
            //alink类型判断是否为正确的host
        } else {
            if (!url.contains("://")) {
                url = URL.Protocol.http + "://" + url;
            }

            URI uri = null;
            try {
                uri = new URI(url);
                if (uri.getHost() == null) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            if (uri.getHost().equals("p.aliplus.com")) {
                return true;
            } else if (ARouterUtil.isInternalNativePageUrl(url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RouterResult generateIntent(String url) {
        // An invalid URL gives null, but a valid URL with no matching target gives a RouterResult
        // whose modelBean and intent are both null.
        if (!isValidURL(url)) {
            return null;
        }
        RouterResult routerResult = new RouterResult();
        ModelBean modelBean = new ModelBean();
        boolean bMatch = matchUrl(url, modelBean);
        if (bMatch) {
            routerResult.modelBean = modelBean;
            routerResult.intent = generateIntent(modelBean.uri, modelBean.type);
            // A target's config string is added as the extraConfig extra only when an intent was
            // built.
            if (!TextUtils.isEmpty(modelBean.config)) {
                if (routerResult.intent != null) {
                    routerResult.intent.putExtra("extraConfig", modelBean.config);
                }
            }
        }

        return routerResult;
    }

    /**
     * Returns null for an empty URL or type, and also when the type is not ALINK, RN or H5 and no
     * callback URL is produced.
     */
    public static Intent generateIntent(String url, String intentSchemaType) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(intentSchemaType)) {
            return null;
        }
        Intent intent = null;
        ALog.d(NAME, "ARouter navigate() end: " + url);
        if ("ALINK".equalsIgnoreCase(intentSchemaType)) {
            //非alink,http
            if (!url.startsWith("alink://") && !url.startsWith("http://") && !url.startsWith("https://")) {
                url = "alink://" + url;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            intent.setAction("com.aliyun.alink.action.navigation");
            //generic
            ARouterUtil.prepareIntentArguments(intent, url);

        } else {
            // For every type except ALINK, a non-empty callback URL from convertCbUrl takes
            // precedence over the RN and H5 handling.
            String cbUrl = ARouterUtil.convertCbUrl(url);
            if (cbUrl != null && cbUrl.trim().length() > 0) {
                intent = new Intent("com.aliyun.alink.action.navigation", Uri.parse(cbUrl));
                ARouterUtil.prepareIntentArguments(intent, url);


            } else if ("RN".equalsIgnoreCase(intentSchemaType)) {
                if (url.startsWith("http")) {
                    //http -> react
                    url = url.replaceFirst("http", "react");
                }

                if (!url.startsWith("react://") && !url.startsWith("reacts://")) {
                    url = "react://" + url;
                }

                if (ArouterConfig.config != null) {
                    if (url.startsWith("reacts")) {
                        url = url.replaceFirst("reacts", "reacts_" + ArouterConfig.config.getBoneKey());
                    } else if (url.startsWith("react")) {
                        url = url.replaceFirst("react", "react_" + ArouterConfig.config.getBoneKey());
                    }
                }
                int pos = url.indexOf("?");
                if (pos == -1) {
                    if (!url.contains(".js")) {
                        url = url + ".js";
                    }
                } else {
                    if (!url.contains(".js")) {
                        url = url.substring(0, pos) + ".js" + url.substring(pos);
                    }
                }
                Uri uri = Uri.parse(url);
                intent = new Intent("com.aliyun.alink.action.navigation", uri);

                ARouterUtil.prepareIntentArguments(intent, url);
            } else if ("H5".equalsIgnoreCase(intentSchemaType)) {
                Uri uri = Uri.parse(url);
                intent = new Intent("com.aliyun.alink.action.navigation.web", uri);
                ARouterUtil.prepareIntentArguments(intent, url);
            }
        }

        return intent;
    }


    /**
     * Returns false when the URL has no model or no target is registered for it. Otherwise it
     * returns the result of joining the target and URL parameters into modelBean, and the target's
     * config is copied whether or not that join matched.
     */
    public boolean matchUrl(String inputUrl, ModelBean modelBean) {
        String model = ARouterUtil.getModelFromUrl(inputUrl);
        if (TextUtils.isEmpty(model)) {
            return false;
        }

        boolean matched = false;
        RouterBean routerBean = TargetManager.getTarget(model);
        String params = ARouterUtil.getParamsFromUrl(inputUrl);
        if (routerBean != null) {
            matched = ARouterUtil.jointUrl(routerBean, modelBean, params);
            if (routerBean.config != null) {
                modelBean.config = routerBean.config.toString();
            }
        }
        return matched;
    }
}
