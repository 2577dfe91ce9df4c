/*
 * A singleton that builds each address by joining the server URL, set once by setServerUrl, with
 * the fixed path of a UrlKeys constant.
 */
package com.galvivo.base;

/**
 * Server addresses: the server URL that the game sets, plus each key's path.
 */
public class UrlManager {
    public enum UrlKeys {
        AUTH_LOGIN("/auth/login"),
        SOCIAL_API_CN("/social"),
        SOCIAL_FRIEND_API("/friend"),
        SOCIAL_HOME("/social/home"),
        SOCIAL_INQUIRY("/social/inquiry"),
        PROMOTION_VIEW("/promotion/view"),
        OFFERWALL("/promotion/offerwall"),
        USER_ENGAGEMENT_COUPON("/userengagement/coupon");

        private String path;
        UrlKeys(String path) {
            this.path = path;
        }
    }

    private static UrlManager instance = new UrlManager();
    private String serverUrl = null;

    private UrlManager() {
    }

    public static UrlManager getInstance() {
        return instance;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Plain concatenation: a server URL S gives S/auth/login for AUTH_LOGIN, so S should not end
     * in a slash; before setServerUrl runs, the path follows the word null.
     */
    public String getUrl(UrlKeys key) {
        return serverUrl + key.path;
    }
}
