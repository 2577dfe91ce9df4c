/*
 * The single store behind Configuration: its plain fields keep what the game set until it is set
 * again. Every getter except getHiveLanguage returns null until its setter has run.
 */
package com.galvivo.impl;

import android.content.Context;

import com.galvivo.base.Android;

public class ConfigurationImpl {
    private static ConfigurationImpl instance                      = new ConfigurationImpl();
    private Context              context                        = null;
    private String               appId                          = null;
    private String               serverId                       = null;
    private String               hiveLanguage                   = null;

    private ConfigurationImpl() {
    }

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    public Context getContext() { return context; }
    public void setContext(Context context) { this.context = context; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }

    /**
     * The game language; the device language until the game sets one.
     */
    public String getHiveLanguage() {
        // The fallback is read on each call, so a change to the device locale shows up until the
        // game sets a language; for example, a device set to French with no game language gives
        // "fr".
        return (hiveLanguage != null) ? hiveLanguage : Android.getLanguage();
    }

    public void setHiveLanguage(String hiveLanguage) { this.hiveLanguage = hiveLanguage; }
}
