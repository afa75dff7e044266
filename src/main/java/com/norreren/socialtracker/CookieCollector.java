/*
 * Merges the cookies that the WebView cookie store holds for four forms of the site's address into
 * one name-to-value map. Each value is a "name=value; name=value" string that is split into pairs.
 * Later lookups overwrite earlier values with the same name, so the bare host wins when names
 * repeat.
 */
package com.norreren.socialtracker;

import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

public class CookieCollector {

    /**
     * A null cookie string skips that address, and the map is empty when no address has cookies.
     */
    public Map<String, String> collectCookies() {
        Map<String, String> cookies = new HashMap<>();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieStringRaw = cookieManager.getCookie("https://facebook.com");
        String[] cookiePairs;
        String[] cookiePair;
        if (cookieStringRaw != null) {
            // Splitting on ";" keeps the leading space, so "a=1; b=2" gives keys "a" and " b".
            // Splitting on "=" with limit 2 keeps any "=" inside a value, and a pair with no "="
            // makes cookiePair[1] throw ArrayIndexOutOfBoundsException.
            cookiePairs = cookieStringRaw.split(";");
            for (String pair : cookiePairs) {
                cookiePair = pair.split("=", 2);
                cookies.put(cookiePair[0], cookiePair[1]);
            }
        }
        cookieStringRaw = cookieManager.getCookie("https://m.facebook.com");
        if (cookieStringRaw != null) {
            cookiePairs = cookieStringRaw.split(";");
            for (String pair : cookiePairs) {
                cookiePair = pair.split("=", 2);
                cookies.put(cookiePair[0], cookiePair[1]);
            }
        }
        cookieStringRaw = cookieManager.getCookie("https://www.facebook.com");
        if (cookieStringRaw != null) {
            cookiePairs = cookieStringRaw.split(";");
            for (String pair : cookiePairs) {
                cookiePair = pair.split("=", 2);
                cookies.put(cookiePair[0], cookiePair[1]);
            }
        }
        cookieStringRaw = cookieManager.getCookie("facebook.com");
        if (cookieStringRaw != null) {
            cookiePairs = cookieStringRaw.split(";");
            for (String pair : cookiePairs) {
                cookiePair = pair.split("=", 2);
                cookies.put(cookiePair[0], cookiePair[1]);
            }
        }
        return cookies;
    }
}
