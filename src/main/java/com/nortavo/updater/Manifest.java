/*
 * Holds the permission name string used for C2D messages.
 */
package com.nortavo.updater;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.nortavo.updater.permission.C2D_MESSAGE";
    }
}
