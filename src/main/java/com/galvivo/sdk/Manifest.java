/*
 * Holds one permission name constant, exposed through a nested class.
 */
package com.galvivo.sdk;

public final class Manifest {  public static final class permission { public static final String C2D_MESSAGE = "com.gamevil.atlas.android.google.global.normal.permission.C2D_MESSAGE"; }
}
