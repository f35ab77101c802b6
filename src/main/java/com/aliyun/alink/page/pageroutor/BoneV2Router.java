/*
 * Resolves app URLs to plugin page URLs using a config merged from JSON, then hands the result to
 * the shared Router. applyConfig fills two maps from a parsed PluginConfigData: routerTable maps a
 * model or path key to a plugin id, and pluginUrls maps that id to a ready page URL. toUrl and
 * singleRequest both run resolveUrl, which does the key lookup, then the plugin lookup, then
 * buildReactUrl to carry the request's query over, and then routeTo. All state lives in one
 * process-wide instance; the maps are never cleared, and later configs overwrite equal keys.
 */
package com.aliyun.alink.page.pageroutor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.aliyun.iot.aep.component.router.Router;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoneV2Router {
    /**
     * Plugin id to launchable page URL, written by applyConfig with any leading host placeholder
     * already substituted.
     */
    private Map<String, String> pluginUrls;
    /**
     * Model or path key to plugin id, filled only from the config's routers map.
     */
    private Map<String, String> routerTable;
    /**
     * Pending navigation stored by setOriginInfo; singleRequest clears this context after one use
     * so the same request is not replayed.
     */
    private Context context;
    private int requestCode;
    private Bundle extras;
    private String originUrl;

    private BoneV2Router() {
        pluginUrls = new HashMap<>();
        routerTable = new HashMap<>();
        originUrl = "";
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * guarantees it is created once.
     */
    static class InstanceHolder {
        private static final BoneV2Router INSTANCE = new BoneV2Router();
    }

    public static final BoneV2Router getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean toUrl(Context context, final String url) {
        return toUrl(context,url,-1);
    }

    public boolean toUrl(Context context, final String url, int requestCode) {
        return toUrl(context,url,requestCode,null);
    }

    /**
     * Returns false without navigating when the URL does not resolve to a known plugin, so callers
     * can try another router; requestCode -1 means start without expecting a result.
     */
    public boolean toUrl(Context context, final String url, int requestCode,Bundle extras) {

        String openUrl = resolveUrl(url);
        if (TextUtils.isEmpty(openUrl)) {
            return false;
        }



        return routeTo(context,openUrl,requestCode,extras);
    }

    /**
     * Stores a pending navigation that singleRequest replays once the config data arrives; the
     * context is held until replaced or until singleRequest uses it.
     */
    public void setOriginInfo(Context context,String originUrl,int requestCode,Bundle extras){
        this.originUrl = originUrl;
        this.context = context;
        this.requestCode = requestCode;
        this.extras = extras;

    }

    /**
     * Does nothing before setOriginInfo has supplied a context; otherwise merges the config and
     * then routes the stored URL once, releasing the stored context.
     */
    public void singleRequest(String data){
        if (this.context == null){
            return;
        }
        // The context is taken and cleared before parsing, so a second call without a new
        // setOriginInfo returns at the null check even if this one fails to resolve.
        Context context = this.context;
        this.context = null;
        PluginConfigData pluginConfigData = JSON.parseObject(data,PluginConfigData.class);
        applyConfig(pluginConfigData);
        String openUrl = resolveUrl(originUrl);
        if (TextUtils.isEmpty(openUrl)) {
            return;
        }
        routeTo(context,openUrl,requestCode,extras);


    }


    /**
     * Any requestCode other than -1 casts context to Activity, so callers asking for a result must
     * pass an Activity or a ClassCastException follows.
     */
    private boolean routeTo(Context context,String url,int requestCode,Bundle extras){
        return -1 != requestCode ? Router.getInstance().toUrlForResult((Activity) context, url, requestCode,extras) : Router.getInstance().toUrl(context, url, extras);
    }

    public void updateRouterTable(String data) {
        PluginConfigData pluginConfigData = JSON.parseObject(data,PluginConfigData.class);
        applyConfig(pluginConfigData);
    }

    /**
     * Merges rather than replaces, so existing entries stay. Example: a plugin url
     * "{cdn}/p/index.js" with hosts mapping "cdn" to H becomes H + "/p/index.js". Only a
     * placeholder at the very start of the url is recognised.
     */
    void applyConfig(PluginConfigData data) {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, PluginConfigData.RouterItem> me :
                data.routers.entrySet()) {
            routerTable.put(me.getKey(), me.getValue().id);
        }
        Pattern urlReg = Pattern.compile("^\\{(.*?)\\}.*$");
        for (PluginConfigData.Plugin plugin : data.appConf.plugins) {
            Matcher matcher = urlReg.matcher(plugin.pkg.url);
            String realUrl = plugin.pkg.url;
            if (matcher.find()) {
                String namespace = matcher.group(1);
                String host = data.hosts.get(namespace);
                realUrl = plugin.pkg.url.replace("{" + namespace + "}", host);
            }
            // Plugins with this runtime are wrapped in the react page URL, with the real URL and
            // the plugin id as encoded query parameters; buildReactUrl later unwraps this form to
            // add request parameters.
            if ("bone-alink-rn".equals(plugin.runtime)) {
                realUrl = "https://aliyun.iot.aep.demo/page/react?url="
                        + URLEncoder.encode(realUrl)
                        + "&code="
                        + URLEncoder.encode(plugin.id);
            }

            pluginUrls.put(plugin.id, realUrl);
        }
    }

    private String resolveUrl(final String url) {
        String openUrl = url;
        if (openUrl.startsWith("link://plugin/")) {
            openUrl = openUrl.replace("link://plugin/", "");
        }

        String model = ARouterUtil.getModelFromUrl(openUrl);

        Pair<String, String> urlPathPair = splitUrl(openUrl);
        if (null == urlPathPair) {
            return null;
        }
        if (TextUtils.isEmpty(model)) {
            model = urlPathPair.first;
        }
        String path = urlPathPair.second;

        String pluginId = routerTable.get(model);
        if (TextUtils.isEmpty(pluginId)) {
            return null;
        }

        String pluginUrl = pluginUrls.get(pluginId);
        if (TextUtils.isEmpty(pluginUrl)) {
            return null;
        }
        return buildReactUrl(pluginUrl, path);
    }

    /**
     * @param url 需要取的路径
     * @return URL 中的模型名，没有时为路径部分
     */
    String resolvePath(final String url) {
        // Same prefix stripping and fallback as resolveUrl, but it stops before any table lookup,
        // so it returns a key even for plugins that are not configured.
        String openUrl = url;
        if (openUrl.startsWith("link://plugin/")) {
            openUrl = openUrl.replace("link://plugin/", "");
        }

        String model = ARouterUtil.getModelFromUrl(openUrl);

        Pair<String, String> urlPathPair = splitUrl(openUrl);
        if (null == urlPathPair) {
            return null;
        }
        if (TextUtils.isEmpty(model)) {
            model = urlPathPair.first;
        }

        return model;
    }


    private Pair<String, String> splitUrl(String url) {
        Pattern reg = Pattern.compile("(?:.*?://)?([^\\?^\\#]*)([\\?\\#]?.*)$");
        Matcher matcher = reg.matcher(url);
        if (!matcher.find()) {
            return null;
        }
        String path = matcher.group(1);
        String param = matcher.group(2);
        return new Pair<>(path, param);
    }

    /**
     * The shape fastjson fills from the config JSON. The constructors pre-create the collections,
     * so fields absent from the JSON stay empty rather than null.
     */
    public static class PluginConfigData {
        // namespace => host 集合
        public Map<String, String> hosts;
        public List<SDKData> SDKs;
        public AppConf appConf;
        public Map<String, RouterItem> routers;

        public PluginConfigData() {
            this.hosts = new HashMap<>();
            this.SDKs = new ArrayList<>();
            this.appConf = new AppConf();
            this.routers = new HashMap<>();
        }

        public static class SDKData {
            public String id;
            public String ver;
            public String runtime;
            public String base;
            public PackageData pkg;

            public SDKData() {
                this.base = "true";
                this.pkg = new PackageData();
            }
        }

        public static class AppConf {
            public String verId;

            public List<Plugin> plugins;

            public AppConf() {
                this.plugins = new ArrayList<>();
            }
        }

        public static class Plugin {
            public String id;
            public String ver;
            public String runtime;
            public String confId;
            public String sdkVer;
            public PackageData pkg;

            public Plugin() {
                this.pkg = new PackageData();
            }
        }

        public static class RouterItem {
            public String id;
        }

        public static class PackageData {
            public String zipUrl;
            public String urlPrefix;
            public String url;
            public String md5;
            public String sha256;
        }
    }

    /**
     * When url is in the wrapped react form, the inner url and code are pulled out
     * (getQueryParameter decodes them), param is appended, and the wrapper is rebuilt with both
     * re-encoded. If both the URL and param carry a query, each '?' in param becomes '&':
     * "index.html?a=1" plus "?id=1" gives "index.html?a=1&id=1".
     */
    private String buildReactUrl(String url, String param) {
        String openUrl = url;
        String reactUrl = "";
        String reactType = "";
        if (url.startsWith("https://aliyun.iot.aep.demo/page/react")) {
            reactUrl = "https://aliyun.iot.aep.demo/page/react";
            Uri parseUrl = Uri.parse(url);
            openUrl = parseUrl.getQueryParameter("url");
            reactType = parseUrl.getQueryParameter("code");
        }
        if (!TextUtils.isEmpty(param)) {
            if (openUrl.contains("?") && param.startsWith("?")) {
                openUrl += param.replace("?", "&");
            } else {
                openUrl += param;
            }
        }
        if (!TextUtils.isEmpty(reactUrl)) {
            openUrl = reactUrl + "?url=" + URLEncoder.encode(openUrl) + "&code=" + URLEncoder.encode(reactType);
        }

        return openUrl;
    }


}
