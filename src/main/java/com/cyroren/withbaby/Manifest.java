/*
 * Holds the app's custom permission name used for cloud-to-device messages.
 */
package com.cyroren.withbaby;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyroren.withbaby.permission.C2D_MESSAGE";
    }
}
