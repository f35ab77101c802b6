/*
 * Request bean for the remote call named by API_NAME, carrying the API name, its version, two
 * boolean flags and nine string parameters, each reachable through a plain getter and setter. The
 * uppercase fields are instance fields with defaults rather than constants, so each request object
 * can override them through its setters.
 */
package com.aliyun.alink.business.acache.ocache.mtop;

import com.aliyun.alink.business.mtop.IMTopRequest;

public class MtopAlinkAlinkappDsirGetRouterRequest implements IMTopRequest {
    public String getAPI_NAME() {
        return API_NAME;
    }

    public void setAPI_NAME(String API_NAME) {
        this.API_NAME = API_NAME;
    }

    public String getVERSION() {
        return VERSION;
    }

    public void setVERSION(String VERSION) {
        this.VERSION = VERSION;
    }

    public boolean isNEED_ECODE() {
        return NEED_ECODE;
    }

    public void setNEED_ECODE(boolean NEED_ECODE) {
        this.NEED_ECODE = NEED_ECODE;
    }

    public boolean isNEED_SESSION() {
        return NEED_SESSION;
    }

    public void setNEED_SESSION(boolean NEED_SESSION) {
        this.NEED_SESSION = NEED_SESSION;
    }

    /**
     * Always returns null; this request keeps no context.
     */
    @Override
    public String getRequestContext() {
        return null;
    }

    /**
     * The given value is ignored and nothing is stored.
     */
    @Override
    public void setRequestContext(String s) {
    }

    /**
     * Defaults: API version "1.0", with both NEED_ECODE and NEED_SESSION false.
     */
    private String API_NAME = "mtop.alink.alinkapp.dsir.get.router";
    private String VERSION = "1.0";
    private boolean NEED_ECODE = false;
    private boolean NEED_SESSION = false;
    /**
     * Every parameter starts as null and is filled only through its setter.
     */
    private String boneEnv = null;
    private String boneKey = null;
    private String appVersion = null;
    private String rnVersion = null;
    private String boneVersion = null;
    private String bizCode = null;
    private String bonePlatform = null;
    private String boneAppKey = null;
    private String userId = null;

    public String getBoneEnv() {
        return boneEnv;
    }

    public void setBoneEnv(String boneEnv) {
        this.boneEnv = boneEnv;
    }

    public String getBoneKey() {
        return boneKey;
    }

    public void setBoneKey(String boneKey) {
        this.boneKey = boneKey;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getRnVersion() {
        return rnVersion;
    }

    public void setRnVersion(String rnVersion) {
        this.rnVersion = rnVersion;
    }

    public String getBoneVersion() {
        return boneVersion;
    }

    public void setBoneVersion(String boneVersion) {
        this.boneVersion = boneVersion;
    }

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public String getBonePlatform() {
        return bonePlatform;
    }

    public void setBonePlatform(String bonePlatform) {
        this.bonePlatform = bonePlatform;
    }

    public String getBoneAppKey() {
        return boneAppKey;
    }

    public void setBoneAppKey(String boneAppKey) {
        this.boneAppKey = boneAppKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
