/*
 * Holds the custom cloud-to-device messaging permission name as a constant.
 */
package com.ixlerix.kululuiptv;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixlerix.kululuiptv.permission.C2D_MESSAGE";
    }
}
