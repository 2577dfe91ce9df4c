/*
 * Writes name=value pairs into the shared WebView cookie store for one URL, where pages loaded
 * from it can read them.
 */
package com.galvivo.base;

import android.webkit.CookieManager;

import java.util.Map;

public class WebCookieManager {
    /**
     * Sets each entry as a cookie of url.
     */
    public static void setCookie(String url, Map<String, String> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            // Each entry is a separate call with no attributes, and names and values are not
            // encoded.
            cookieManager.setCookie(url, cookie.getKey() + "=" + cookie.getValue());
        }
    }
}
