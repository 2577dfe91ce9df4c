/*
 * Holds the C2D_MESSAGE permission name as a string constant nested under Manifest.permission.
 */
package net.hockeyapp.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.gamevil.atlas.android.google.global.normal.permission.C2D_MESSAGE";
    }
}
