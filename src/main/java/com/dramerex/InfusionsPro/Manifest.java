/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.dramerex.InfusionsPro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dramerex.InfusionsPro.permission.C2D_MESSAGE";
    }
}
