/*
 * A process-wide singleton over one private SharedPreferences file. getValue works before loading
 * and returns the default, while setValue needs loadProperties to have run first. AuthImpl.login
 * loads it on demand and stores the did and the account vid here.
 */
package com.galvivo.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved values, in the app's SharedPreferences.
 */
public class Property {
    private static Property instance = new Property();
    private SharedPreferences preferences = null;

    private Property() {
    }

    public static Property getInstance() {
        return instance;
    }

    public boolean isLoaded() {
        return preferences != null;
    }

    public void loadProperties(Context context) {
        preferences = context.getSharedPreferences("galvivo.property", Context.MODE_PRIVATE);
    }

    public String getValue(String key) {
        return getValue(key, null);
    }

    /**
     * Before the properties are loaded, every key gives its default.
     */
    public String getValue(String key, String defaultValue) {
        return isLoaded() ? preferences.getString(key, defaultValue) : defaultValue;
    }

    public void setValue(String key, String value) {
        // apply writes to disk in the background, but the new value can be read back at once.
        preferences.edit().putString(key, value).apply();
    }
}
