/*
 * Permission names kept as string constants in a nested class, the same layout as a generated
 * Android manifest class.
 */
package com.ixvato.vsns.hairbotox;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixvato.vsns.hairbotox.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.zallador.spika.permission.MAPS_RECEIVE";
    }
}
