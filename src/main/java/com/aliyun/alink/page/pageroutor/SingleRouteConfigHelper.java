/*
 * Requests the single-route config for a biz code and reports the response text to a listener. The
 * constructor stores bizCode and listener in static fields, so the newest instance's values are
 * the ones getConfig sends and handleResponse reports to. getConfig fills the request from
 * PackageConfigHelper's static values and hands it to MTopBusiness with a
 * SingleRouteConfigListener built around this helper.
 */
package com.aliyun.alink.page.pageroutor;

import android.text.TextUtils;

import com.aliyun.alink.business.mtop.MTopBusiness;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.open.SingleRouteConfigListener;
import com.aliyun.alink.page.pageroutor.listener.ISingleRouterListener;
import com.aliyun.alink.utils.PackageConfigHelper;

import mtopclass.mtop.openalink.alinkapp.dsir.get.routers.MtopOpenalinkAlinkappDsirGetRouterRequest;

public class SingleRouteConfigHelper {
    public static final String GROUP = "alinkSingleRouter";

    private static ISingleRouterListener listener;
    private static String bizCode;

    public static ISingleRouterListener getListener() {
        return listener;
    }

    public SingleRouteConfigHelper(String bizCode, ISingleRouterListener listener) {
        SingleRouteConfigHelper.listener = listener;
        SingleRouteConfigHelper.bizCode = bizCode;
    }


    public void getConfig() {
        MtopOpenalinkAlinkappDsirGetRouterRequest request = new MtopOpenalinkAlinkappDsirGetRouterRequest();
        request.setBizCode(bizCode);
        request.setBonePlatform(PackageConfigHelper.bonePlatform);
        request.setAppVersion(PackageConfigHelper.appVersion);
        request.setBoneEnv(PackageConfigHelper.boneEnv);
        request.setRnVersion(PackageConfigHelper.rnVersion);
        request.setBoneAppKey(PackageConfigHelper.boneAppKey);
        request.setBoneVersion(PackageConfigHelper.sdkVersion);


        MTopBusiness mTopBusiness = new MTopBusiness(new SingleRouteConfigListener(this));
        mTopBusiness.request(request, null);
    }

    /**
     * With no listener the response is dropped. A null data object, a blank result string, or any
     * exception while reading response.data.data all produce onFail with an empty message; only a
     * non-blank result reaches onSuccess, together with the stored bizCode.
     */
    public void handleResponse(MTopResponse response) {
        Object data = response.getData();
        if (null == listener){
            return;
        }

        if (null == data) {
            listener.onFail("");
            return;
        }
        try {
            String result = response.data.data.toString();
            if (!TextUtils.isEmpty(result)) {
                listener.onSuccess(bizCode,result);
            } else {
                listener.onFail("");
            }
        }catch (Exception e){
            e.printStackTrace();
            listener.onFail("");
        }


    }
}
