/*
 * Holds router settings in one shared static instance, config: the boneKey, the H5 and RN
 * environments, a log flag and a registry of sub-routers keyed by name. The fields have no
 * locking, and getSubRouter() returns the live map rather than a copy.
 */
package com.aliyun.alink.page.pageroutor;

import java.util.HashMap;
import java.util.Map;

/**
 * Arouter配置
 */
public class ArouterConfig {

    public static ArouterConfig config = new ArouterConfig();

    private String boneKey = "";
    private String h5Env = "release";
    private String rnEnv = "release";
    private Map<String, ISubRouter> subRouters = new HashMap<>();

    private boolean logEnabled = false;

    /**
     * 打开日志
     */
    public void openLog() {
        logEnabled = true;
    }

    /**
     * 判断是否打印log
     */
    public boolean isLog() {
        return logEnabled;
    }

    public void setBoneKey(String boneKey) {
        this.boneKey = boneKey;
    }


    public String getBoneKey() {
        return boneKey;
    }


    public void registerSubRouter(String name, ISubRouter navigation) {
        subRouters.put(name, navigation);
    }


    public void unRegisterSubRouter(String name) {

        subRouters.remove(name);
    }


    public Map<String, ISubRouter> getSubRouter() {
        return subRouters;
    }


    /**
     * Returns null when nothing is registered or the name is unknown.
     */
    public ISubRouter getSubRouter(String name) {
        if (subRouters != null && !subRouters.isEmpty()) {
            return subRouters.get(name);
        }
        return null;
    }

    public void setH5Env(String h5Env) {
        this.h5Env = h5Env;
    }

    public String getH5Env() {
        return h5Env;
    }

    public void setRNEnv(String rnEnv) {
        this.rnEnv = rnEnv;
    }

    public String getRNEnv() {
        return rnEnv;
    }

}
