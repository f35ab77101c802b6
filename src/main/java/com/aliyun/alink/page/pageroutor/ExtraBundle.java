/*
 * Carries an optional Bundle of extras through every navigation call. The three shorter navigate
 * methods delegate to navigateForResultCallBack, filling in requestCode -1 or a null listener or
 * both. That method first asks BoneV2Router and falls back to ArouterCore only when BoneV2Router
 * returns false.
 */
package com.aliyun.alink.page.pageroutor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.aliyun.alink.page.pageroutor.listener.IRouterListener;

public class ExtraBundle implements INavigate{
    private Bundle bundle;

    public ExtraBundle putExtras(Bundle bundle){
        this.bundle = bundle;
        return this;
    };

    public Bundle getExtras(){
        return this.bundle;
    }

    @Override
    public boolean navigate(Context context, String url) {
        return navigateForResultCallBack(context,url,-1,null);
    }

    @Override
    public boolean navigateForCallBack(Context context, String url, IRouterListener listener) {
        return navigateForResultCallBack(context,url,-1,listener);
    }

    @Override
    public boolean navigateForResult(Context context, String url, int requestCode) {
        return navigateForResultCallBack(context,url,requestCode,null);

    }

    @Override
    public boolean navigateForResultCallBack(Context context, String url, int requestCode, IRouterListener listener) {
        // The listener reaches only the ArouterCore path; a successful plugin route never calls
        // it.
        boolean boneResult = BoneV2Router.getInstance().toUrl(context,url,requestCode,bundle);
        return boneResult ? boneResult : new ArouterCore(context, requestCode, listener,bundle).navigate(url);
    }

    public Intent generateIntent(String url) {
        return ARouterUtil.generateIntent(bundle,url);
    }

    public boolean isValidURL(String url) {
       return ARouterUtil.isValidURL(url);
    }
}
