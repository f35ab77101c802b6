/*
 * Keeps one shared registry of URL interceptors keyed by string and asks each in turn to handle a
 * URL and its Bundle, returning the first non-null result. Because a HashMap holds them, the order
 * they are asked in is unspecified, not registration order.
 */
package com.aliyun.alink.page.pageroutor.interceptor;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UrlInterceptorManager {

    private Map<String, IUrlInterceptor> interceptors = new HashMap<>();
    private static UrlInterceptorManager instance = null;

    public static UrlInterceptorManager getInstance() {
        if (instance == null) {
            synchronized (UrlInterceptorManager.class) {
                if (instance == null) {
                    instance = new UrlInterceptorManager();
                }
            }
        }
        return instance;
    }


    public UrlInterceptorResult handlerUrl(String url, Bundle bundle) {

        // Returns null both when nothing is registered and when no interceptor accepts the URL.
        if (interceptors == null || interceptors.isEmpty()) {
            return null;
        }
        // The first interceptor that returns a result wins
        Set<Map.Entry<String, IUrlInterceptor>> entrySet = interceptors.entrySet();
        for (Map.Entry<String, IUrlInterceptor> entry : entrySet) {
            UrlInterceptorResult urlInterceptorResult = entry.getValue().interceptUrl(url, bundle);
            if (urlInterceptorResult != null) {
                return urlInterceptorResult;
            }
        }
        return null;
    }


    public void registerHandler(String key, IUrlInterceptor intercpetor) {
        // Registering under an existing key replaces the earlier interceptor.
        interceptors.put(key, intercpetor);
    }

    public void unRegisterHandler(String key) {
        // Removing a key that was never registered changes nothing.
        interceptors.remove(key);
    }

}
