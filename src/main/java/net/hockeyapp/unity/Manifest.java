/*
 * Repeats the same C2D_MESSAGE permission constant, with an identical string, for this package.
 */
package net.hockeyapp.unity;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.gamevil.atlas.android.google.global.normal.permission.C2D_MESSAGE";
    }
}
