/*
 * Holds the app-specific cloud-to-device message permission name as a string constant.
 */
package com.fentador.ayofree;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.fentador.ayofree.permission.C2D_MESSAGE";
    }
}
