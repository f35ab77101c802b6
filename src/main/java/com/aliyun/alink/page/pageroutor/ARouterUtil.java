/*
 * Static helpers that sort navigation URLs into native, react, H5 and redirect cases, map device
 * layouts to page URLs, load routing tables into TargetManager and build Intents through the
 * registered sub-routers. Most checks parse a string with URL.get and then compare its host and
 * path against the constant tables, either with a regex built from the input or by exact match.
 * getNativeModelBean and jointUrl turn these checks and a RouterBean into a ModelBean whose uri,
 * type and pt drive later navigation. Shared state is the static mSingleRequest flag and the
 * TargetManager tables, which updateTargetMap and updateTarget fill while holding the class lock.
 */
package com.aliyun.alink.page.pageroutor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.acache.ocache.utils.VersionTool;
import com.aliyun.alink.business.alink.ALinkConfigure;
import com.aliyun.alink.business.configmanager.SimpleConfigManager;
import com.aliyun.alink.open.UpdateTargetRunnable;
import com.aliyun.alink.page.pageroutor.bean.BaseRouterBean;
import com.aliyun.alink.page.pageroutor.bean.LayoutItem;
import com.aliyun.alink.page.pageroutor.bean.ModelBean;
import com.aliyun.alink.page.pageroutor.bean.RouterBean;
import com.aliyun.alink.page.pageroutor.bean.RouterResult;
import com.aliyun.alink.page.pageroutor.bean.SingleRouter;
import com.aliyun.alink.page.pageroutor.listener.ISingleRouterListener;
import com.aliyun.alink.page.pageroutor.listener.PanelListener;
import com.aliyun.alink.page.pageroutor.plugin.IPanelPlugin;
import com.aliyun.alink.page.pageroutor.plugin.PanelPluginManager;
import com.aliyun.alink.page.pageroutor.url.URL;
import com.aliyun.alink.utils.ALog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * ARouter工具类
 */
public class ARouterUtil {

    public static final String TAG = "ARouterUtil";

    // navigate to http url by current apk, if exist
    public static final String ACTION_NAVIGATION_WEB = "com.aliyun.alink.action.navigation.web";
    // navigate to h5/react url by current apk, if exist
    public static final String ACTION_NAVIGATION = "com.aliyun.alink.action.navigation";

    /**
     * Shared base for the two route codes below. getModelFromUrl reverses this form by taking the
     * path after the host, so AROUTER_DEVICE_ACCOUNT_CODE yields the model rn-device-account.
     */
    public static final String AROUTER_CODE_PREFIX = "alink://p.aliplus.com/";
    public static final String AROUTER_DEVICE_ACCOUNT_CODE = AROUTER_CODE_PREFIX + "rn-device-account";
    public static final String AROUTER_SCENE_CODE = AROUTER_CODE_PREFIX + "PRScene";

    /**
     * Config group key that getRouterConfig reads from SimpleConfigManager. The stored value is a
     * JSON object with v1 and v2 sections.
     */
    public static final String GROUP = "alinkPackages";
    public static final String SP_AROUTER_CONFIG_UPDATETIME = "arouter_config_time";

    /**
     * These layout names are matched in the LAYOUT_ALL_* tables with exact, case-sensitive equals,
     * so a layout string from the server must match character for character.
     */
    private static final String NORMAL_PAGE_LAYOUT_OTA = "ota";
    // M3G IPC 模板ID
    private static final String DEVICE_PAGE_LAYOUT_IPC_ALI = "AliLiveStreamingIPC";
    private static final String DEVICE_PAGE_LAYOUT_SOUNDBOX_DOUGLAS = "soundbox_douglas";
    private static final String DEVICE_PAGE_LAYOUT_SOUNDBOX_THOMAS = "soundbox_thomas";
    private static final String DEVICE_PAGE_LAYOUT_ROUTER3 = "router_3.0";
    private static final String DEVICE_PAGE_LAYOUT_ROUTER_CHILD = "router_children";
    private static final String DEVICE_PAGE_LAYOUT_ROUTER_COMBINE = "router_combine";

    /**
     * Marks a react page. convertCbUrl accepts a navUrl target that starts with it, and
     * getNativeModelBean tags such URLs as RN_TYPE.
     */
    public static final String REACT_START = "react://";

    /**
     * Type tags written into ModelBean.type and compared case-insensitively with RouterBean.type
     * in jointUrl. getNativeModelBean gives H5 to plain http or https URLs.
     */
    public static final String H5_TYPE = "H5";
    public static final String ALINK_TYPE = "ALINK";
    public static final String RN_TYPE = "RN";

    public static final String AROUTER_CONFIG_UPDATETIME = "arouter_updatetime";

    public static final String PAGE_URL_HOME3_DEVICE = "https://h5.m.taobao.com/app/alinkcenter/app.html";// 我的设备
    public static final String PAGE_URL_HOME3_DEVICE_TEST = "https://open.alink.aliyun.com/openapi/alink.php";
    public static final String PAGE_URL_HOME3_FUN = "alink://local/home3/fun.html"; // 发现 （场景）
    public static final String PAGE_URL_HOME3_MSG = "alink://local/home3/msg.html"; // 我的消息
    public static final String PAGE_URL_MARKET_STORE = "https://act.yun.taobao.com/markets/alink/store.php";// 我的商店
    public static final String PAGE_URL_SPEECH = "https://alinkapp/speech.html";// 虚拟助手聊天页面 （语音助手）

    public static final String PAGE_URL_ADDDEVICE = "https://h5.m.taobao.com/app/alinkcenter/alinkadddevice/app.html";// 测试添加设备列表
    public static final String PAGE_URL_OTA = "https://act.yun.taobao.com/market/yunos/alink_nav_ota.php";// ota链接
    public static final String PAGE_URL_REMARK = "alink://alinkadddevice/remarks.html";// web备注
    public static final String PAGE_URL_ADD_SPECIAL_DEVICE = "alink://alinkadddevice/addspecial.html";// 添加特殊设备
    public static final String PAGE_URL_ADD_DEVICE_CATELIST = "alink://local/add_device/category_detail_list";// 设备列表
    public static final String PAGE_URL_DEVICE_H5 = "https://api.alink.aliyun.com/common/router";// Device H5 address
    public static final String PAGE_URL_BLE_SEARCH = "https://act.yun.taobao.com/market/yunos/alink_ble_search_device.php";// BLE蓝牙搜索设备

    public static final String PAGE_URL_COOKBOOKHOME = "alink://cookbook/homelist.html";// 发现美食 -> 我的种类列表
    public static final String PAGE_URL_COOKBOOKMINE = "alink://cookbook/MyCookbook.html";// 发现美食 -> 我的种类列表
    public static final String PAGE_URL_COOKBOOKDETAIL = "alink://cookbook/detail";// 美食详情
    /**
     * A URL that carries navUrl together with androidVer is a redirect. getNavigateUrlArgs returns
     * navUrl only when both are present and the version check passes. convertCbUrl and
     * getParamsFromUrl strip these keys and iosVer from the URL they rebuild.
     */
    public static final String URL_ARGS_NAVIGATE_URL = "navUrl";// navigate url param key
    public static final String URL_ARGS_APK_VERSION_IOS = "iosVer";
    public static final String URL_ARGS_APK_VERSION_ANDROID = "androidVer";

    //指导页
    public static final String PAGE_URL_GUIDE_DEVICE_NORMAL = "https://act.yun.taobao.com/guide/device_normal.php";// 指导页，普通设备添加流程
    public static final String PAGE_URL_GUIDE_DEVICE_NORMAL2 = "https://api.alink.aliyun.com/router/mydevice";// 指导页，普通设备添加流程2
    public static final String PAGE_URL_GUIDE_HOME_LIST = "https://act.yun.taobao.com/guide/home_list.php";
    public static final String PAGE_URL_GUIDE_TAG = "https://act.yun.taobao.com/guide/tag.php";
    public static final String PAGE_URL_GUIDE_MAP = "https://act.yun.taobao.com/guide/map.php";
    public static final String PAGE_URL_GUIDE_ROOM_SIZE = "https://act.yun.taobao.com/guide/room_size.php";
    public static final String PAGE_URL_GUIDE_SET_ROOM = "https://act.yun.taobao.com/guide/set_room.php";
    public static final String PAGE_URL_GUIDE_SELECT_ADDR_LIST = "https://act.yun.taobao.com/guide/select_addr_list.php";
    public static final String PAGE_URL_GUIDE_FULL_SCREENMAP = "https://act.yun.taobao.com/guide/full_screenmap.php";
    public static final String PAGE_URL_GUIDE_HOME_INFO_MAP = "https://act.yun.taobao.com/guide/home_info_map.php";
    public static final String RAGE_URL_GUIDE_DEVICE_NORMAL3 = "https://aliplus.yunos.com/approuter/mydevice";// 我的设备蓝色nav

    // M3G IPC
    public static final String PAGE_URL_DEVICE_ALI_IPC = "https://act.yun.taobao.com/market/yunos/alinkapp_ipc.php";
    // M3G 路由器主页
    public static final String PAGE_URL_DEVICE_ROUTER3 = "https://act.yun.taobao.com/market/yunos/alinkapp_router3.php";
    // GAIC 语音助手（豆果美食）
    public static final String PAGE_URL_DEVICE_SANDBOX_DOUGLAS = "alink://soundbox/opensoundboxpage.html";
    // GAIC 语音助手（知识问答）
    public static final String PAGE_URL_DEVICE_SANDBOX_THOMAS = "https://gaic.alicdn.com/tms/soundbox/thomas.html";
    // 天猫精灵M2
    public static final String PAGE_URL_DEVICE_SOUND_BOX_DOUGLAS_V2 = "https://soundbox/douglasv2.html";
    // 天猫精灵M2 -> 播放器
    public static final String PAGE_URL_DEVICE_SOUND_BOX_DOUGLAS_V2_PLAY = "https://soundbox/douglasv2/play.html";
    // 天猫精灵M2 -> 定制铃声
    public static final String PAGE_URL_DEVICE_SOUND_BOX_DOUGLAS_RINGTONE = "https://soundbox/douglas/ringtone.html";
    // M3G 儿童设备模板
    public static final String PAGE_URL_DEVICE_ROUTER_CHILD = "alink://router/childrenplan.html";
    // M3G 路由器设置主页
    public static final String PAGE_URL_DEVICE_ROUTER_SETTING = "https://act.yun.taobao.com/market/yunos/alinkapp_router_setting.php";
    // M3G 路由器专用Wi-Fi开关
    public static final String PAGE_URL_DEVICE_ROUTER_WIFISWITCH = "https://act.yun.taobao.com/market/yunos/alinkapp_router_wifiswitch.php";
    // M3G 路由器组合模板
    public static final String PAGE_URL_DEVICE_ROUTER_COMBINE = "https://act.yun.taobao.com/market/yunos/alinkapp_router_combine.php";
    // M3G 添加家庭成员
    public static final String RAGE_URL_FAMILY_LIST = "https://aliplus.yunos.com/router/family";
    // M3G 保健之星
    public static final String PAGE_URL_HEALTH_ROOT = "alink://router/health/index";
    // M3G 危险行为提醒服务
    public static final String PAGE_URL_HEALTH_RUN = "alink://router/health/servicepanel?service=2";
    // M3G json tab编辑
    public static final String PAGE_URL_FAMILY_EDIT = "alink://router/family/edit";
    //URL_SCENE 场景模板
    public static final String PAGE_URL_SCENE_HOME_LIST = "alink://local/scene/homelist.php";
    //URL_SCENE 场景详情
    public static final String PAGE_URL_SCENE_DETAIL = "alink://local/scene/detailinfo.php";
    //URL_SCENE 场景列表
    public static final String PAGE_URL_SCENE_MY_LIST = "alink://local/scene/my/scenelist.php";
    //URL_SCENE 添加场景
    public static final String PAGE_URL_SCENE_ADD_LIST = "alink://local/scene/add.php";
    //URL_AUTO 添加自动化
    public static final String PAGE_URL_AUTO_LIST = "alink://local/auto/autolist.php";
    //URL_LOGIN 登录
    public static final String PAGE_URL_LOGIN = "alink://router/login";
    //URL_CCHELPER 对话框
    public static final String RAGE_URL_CCHELPER_DIALOG = "alink://com.aliyun.alink.page.cchelper/dialog";
    //URL_SECURITY
    public static final String PAGE_URL_SECURITY_HOME = "alink://router/security/index";
    //URL_scan
    public static final String PAGE_URL_SCAN = "alink://local/scan.html";
    //URL_timing
    public static final String PAGE_URL_TIMING_LIST = "alink://local/timing.html";
    //URL_web
    public static final String PAGE_URL_WEB_EXTERNAL = "alink://web/external.html";
    //URL_web外链页面
    public static final String PAGE_URL_WEB_EXTERNAL_LOTTERY = "alink://web/external/lotteryweb.html";
    //风扇房间列表
    public static final String PAGE_URL_ROOM_LIST = "alink://room/roomList";
    //风扇房间首页
    public static final String PAGE_URL_ROOM_HOME = "alink://room/roomHome";
    //风扇房间详情
    public static final String PAGE_URL_ROOM_DETAIL = "alink://room/roomDetail";
    //风扇编辑房间
    public static final String PAGE_URL_ROOM_EDIT_NAME = "alink://room/editRoomName";
    //风扇房间大小
    public static final String PAGE_URL_ROOM_EDIT_AREA = "alink://room/editRoomArea";
    //风扇编辑房间设备名称列表
    public static final String PAGE_URL_ROOM_DEVICE_LIST = "alink://room/roomDeviceList";
    //风扇编辑房间设备归属
    public static final String PAGE_URL_ROOM_DEVICE_CHANGE = "alink://room/deviceChangeRoom";
    //风扇编辑房间添加房间
    public static final String PAGE_URL_ROOM_ADD_ROOM = "alink://room/addRoom";
    //风扇房间管理
    public static final String PAGE_URL_ROOM_MANAGE = "alink://room/roomManage";
    //升级指导页
    public static final String PAGE_URL_UPGRADE_GUIDE = "alink://local/upgrade/guide";
    //添加设备流程开始页
    public static final String PAGE_URL_DEVICE_GUIDE = "alink://local/guide/device";
    //修改用户家庭信息
    public static final String PAGE_URL_DEVICE_GUIDE_HTTPS = "https://act.yun.taobao.com/guide/device_house.php";
    //修改用户家庭信息
    public static final String PAGE_URL_DEVICE_GUIDE_HOUSE_CHOOSE = "alink://local/guide/device/house";
    //设备信息增强页
    public static final String PAGE_URL_DEVICE_GUIDE_EDIT = "alink://local/guide/device/edit";


    /**
     * 我的页面
     */
    public static final String PAGE_URL_MINE = "alink://local/home3/mine";

    /**
     * 添加设备成功页
     */
    public static final String PAGE_URL_ADD_HOME_SUCCESS = "alink://local/home4/addhome_success";
    /**
     * 命令面板
     */
    public static final String PAGE_URL_CMD_PANEL = "alink://local/home4/cmd_panel";

    /**
     * 面板
     */
    public static final String PAGE_URL_LOCATION = "https://act.yun.taobao.com/market/yunos/location.php";

    /**
     * 欢迎界面
     */
    public static final String PAGE_URL_WELCOME = "alink://local/welcome.html";

    public static final String SCHEME_REACT = "react";
    /**
     * isInternalNativePageUrl uses this list, and the first match wins. An entry matches when it
     * starts with http, https or alink, then ://, then the input's host and path, and anything
     * after that. Entries can therefore carry their own query, as PAGE_URL_HEALTH_RUN does, and
     * order does not matter.
     */
    public static final String[] URL_ALL_NATIVE_PAGE = {
            PAGE_URL_HOME3_DEVICE,
            PAGE_URL_HOME3_DEVICE_TEST,
            PAGE_URL_HOME3_FUN,
            PAGE_URL_HOME3_MSG,
            PAGE_URL_MARKET_STORE,
            PAGE_URL_SPEECH,
            PAGE_URL_ADDDEVICE,
            PAGE_URL_OTA,
            PAGE_URL_REMARK,
            PAGE_URL_ADD_SPECIAL_DEVICE,
            PAGE_URL_ADD_DEVICE_CATELIST,
            PAGE_URL_BLE_SEARCH,
            PAGE_URL_COOKBOOKHOME,
            PAGE_URL_COOKBOOKDETAIL,
            PAGE_URL_GUIDE_DEVICE_NORMAL,
            PAGE_URL_GUIDE_HOME_LIST,
            PAGE_URL_GUIDE_TAG,
            PAGE_URL_GUIDE_MAP,
            PAGE_URL_GUIDE_ROOM_SIZE,
            PAGE_URL_GUIDE_SET_ROOM,
            PAGE_URL_GUIDE_SELECT_ADDR_LIST,
            PAGE_URL_GUIDE_DEVICE_NORMAL2,
            PAGE_URL_GUIDE_FULL_SCREENMAP,
            PAGE_URL_GUIDE_HOME_INFO_MAP,
            PAGE_URL_COOKBOOKMINE,
            RAGE_URL_GUIDE_DEVICE_NORMAL3,
            PAGE_URL_WEB_EXTERNAL_LOTTERY,
            PAGE_URL_DEVICE_H5,
            PAGE_URL_DEVICE_ALI_IPC,
            PAGE_URL_DEVICE_ROUTER3,
            PAGE_URL_DEVICE_SANDBOX_DOUGLAS,
            PAGE_URL_DEVICE_SANDBOX_THOMAS,
            PAGE_URL_DEVICE_SOUND_BOX_DOUGLAS_V2,
            PAGE_URL_DEVICE_SOUND_BOX_DOUGLAS_V2_PLAY,
            PAGE_URL_DEVICE_SOUND_BOX_DOUGLAS_RINGTONE,
            PAGE_URL_DEVICE_ROUTER_CHILD,
            PAGE_URL_DEVICE_ROUTER_SETTING,
            PAGE_URL_DEVICE_ROUTER_WIFISWITCH,
            PAGE_URL_DEVICE_ROUTER_COMBINE,
            RAGE_URL_FAMILY_LIST,
            PAGE_URL_HEALTH_ROOT,
            PAGE_URL_HEALTH_RUN,
            PAGE_URL_FAMILY_EDIT,
            PAGE_URL_SCENE_HOME_LIST,
            PAGE_URL_SCENE_DETAIL,
            PAGE_URL_SCENE_MY_LIST,
            PAGE_URL_SCENE_ADD_LIST,
            PAGE_URL_AUTO_LIST,
            PAGE_URL_LOGIN,
            RAGE_URL_CCHELPER_DIALOG,
            PAGE_URL_SECURITY_HOME,
            PAGE_URL_SCAN,
            PAGE_URL_TIMING_LIST,
            PAGE_URL_WEB_EXTERNAL,
            PAGE_URL_ROOM_LIST,
            PAGE_URL_ROOM_HOME,
            PAGE_URL_ROOM_DETAIL,
            PAGE_URL_ROOM_EDIT_NAME,
            PAGE_URL_ROOM_EDIT_AREA,
            PAGE_URL_ROOM_DEVICE_LIST,
            PAGE_URL_ROOM_DEVICE_CHANGE,
            PAGE_URL_ROOM_ADD_ROOM,
            PAGE_URL_ROOM_MANAGE,
            PAGE_URL_UPGRADE_GUIDE,
            PAGE_URL_DEVICE_GUIDE,
            PAGE_URL_DEVICE_GUIDE_HTTPS,
            PAGE_URL_DEVICE_GUIDE_HOUSE_CHOOSE,
            PAGE_URL_DEVICE_GUIDE_EDIT,
            PAGE_URL_MINE,
            PAGE_URL_ADD_HOME_SUCCESS,
            PAGE_URL_CMD_PANEL,
            PAGE_URL_LOCATION,
            PAGE_URL_WELCOME,
    };
    /**
     * Device-template subset used by isAlinkNativeDeviceUrl. A URL whose host and path begin one
     * of these entries counts as a device panel in localIsPanel, which gives it pt 0.
     */
    public static final String[] URL_NATIVIE_DEVICE_PAGE = {
            PAGE_URL_DEVICE_ROUTER3,
            PAGE_URL_OTA,
            PAGE_URL_DEVICE_SANDBOX_DOUGLAS,
            PAGE_URL_DEVICE_SANDBOX_THOMAS,
            PAGE_URL_DEVICE_ALI_IPC,
            PAGE_URL_DEVICE_ROUTER_CHILD,
            PAGE_URL_DEVICE_ROUTER_SETTING,
            PAGE_URL_DEVICE_ROUTER_WIFISWITCH,
            PAGE_URL_DEVICE_ROUTER_COMBINE,
    };

    /**
     * Lookup table for getDevicePageUrlByLayout, scanned in order with the first hit winning. A
     * null layoutVersion matches any version. The ota entry is also in LAYOUT_ALL_NORMAL_PAGE, so
     * either lookup method resolves it.
     */
    public static final LayoutItem[] LAYOUT_ALL_DEVICE_PAGE = {
            new LayoutItem(DEVICE_PAGE_LAYOUT_SOUNDBOX_DOUGLAS, null, PAGE_URL_DEVICE_SANDBOX_DOUGLAS),
            new LayoutItem(DEVICE_PAGE_LAYOUT_SOUNDBOX_THOMAS, null, PAGE_URL_DEVICE_SANDBOX_THOMAS),
            new LayoutItem(DEVICE_PAGE_LAYOUT_IPC_ALI, null, PAGE_URL_DEVICE_ALI_IPC),
            new LayoutItem(DEVICE_PAGE_LAYOUT_ROUTER3, null, PAGE_URL_DEVICE_ROUTER3),
            new LayoutItem(DEVICE_PAGE_LAYOUT_ROUTER_CHILD, null, PAGE_URL_DEVICE_ROUTER_CHILD),
            new LayoutItem(DEVICE_PAGE_LAYOUT_ROUTER_COMBINE, null, PAGE_URL_DEVICE_ROUTER_COMBINE),
            new LayoutItem(NORMAL_PAGE_LAYOUT_OTA, null, PAGE_URL_OTA),
    };

    public static final LayoutItem[] LAYOUT_ALL_NORMAL_PAGE = {
            new LayoutItem(NORMAL_PAGE_LAYOUT_OTA, null, PAGE_URL_OTA),
    };

    /**
     * Host fragments for supportUrl. A web URL's host is tested with contains and any other string
     * with startsWith, so a short token matches every host that merely includes those letters.
     */
    public final static String[] SUPPORT_URL = {
            "taobao", "tmall", "suning", "alitrip", "yunos",
            "alijk", "xiami", "aliyun", "alipay", "tb",
    };

    /**
     * requestUrl sets this back to true on every call and cancelRequest clears it. It is public,
     * static and not volatile, so every caller and thread shares one value.
     */
    public static boolean mSingleRequest = true;

    /**
     * A URL counts as native when its host and path match URL_ALL_NATIVE_PAGE. It also counts when
     * it is a redirect whose navUrl target is native or react and which passes the version check.
     * Null, empty or whitespace-only input returns false without parsing.
     */
    public static boolean isNativePageUrl(String navUrl) {
        ALog.d(TAG, "isNativePageUrl(): " + navUrl);

        boolean result = false;
        if (navUrl != null && navUrl.trim().length() > 0) {
            //原生页面
            do {
                result = isInternalNativePageUrl(navUrl);
                if (result) {
                    break;
                }

                //云页面
                String cbUrl = ARouterUtil.convertCbUrl(navUrl);
                // convertCbUrl returns null when no valid navUrl is found, so a non-empty result
                // means the redirect target is a page this app opens itself.
                result = !TextUtils.isEmpty(cbUrl);
            } while (false);
        }

        ALog.d(TAG, "isNativePageUrl(): " + result);
        return result;
    }

    /**
     * 判断是否Alink的H5页面
     *
     * @param url
     * @return
     */
    public static boolean isALinkH5Url(String url) {
        if (TextUtils.isEmpty(url)) return false;
        URL parsedUrl = null;
        try {
            parsedUrl = URL.get(url);
        } catch (Exception e) {
            ALog.e(TAG, "isAlinkH5Url()", e);
        }
        String host = null;
        if (parsedUrl != null) {
            host = parsedUrl.getHost();
        }
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // Lower-casing first makes the domain test case-insensitive. The leading dot in endsWith
        // stops a host that only ends in the same letters, with no dot before them, from passing.
        // A parse failure or a missing host returns false.
        host = host.toLowerCase();
        if (host.equals("aliyun.com") || host.endsWith(".aliyun.com")) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否是M3G的原生设备模板
     * @param url
     * @return
     */
    public static boolean isAlinkNativeDeviceUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        URL _url = null;
        try {
            _url = URL.get(url);
        } catch (Exception e) {
            ALog.e(TAG, "isAlinkH5DeviceUrl()", e);
        }
        if (_url == null) {
            return false;
        }
        String host = _url.getHost();
        String path = _url.getPath();

        String localUrl = "((http)|(https)|(alink))://" + host + path + ".*";
        ALog.i(TAG, "patternStr:" + localUrl);
        Pattern pattern = Pattern.compile(localUrl);
        for (int i = 0; i < URL_NATIVIE_DEVICE_PAGE.length; i++) {
            if (pattern.matcher(URL_NATIVIE_DEVICE_PAGE[i]).matches()) {
                return true;
            }
        }
        return false;

    }

    /**
     * 判断是否Alink的H5设备页面
     *
     * @param url
     * @return
     */
    public static boolean isALinkH5DeviceUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        URL _url = null;
        try {
            _url = URL.get(url);
        } catch (Exception e) {
            ALog.e(TAG, "isAlinkH5DeviceUrl()", e);
        }
        if (_url == null) {
            return false;
        }
        String host = _url.getHost();
        String path = _url.getPath();
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }
        // The match is exact on host (one of the two listed) and path, ignoring case and the
        // query. PAGE_URL_DEVICE_H5, the fallback of getDevicePageUrlByLayout, passes this test,
        // so that fallback still reads as a device panel.
        boolean isRouterUrl = (host.equalsIgnoreCase("api.alink.aliyun.com")
                          || host.equalsIgnoreCase("open.aliplus.com"))
                          && path.equalsIgnoreCase("/common/router");
        if (isRouterUrl) {
            return true;
        }
        return false;
    }

    /**
     * Runs the same host-and-path regex test as isAlinkNativeDeviceUrl, but against
     * URL_ALL_NATIVE_PAGE. Here compile and matching sit inside a try, so a host or path that
     * makes an invalid pattern is logged and returns false instead of throwing.
     */
    public static boolean isInternalNativePageUrl(String url) {
        ALog.d(TAG, "isInternalNativePageUrl(): " + url);

        boolean result = false;
        do {
            if (TextUtils.isEmpty(url)) {
                ALog.d(TAG, "isInternalNativePageUrl(): " + result);
                return false;
            }
            URL _url = null;
            try {
                _url = URL.get(url);
            } catch (Exception e) {
                ALog.e(TAG, "isAlinkH5DeviceUrl()", e);
            }
            try {
                if (_url == null) {
                    return false;
                }

                _url.iterator();

                final String patternString = "((http)|(https)|(alink))://" + _url.getHost() + _url.getPath() + ".*";
                Pattern pattern = Pattern.compile(patternString);

                // match host and path against the known native pages
                for (int i = 0; i < URL_ALL_NATIVE_PAGE.length; i++) {
                    if (pattern.matcher(URL_ALL_NATIVE_PAGE[i]).matches()) {
                        result = true;
                        break;
                    }
                }
            } catch (Exception e) {
                ALog.e(TAG, "isInternalNativePageUrl()", e);
            }

            break;
        } while (false);

        ALog.d(TAG, "isInternalNativePageUrl(): " + result);
        return result;
    }

    public static String convertCbUrl(String url) {
        String cbUrl = null;
        String navPageUrl = null;
        try {
            navPageUrl = getNavigateUrlArgs(url);
            boolean isNativPageUrl = ARouterUtil.isInternalNativePageUrl(navPageUrl);
            boolean isAlinkPageUrl = navPageUrl != null && navPageUrl.startsWith(REACT_START);
            // Only redirects to pages this app can open are rewritten, meaning a native page or a
            // react target. Any other case, including a failed version check in
            // getNavigateUrlArgs, leaves cbUrl null.
            if (isNativPageUrl || isAlinkPageUrl) {
                URL cbUrlObj = URL.get(url);
                URL navPageUrlObj = URL.get(navPageUrl);
                if ((cbUrlObj == null) || (navPageUrlObj == null)) {
                    return null;
                }
                String path = navPageUrlObj.getPath();
                String host = navPageUrlObj.getHost();
                String protocol = navPageUrlObj.getProtocol().name();
                cbUrlObj.setProtocol(protocol);
                cbUrlObj.setHost(host);
                cbUrlObj.setPath(path);
                cbUrlObj.removeParameter(URL_ARGS_NAVIGATE_URL);
                cbUrlObj.removeParameter(URL_ARGS_APK_VERSION_IOS);
                cbUrlObj.removeParameter(URL_ARGS_APK_VERSION_ANDROID);
                String ret = cbUrlObj.toString();
                ALog.i(TAG, "prepareIntentArguments ret is=" + ret);
                cbUrl = ret;
            }
        } catch (Exception e) {
            // Any exception from parsing or rewriting is logged and null is returned.
            ALog.e(TAG, "convertCbUrl()", e);
        }
        return cbUrl;
    }

    /**
     * Does the same rewrite as convertCbUrl(String), but on a match it first sets bean.type to an
     * empty string. bean must be non-null when a match occurs; otherwise that assignment throws,
     * the exception is caught, and the result is null. A null URL.get result also returns null,
     * with bean.type already cleared.
     */
    public static String convertCbUrl(String url, ModelBean bean) {
        String cbUrl = null;
        String navPageUrl = null;
        try {
            navPageUrl = getNavigateUrlArgs(url);
            if (ARouterUtil.isInternalNativePageUrl(navPageUrl)) {
                bean.type = "";
                String ret;
                URL cbUrlObj = URL.get(url);
                URL navPageUrlObj = URL.get(navPageUrl);
                if ((cbUrlObj == null) || (navPageUrlObj == null)) {
                    return null;
                }
                String path = navPageUrlObj.getPath();
                String host = navPageUrlObj.getHost();
                String protocol = navPageUrlObj.getProtocol().name();
                cbUrlObj.setProtocol(protocol);
                cbUrlObj.setHost(host);
                cbUrlObj.setPath(path);
                cbUrlObj.removeParameter(URL_ARGS_NAVIGATE_URL);
                cbUrlObj.removeParameter(URL_ARGS_APK_VERSION_IOS);
                cbUrlObj.removeParameter(URL_ARGS_APK_VERSION_ANDROID);
                ret = cbUrlObj.toString();
                ALog.i(TAG, "prepareIntentArguments ret is=" + ret);
                cbUrl = ret;
                return cbUrl;
            } else if (navPageUrl != null && navPageUrl.startsWith(REACT_START)) {
                bean.type = "";
                URL cbUrlObj = URL.get(url);
                URL navPageUrlObj = URL.get(navPageUrl);
                if ((cbUrlObj == null) || (navPageUrlObj == null)) {
                    return null;
                }
                String path = navPageUrlObj.getPath();
                String host = navPageUrlObj.getHost();
                String protocol = navPageUrlObj.getProtocol().name();
                cbUrlObj.setProtocol(protocol);
                cbUrlObj.setHost(host);
                cbUrlObj.setPath(path);
                cbUrlObj.removeParameter(URL_ARGS_NAVIGATE_URL);
                cbUrlObj.removeParameter(URL_ARGS_APK_VERSION_IOS);
                cbUrlObj.removeParameter(URL_ARGS_APK_VERSION_ANDROID);
                String ret = cbUrlObj.toString();
                ALog.i(TAG, "prepareIntentArguments ret is=" + ret);
                cbUrl = ret;
            }
        } catch (Exception e) {
            ALog.e(TAG, "convertCbUrl()", e);
        }
        return cbUrl;
    }

    /**
     * Returns the navUrl parameter only when all of these hold: the URL parses, navUrl and
     * androidVer are both non-empty, and VersionTool.compare(ALinkConfigure.appVersion,
     * androidVer) returns true. Every other case returns null, including an exception, which is
     * logged. iosVer plays no part here.
     */
    private static String getNavigateUrlArgs(String url) {
        String navUrl = null;
        do {
            if (url == null || url.length() <= 0) {
                break;
            }
            URL webUrl = null;
            try {
                webUrl = URL.get(url);
            } catch (Exception e) {
                ALog.e(TAG, "isAlinkH5DeviceUrl()", e);
            }
            try {
                if (webUrl == null) {
                    break;
                }

                String tmpNavUrl = webUrl.getParameter(URL_ARGS_NAVIGATE_URL, null);
                String androidVer = webUrl.getParameter(URL_ARGS_APK_VERSION_ANDROID, null);
                if (TextUtils.isEmpty(tmpNavUrl) || TextUtils.isEmpty(androidVer)) {
                    break;
                }

                boolean valid = VersionTool.compare(ALinkConfigure.appVersion, androidVer);
                if (!valid) {
                    break;
                }
                navUrl = tmpNavUrl;
            } catch (Exception e) {
                ALog.e(TAG, "getNavigateUrlArgs()", e);
            }
        } while (false);

        return navUrl;
    }

    /**
     * Returns the pageUrl of the first LAYOUT_ALL_DEVICE_PAGE entry whose layout equals layout and
     * whose layoutVersion is null or equals layoutVersion. An empty layout or no match falls back
     * to PAGE_URL_DEVICE_H5, so the result is never null. Every entry in the table has a null
     * version, so layoutVersion has no effect: ("ota", "2") gives PAGE_URL_OTA and ("x", null)
     * gives PAGE_URL_DEVICE_H5.
     */
    public static String getDevicePageUrlByLayout(String layout, String layoutVersion) {
        String ret = null;
        boolean matched = false;
        do {
            if (TextUtils.isEmpty(layout)) {
                break;
            }

            for (int i = 0; i < LAYOUT_ALL_DEVICE_PAGE.length; i++) {
                if (LAYOUT_ALL_DEVICE_PAGE[i].layout.equals(layout)) {
                    if (LAYOUT_ALL_DEVICE_PAGE[i].layoutVersion == null) {
                        ret = LAYOUT_ALL_DEVICE_PAGE[i].pageUrl;
                        matched = true;
                        break;
                    }else if(LAYOUT_ALL_DEVICE_PAGE[i].layoutVersion.equals(layoutVersion)){
                        ret = LAYOUT_ALL_DEVICE_PAGE[i].pageUrl;
                        matched = true;
                        break;
                    }

                }
            }
        } while (false);

        if (!matched) {
            ret = PAGE_URL_DEVICE_H5;
        }
        ALog.d(TAG, "ARouter getDevicePageUrlByLayout(" + layout + ", " + layoutVersion + "): " + ret);
        return ret;
    }

    /**
     * Scans LAYOUT_ALL_NORMAL_PAGE the same way but has no fallback: an empty layout or no match
     * returns null, and callers must handle that. With the table as it stands, ("ota", anything)
     * gives PAGE_URL_OTA and every other layout gives null.
     */
    public static String getNormalPageUrlPByLayout(String layout, String layoutVersion) {
        String ret = null;
        do {
            if (TextUtils.isEmpty(layout)) {
                break;
            }

            for (int i = 0; i < LAYOUT_ALL_NORMAL_PAGE.length; i++) {
                if (LAYOUT_ALL_NORMAL_PAGE[i].layout.equals(layout)) {
                    if (LAYOUT_ALL_NORMAL_PAGE[i].layoutVersion == null) {
                        ret = LAYOUT_ALL_NORMAL_PAGE[i].pageUrl;
                        break;
                    }else if(LAYOUT_ALL_NORMAL_PAGE[i].layoutVersion.equals(layoutVersion)){
                        ret = LAYOUT_ALL_NORMAL_PAGE[i].pageUrl;
                        break;
                    }
                }
            }
        } while (false);

        ALog.d(TAG, "ARouter getNormalPageUrlPByLayout(" + layout + ", " + layoutVersion + "): " + ret);
        return ret;
    }

    /**
     * @deprecated use {@link ARouter#generateIntent(String)} instead
     * @param context
     * @param strUrl
     * @return
     */
    @Deprecated
    public static Intent generateIntent(Context context, String strUrl) {
        // context is ignored; the call goes straight to ARouter.
        return ARouter.generateIntent(strUrl);
    }

    /**
     * Queries the application context's PackageManager with MATCH_DEFAULT_ONLY, so only activities
     * that accept CATEGORY_DEFAULT count. A null context or intent gives false. Unlike
     * isResolveActivity, exceptions from the query are not caught here.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        boolean bRet = false;
        do {
            if (context == null) {
                break;
            }
            if (intent == null) {
                break;
            }
            final PackageManager packageManager = context.getApplicationContext().getPackageManager();

            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent,
                                                                                  PackageManager.MATCH_DEFAULT_ONLY);
            bRet = resolveInfos.size() > 0;
            break;
        } while (false);

        return bRet;
    }

    /**
     * Uses Intent.resolveActivity, which picks a single target. A null context or intent gives
     * false, and so does any exception thrown while resolving, which is swallowed.
     */
    public static boolean isResolveActivity(Context context, Intent intent) {
        boolean bRet = false;
        do {
            if (context == null) {
                break;
            }

            if (intent == null) {
                break;
            }

            ComponentName componentName = null;
            try {
                final PackageManager pkgManager = context.getPackageManager();
                componentName = intent.resolveActivity(pkgManager);
            } catch (Exception e) {
                componentName = null;
            }

            bRet = (componentName != null);
            break;
        } while (false);

        return bRet;
    }

    /**
     * Checks in this order. First, anything starting with react or alink passes; no :// is needed.
     * Next, a string matching Patterns.WEB_URL passes when its host contains a SUPPORT_URL token.
     * Last, any other string passes when it starts with a token. A web URL that fails to parse or
     * has no host returns false and never gets the startsWith test.
     */
    public final static boolean supportUrl(String url){
        if(TextUtils.isEmpty(url)) {
            return false;
        }

        if(url.startsWith("react") || url.startsWith("alink")){
            return true;
        }

        if(Patterns.WEB_URL.matcher(url).matches()) {
            URL u = null;
            try {
                u = URL.get(url);
            }catch (Exception e){

            }
            if(u != null){
                for (int i = 0; i < SUPPORT_URL.length; i++){
                    if(!TextUtils.isEmpty(u.getHost()) && u.getHost().contains(SUPPORT_URL[i])){
                        return true;
                    }
                }
            }
            return false;
        }else{
            // For non-web strings such as a custom-scheme link, the token must sit at the very
            // start, so here it acts as a scheme or prefix rather than a host fragment.
            for (int i = 0; i < SUPPORT_URL.length; i++){
                if(url.startsWith(SUPPORT_URL[i])){
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * The plugin is stored in PanelPluginManager's single instance under key;
     * unRegisterPanelPlugin with the same key removes it.
     */
    public final static void registerPanelPlugin(String key, IPanelPlugin plugin){
        PanelPluginManager.getInstance().registerPlugin(key, plugin);
    }

    public final static void unRegisterPanelPlugin(String key){
        PanelPluginManager.getInstance().unRegisterPlugin(key);
    }

    /**
     * Sets mSingleRequest before starting, so a cancel left over from an earlier request does not
     * carry over. Each call creates a new SingleRouteConfigHelper for uri and the listener and
     * calls getConfig on it.
     */
    public static void requestUrl(String uri, ISingleRouterListener listener){
        mSingleRequest = true;
        SingleRouteConfigHelper configHelper = new SingleRouteConfigHelper(uri, listener);
        configHelper.getConfig();
    }

    /**
     * Only clears the shared flag; it does not touch any SingleRouteConfigHelper already created.
     */
    public static void cancelRequest(){
        mSingleRequest = false;
    }

    /**
     * Each call starts a new thread that runs UpdateTargetRunnable with the given context, and
     * returns at once without waiting.
     */
    public static void updateTarget(Context context) {
        Thread thread = new Thread(new UpdateTargetRunnable(context));
        thread.start();
    }

    /**
     * Returns the v1.routers section of the stored config as a JSON string and, as a side effect,
     * pushes the v2 section to BoneV2Router. A missing config, a parse error or a missing section
     * gives an empty string instead of an exception.
     */
    public static String getRouterConfig(Context context) {
        String routeConig = SimpleConfigManager.getInstance(context).getConfig(ARouterUtil.GROUP);
        if (TextUtils.isEmpty(routeConig)) {
            return "";
        }
        try {
            JSONObject jsonObject = JSON.parseObject(routeConig);
            //处理v2的数据
            JSONObject v2 = jsonObject.getJSONObject("v2");
            // The v2 table is pushed before v1 is read. A config with no v1 section therefore
            // still updates the v2 table; reading the missing v1 then throws, the exception is
            // caught, and the method returns an empty string.
            BoneV2Router.getInstance().updateRouterTable(JSON.toJSONString(v2));
            JSONObject v1 = jsonObject.getJSONObject("v1");
            // Only v1.routers is returned; the rest of v1 is ignored.
            JSONObject routers = v1.getJSONObject("routers");
            if (routers != null) {
                return JSON.toJSONString(routers);
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * static synchronized locks on ARouterUtil.class, the same lock as updateTarget(String,
     * String), so the two never bind into TargetManager at the same time. Prefixes are bound
     * before items. Any exception, such as invalid JSON or a null prefix value, is logged and ends
     * the update; bindings already made stay in place.
     */
    public static synchronized void updateTargetMap(String targetMapJson) {
        if (TextUtils.isEmpty(targetMapJson)) {
            return;
        }
        try {
            BaseRouterBean targetMap = JSONObject.parseObject(targetMapJson, BaseRouterBean.class);
            if (targetMap == null) {
                return;
            }
            if (targetMap.prefix != null) {
                Iterator<Map.Entry<String, Object>> iterator = targetMap.prefix.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> next = iterator.next();
                    if (!TextUtils.isEmpty(next.getKey()) && !TextUtils.isEmpty(next.getValue().toString())) {
                        TargetManager.bindPrefix(next.getKey(), next.getValue().toString().replace("{h5Env}", ArouterConfig.config.getH5Env()));
                    }
                }
            }

            // When the JSON has no items section, only prefixes are updated.
            if (targetMap.items == null) {
                return;
            }

            Iterator<Map.Entry<String, Object>> iterator = targetMap.items.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                // Each item value is turned back into a JSON string with toString, parsed as a
                // RouterBean and bound under its key in TargetManager.
                RouterBean routerBean = JSONObject.parseObject(next.getValue().toString(), RouterBean.class);
                TargetManager.bindTarget(next.getKey(), routerBean);
            }

        } catch (Exception e) {
            ALog.i(TAG, "updateTargetMap Exception" + e.getMessage());
        }
    }

    /**
     * Single-route counterpart of updateTargetMap. It parses one SingleRouter, binds its prefixes
     * with the same {h5Env} substitution and empty-entry skipping, and then binds its item under
     * uri. An empty uri or JSON or a null parse result changes nothing. An exception is logged and
     * keeps only the bindings completed before it.
     */
    public static synchronized void updateTarget(String uri, String targetMapJson) {
        if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(targetMapJson)) {
            return;
        }
        try {
            SingleRouter singleRouter = JSONObject.parseObject(targetMapJson, SingleRouter.class);
            if (singleRouter == null) {
                return;
            }
            if (singleRouter.prefix != null) {
                Iterator<Map.Entry<String, Object>> iterator = singleRouter.prefix.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> next = iterator.next();
                    if (!TextUtils.isEmpty(next.getKey()) && !TextUtils.isEmpty(next.getValue().toString())) {
                        TargetManager.bindPrefix(next.getKey(), next.getValue().toString().replace("{h5Env}", ArouterConfig.config.getH5Env()));
                    }
                }
            }
            TargetManager.bindTarget(uri, singleRouter.item);
        } catch (Exception e) {
            ALog.i(TAG, "updateTarget e" + e.getMessage());
        }

    }

    public static ModelBean getNativeModelBean(String url) {
        ModelBean modelBean = new ModelBean();
        modelBean.uri = url;
        do {
            if (ARouterUtil.isInternalNativePageUrl(url)) {
                modelBean.uri = url;
                modelBean.type = ALINK_TYPE;
                boolean localIsPanel = localIsPanel(url);
                if (localIsPanel) {
                    modelBean.pt = 0;
                } else {
                    modelBean.pt = -1;
                }
                break;
            }
            // This overload clears modelBean.type on a match, so a converted redirect ends with an
            // empty type rather than one of the three tags.
            String ret = convertCbUrl(url, modelBean);
            if (ret != null && ret.trim().length() > 0) {
                modelBean.uri = url;
                modelBean.pt = -1;
                break;
            } else {
                // url must be non-null: a null url gets past the two checks above and throws at
                // startsWith.
                if (url.startsWith(REACT_START)) {
                    modelBean.uri = url;
                    modelBean.type = RN_TYPE;
                    modelBean.pt = -1;
                    break;    //react://
                }
                // Uri.parse does not reject malformed input. getScheme returns null for a string
                // without a scheme, and equalsIgnoreCase treats that null as no match, so such a
                // URL falls through untyped.
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    modelBean.uri = url;
                    modelBean.type = H5_TYPE;
                    modelBean.pt = -1;
                    break;
                }
            }
        } while (false);
        return modelBean;
    }

    /**
     * A panel is either the H5 device router URL or a native device template. These are the two
     * cases in which getNativeModelBean sets pt to 0.
     */
    private static boolean localIsPanel(String uri) {
        boolean isH5DevicePageUrl = ARouterUtil.isALinkH5DeviceUrl(uri);
        boolean isNativeDevicePageUrl = ARouterUtil.isAlinkNativeDeviceUrl(uri);
        return isH5DevicePageUrl || isNativeDevicePageUrl;
    }

    /**
     * Asks each registered sub-router in the map's iteration order and stops at the first one that
     * accepts uri. Null entries are skipped, and a null or empty map gives false.
     */
    public static boolean isValidURL(String uri) {
        boolean result = false;
        Map<String, ISubRouter> subRouters = ArouterConfig.config.getSubRouter();
        if (subRouters != null && !subRouters.isEmpty()) {

            for (Map.Entry<String, ISubRouter> entry : subRouters.entrySet()) {
                ISubRouter iSubRouter = entry.getValue();
                if (iSubRouter != null) {
                    result = iSubRouter.isValidURL(uri);
                }
                if (result) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Extras from bundle are added after routing. They sit beside any extras the sub-router
     * already put on the intent and replace those with the same key. A null intent is returned as
     * is.
     */
    public static Intent generateIntent(Bundle bundle, String url) {
        Intent intent = generateIntent(url);
        if (intent != null) {
            if (bundle != null) {
                intent.putExtras(bundle);
            }
        }

        return intent;
    }


    public static Intent generateIntent(String uri) {

        RouterResult matchResult = getMatchResult(uri);
        Intent intent = null;
        if (matchResult != null) {
            intent = matchResult.intent;
        }

        return intent;
    }

    /**
     * Tries the built-in router named BaseRouter.NAME first and returns its result when it
     * produced an intent. Otherwise every registered sub-router is tried in map order until one
     * produces an intent.
     */
    public static RouterResult getMatchResult(String uri) {
        RouterResult result = null;
        ISubRouter builtinSubRouter = ArouterConfig.config.getSubRouter(BaseRouter.NAME);

        if (builtinSubRouter != null) {
            result = builtinSubRouter.generateIntent(uri);
            if (result != null && result.intent != null) {
                return result;
            }
        }


        Map<String, ISubRouter> subRouters = ArouterConfig.config.getSubRouter();
        if (subRouters != null && !subRouters.isEmpty()) {
            for (Map.Entry<String, ISubRouter> entry : subRouters.entrySet()) {
                ISubRouter iSubRouter = entry.getValue();
                if (iSubRouter != null) {
                    result = iSubRouter.generateIntent(uri);
                }
                // result carries over when an entry is null, and the loop can end on a result that
                // has no intent. Callers should check result.intent, not just whether result is
                // null.
                if (result != null && result.intent != null) {
                    break;
                }
            }

            return result;
        }

        // With no registered sub-routers the method returns null, even when the built-in router
        // gave a result without an intent.
        return null;
    }

    /**
     * Copies each query parameter of url into intent as an extra named after the parameter,
     * skipping parameters with an empty name. putExtra replaces an existing key, so a repeated
     * name keeps whichever value is written last. A null intent, an empty url or a failed parse
     * leaves intent untouched.
     */
    public static void prepareIntentArguments(Intent intent, String url) {
        do {
            if (intent == null) {
                break;
            }
            if (TextUtils.isEmpty(url)) {
                break;
            }

            ALog.i(TAG, "ARouter prepareIntentArguments uri is=" + url);
            URL webUrl = null;
            try {
                webUrl = URL.get(url);
            } catch (Exception e) {
                ALog.e(TAG, "isAlinkH5DeviceUrl()", e);
            }
            try {
                if (webUrl == null) {
                    break;
                }
                for (URL.UrlParameter p : webUrl) {
                    if (p == null) {
                        continue;
                    }
                    String name = p.getName();
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }

                    intent.putExtra(name, p.getValue());
                    ALog.i(TAG, "ARouter prepareIntentArguments name is=" + name);
                    ALog.i(TAG, "ARouter prepareIntentArguments getValue is=" + p.getValue());
                }
            } catch (Exception e) {
                ALog.e(TAG, "ARouter prepareIntentArguments()", e);
            }

        } while (false);
    }

    /**
     * For an H5 device router URL, the model comes from the model parameter. A router model (one
     * containing NETWORKING_ROUTER) with no homeJsLayoutID is normalised by the version parameter:
     * a version containing APP2.0 gives NETWORKING_ROUTER_APP2.0, and any other non-empty version
     * gives NETWORKING_ROUTER. An empty version keeps the raw model. URL.get is not wrapped in a
     * try here, so a parse exception reaches the caller.
     */
    public static final String getModelFromUrl(String url){
        URL u = URL.get(url);
        if(u == null) {
            return null;
        }
        String model = null;
        if(isALinkH5DeviceUrl(url)){
            model = u.getParameter("model", null);
            if(!TextUtils.isEmpty(model) && model.contains("NETWORKING_ROUTER") && !u.hasParameter("homeJsLayoutID")){
                String version = u.getParameter("version", null);
                if(!TextUtils.isEmpty(version)){
                    if(version.contains("APP2.0")){
                        model = "NETWORKING_ROUTER_APP2.0";
                    }else{
                        model = "NETWORKING_ROUTER";
                    }
                }
            }
        }
        // When no model was found and the host is the one in AROUTER_CODE_PREFIX, the path without
        // its first slash becomes the model. Example: AROUTER_SCENE_CODE gives PRScene.
        // replaceFirst removes only the first slash, so a deeper path keeps its inner slashes.
        if(TextUtils.isEmpty(model) && u.getHost().equals("p.aliplus.com")){
            model = u.getPath().replaceFirst("/", "");
        }
        return model;
    }

    /**
     * Returns the query part of url, leading ? included, after removing the three navigation keys.
     * A URL that fails to parse, or whose serialised form has no ?, gives an empty string.
     * Example: a query of id=3&navUrl=x gives ?id=3, ready for jointUrl to append.
     */
    public static String getParamsFromUrl(String url) {
        URL u = URL.get(url);
        if (u == null) {
            return "";
        }
        u.removeParameter(URL_ARGS_NAVIGATE_URL);
        u.removeParameter(URL_ARGS_APK_VERSION_IOS);
        u.removeParameter(URL_ARGS_APK_VERSION_ANDROID);
        String urlStr = u.toString();
        int index = urlStr.indexOf("?");
        if (index != -1) {
            return urlStr.substring(index);
        }
        return "";
    }

    public static boolean isDevicePanel(ModelBean modelBean) {
        // pt 0 marks a device panel; getNativeModelBean and jointUrl are where it is set.
        return modelBean != null && modelBean.pt == 0;
    }

    /**
     * Builds modelBean.uri from the prefix and uri of targetBean, then appends paramsStr and the
     * extra markers, and copies type and pt across. modelBean must be non-null whenever targetBean
     * is non-null. A null targetBean returns false and leaves modelBean untouched.
     */
    public static boolean jointUrl(RouterBean targetBean, ModelBean modelBean, String paramsStr) {
        if (targetBean == null) {
            return false;
        }

        String uriStr = "";
        String prefixStr = "";
        boolean result = false;
        // Each branch looks up the prefix key in TargetManager and puts the result in front of
        // targetBean.uri; only H5 adds the cdnpath step. An unrecognised type leaves uriStr empty
        // and modelBean.type unchanged, so the uri becomes just paramsStr plus any markers.
        if (RN_TYPE.equalsIgnoreCase(targetBean.type)) {
            prefixStr = getPrefixStr(targetBean.prefix);
            uriStr = prefixStr + targetBean.uri;
            modelBean.type = RN_TYPE;
            result = true;
        } else if (H5_TYPE.equalsIgnoreCase(targetBean.type)) {
            if (!TextUtils.isEmpty(targetBean.uri)) {
                int index = targetBean.uri.indexOf("/");
                // For an H5 panel whose uri has a first segment, that segment is passed on as
                // cdnpath. Example: uri pkg/index.html with paramsStr ?id=1 gives
                // ?id=1&cdnpath=pkg. With an empty paramsStr it gives ?cdnpath=pkg. A uri that
                // starts with a slash (index 0) gets no cdnpath.
                if (index > 0 && targetBean.pt == 0) {
                    if (!TextUtils.isEmpty(paramsStr) && paramsStr.contains("?")) {
                        paramsStr = paramsStr + "&cdnpath=" + targetBean.uri.substring(0, index);
                    } else {
                        paramsStr = paramsStr + "?cdnpath=" + targetBean.uri.substring(0, index);
                    }
                }
            }
            prefixStr = getPrefixStr(targetBean.prefix);
            uriStr = prefixStr + targetBean.uri;
            modelBean.type = H5_TYPE;
            result = true;
        } else if (ALINK_TYPE.equalsIgnoreCase(targetBean.type)) {
            prefixStr = getPrefixStr(targetBean.prefix);
            uriStr = prefixStr + targetBean.uri;
            modelBean.type = ALINK_TYPE;
            result = true;
        }

        if (!TextUtils.isEmpty(uriStr) && uriStr.contains("?") && !TextUtils.isEmpty(paramsStr)) {
            modelBean.uri = uriStr + paramsStr.replace("?", "&");
        } else {
            modelBean.uri = uriStr + paramsStr;
        }

        if (targetBean.pt == 0) {
            if (!TextUtils.isEmpty(modelBean.uri) && modelBean.uri.contains("?")) {
                modelBean.uri = modelBean.uri + "&akpt=" + targetBean.pt;
            } else {
                modelBean.uri = modelBean.uri + "?akpt=" + targetBean.pt;
            }
        }

        if (targetBean.navcfg != null) {
            // The navcfg type and title are added as query parameters through the URL helper, and
            // empty values are skipped.
            URL navcfgUrl = new URL(modelBean.uri);
            if (!TextUtils.isEmpty(targetBean.navcfg.type)) {
                navcfgUrl.addParameter("type", targetBean.navcfg.type);
            }

            if (!TextUtils.isEmpty(targetBean.navcfg.title)) {
                navcfgUrl.addParameter("title", targetBean.navcfg.title);
            }

            modelBean.uri = navcfgUrl.toString();
        }

        modelBean.pt = targetBean.pt;
        // With an empty targetBean.uri the result is true only for the three known types. A
        // non-empty uri returns true whatever the type.
        if (TextUtils.isEmpty(targetBean.uri)) {
            return result;
        }

        return true;
    }


    /**
     * An empty key gives an empty prefix, so the target uri is used as it stands; otherwise the
     * value is whatever TargetManager has bound for that key.
     */
    public static String getPrefixStr(String prefix) {
        if (TextUtils.isEmpty(prefix)) {
            return "";
        }
        return TargetManager.getPrefix(prefix);
    }

    /**
     * Reads the bundled asset arouter/arouterconfig.json into one string. A null context, a
     * missing asset or a read error gives an empty string. The reader is closed in finally on
     * every path, and a failure to close is only logged.
     */
    public static String getFromAssets(Context context) {
        if (context == null) {
            return "";
        }
        String result = "";
        BufferedReader bufReader = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open("arouter/arouterconfig.json"));
            bufReader = new BufferedReader(inputReader);
            String line = "";

            // Lines are joined with no separator. JSON does not need the line breaks, because a
            // raw newline cannot appear inside a JSON string.
            while ((line = bufReader.readLine()) != null)
                result += line;

        } catch (Exception e) {
            ALog.e(TAG, "notfound asset arouterconfig" + e.getMessage());
            return "";
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                    ALog.e(TAG, "close asset arouterconfig" + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Attaches bundle as extras and navigates to url with a new PanelListener as the callback,
     * returning what ARouter.navigateForCallBack reports.
     */
    public static boolean navigate(Context context, String url, Bundle bundle) {
        return ARouter.putExtras(bundle).navigateForCallBack(context, url, new PanelListener());
    }


}
