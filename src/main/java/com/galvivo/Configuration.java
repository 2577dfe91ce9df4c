/*
 * Static accessors that forward to the ConfigurationImpl singleton, so every SDK class reads the
 * same Context, app id, server id and language. setContext must run before calls that need a
 * Context, such as a first login or any web dialog.
 */
package com.galvivo;

import android.content.Context;

import com.galvivo.impl.ConfigurationImpl;

/**
 * What the game hands in: its Activity, app id, server id and game language.
 */
public class Configuration {
    public static Context getContext() {
        return ConfigurationImpl.getInstance().getContext();
    }

    public static void setContext(Context context) {
        ConfigurationImpl.getInstance().setContext(context);
    }

    public static String getAppId() {
        return ConfigurationImpl.getInstance().getAppId();
    }

    public static void setAppId(String appId) {
        ConfigurationImpl.getInstance().setAppId(appId);
    }

    public static void setServerId(String serverId) {
        ConfigurationImpl.getInstance().setServerId(serverId);
    }

    public static void setHiveLanguage(String language) {
        ConfigurationImpl.getInstance().setHiveLanguage(language);
    }
}
