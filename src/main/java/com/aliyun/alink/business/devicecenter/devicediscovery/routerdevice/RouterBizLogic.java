/*
 * Sends two kinds of JSON commands to a router through one lazily created RouterRequester: a
 * device-info query and a UUID query that carries an encoded password. Answers come back through
 * the handler and response listeners built with this instance, which reach the private dispatch
 * methods through the static notify hooks. Each dispatch serializes the result map and passes it
 * to the callback saved by the most recent request of that kind. The requester is built from
 * whatever appContext holds at the first request, so initContext should run before any request. A
 * separate method reports the current Wi-Fi signal level as JSON.
 */
package com.aliyun.alink.business.devicecenter.devicediscovery.routerdevice;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.devicecenter.RouterHandler;
import com.aliyun.alink.business.devicecenter.RouterNameListener;
import com.aliyun.alink.business.devicecenter.RouterRequester;
import com.aliyun.alink.business.devicecenter.RouterResponseListener;
import com.aliyun.alink.business.devicecenter.RouterUuidListener;
import com.aliyun.alink.business.devicecenter.SecretCodec;

import java.util.HashMap;
import java.util.Map;

public class RouterBizLogic {

    /**
     * Static, so it is shared by the singleton; it is read when the requester is first built and
     * by requestWifiLevel.
     */
    private static Application appContext;
    /**
     * Built on the first request of either kind and then reused for both.
     */
    private RouterRequester requester = null;

    /**
     * Both methods receive JSON text; the dispatch methods call success only when the result type
     * is 1.
     */
    public interface RouterBizCallback {
        void success(String data);
        void error(String data);
    }

    /**
     * Only one callback is kept per request kind, so a second request made before the first answer
     * replaces the first caller, and that caller is never called.
     */
    private RouterBizCallback nameCallback;
    private RouterBizCallback uuidCallback;

    private Handler handler = new RouterHandler(RouterBizLogic.this);
    private RouterResponseListener nameListener = new RouterNameListener(RouterBizLogic.this);
    private RouterResponseListener uuidListener = new RouterUuidListener(RouterBizLogic.this);

    /**
     * These static hooks let the handler and listener classes, which are given this instance,
     * reach its private handler and dispatch methods.
     */
    public static Handler getHandler(RouterBizLogic instance) {
        return instance.handler;
    }

    public static void notifyNameResult(RouterBizLogic instance, int resultType, Map map) {
        instance.dispatchNameResult(resultType, map);
    }

    public static void notifyUuidResult(RouterBizLogic instance, int resultType, Map map) {
        instance.dispatchUuidResult(resultType, map);
    }

    private RouterBizLogic() {
        // nothing to do
    }

    /**
     * The instance is created when this holder class is first initialized, which the JVM does
     * once.
     */
    static class SingletonHolder {
        private static RouterBizLogic instance = new RouterBizLogic();
        public static RouterBizLogic getInstance() {
            return instance;
        }
    }

    /**
     * Stores the application before the singleton is touched, so the requester built later gets
     * this context.
     */
    public static void initContext(Application application) {
        appContext = application;
        getInstance();
    }

    public static RouterBizLogic getInstance() {
        return RouterBizLogic.SingletonHolder.getInstance();
    }


    public void requestRouterNameInfo(RouterBizCallback callback) {
        this.nameCallback = callback;

        Map map = new HashMap<>();
        map.put("method", "getDevInfo");
        // Produces {"method":"getDevInfo"}.
        String cmd = JSON.toJSONString(map);

        if (null == requester) {
            requester = new RouterRequester(appContext);
        }
        requester.request(nameListener, cmd);
    }

    public void requestRouterUUID(RouterBizCallback callback, String pwd) {
        this.uuidCallback = callback;

        Map map = new HashMap();
        map.put("method", "getUuid");
        // A null password becomes "" so SecretCodec.encode always receives a non-null string.
        String encodePwd = "";
        if (null != pwd) {
            encodePwd = pwd;
        }
        encodePwd = SecretCodec.encode(encodePwd);
        map.put("secKey", "");
        map.put("pwSec", encodePwd);
        String cmd = JSON.toJSONString(map);

        if (null == requester) {
            requester = new RouterRequester(appContext);
        }
        requester.request(uuidListener, cmd);
    }

    /**
     * If serialization throws, the callback is still called, with "" as its text.
     */
    private void dispatchNameResult(int resultType, Map map) {
        if (null != nameCallback) {
            String result = "";
            try {
                result = JSON.toJSONString(map);
            } catch (Exception exception) {
                // nothing to do
            }
            if (1 == resultType) {
                nameCallback.success(result);
            } else {
                nameCallback.error(result);
            }
        }
    }

    /**
     * When an answer holds data.uuidSec, the caller gets a copy of the map in which data also has
     * a "uuid" entry decoded from it. Any other successful answer is sent unchanged.
     */
    private void dispatchUuidResult(int resultType, Map map) {
        if (null == uuidCallback) {
            return;
        }

        String result = "";
        if (1 == resultType) {
            boolean foundUuid = false;
            try {
                // Both levels are copied, so the listener's map is never modified by the added
                // "uuid" entry.
                Map resultMap = new HashMap(map);
                Object data = resultMap.get("data");
                if (null != data && data instanceof Map) {
                    Map dataMap = new HashMap((Map)data);
                    Object uuidSec = dataMap.get("uuidSec");
                    if (null != uuidSec) {
                        String decodedUuid = SecretCodec.decode(uuidSec.toString());
                        dataMap.put("uuid", decodedUuid);
                        resultMap.put("data", dataMap);
                        result = JSON.toJSONString(resultMap);
                        // The flag is set before success is called, so if the callback throws, the
                        // catch runs and the fallback below does not call success a second time.
                        foundUuid = true;
                        uuidCallback.success(result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached when data is missing or not a map, when uuidSec is absent, or when decoding
            // throws. The original map is still reported as a success.
            if (!foundUuid) {
                try {
                    result = JSON.toJSONString(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uuidCallback.success(result);
            }
        } else {
            try {
                result = JSON.toJSONString(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
            uuidCallback.error(result);
        }
    }

    /**
     * Returns null without a context, "" if anything throws, and otherwise JSON such as
     * {"wifilevel":3}. With 5 levels, calculateSignalLevel gives a value from 0 to 4.
     */
    public String requestWifiLevel() {
        if (null == appContext) {
            return null;
        }

        String result = "";
        try {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);

            Map map = new HashMap();
            map.put("wifilevel", level);
            result = JSON.toJSONString(map);
        } catch (Exception e) {
            // nothing to do
        }
        return result;
    }
}
