/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.belrato.hd.gold;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.belrato.hd.gold.permission.C2D_MESSAGE";
    }
}
