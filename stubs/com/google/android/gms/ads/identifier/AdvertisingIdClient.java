/*
 * Stand-in for Google Play services' AdvertisingIdClient, which no registry here serves: it gives one
 * random advertising id for the life of the process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info info = new Info(UUID.randomUUID().toString());

    /**
     * The context is ignored and one process-wide id is returned; unlike Play services, this never
     * blocks or throws.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return info;
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
