/*
 * Holds one custom permission name as a constant string.
 */
package com.alvotor.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.alvotor.app.permission.C2D_MESSAGE";
    }
}
