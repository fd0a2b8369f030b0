/*
 * Holds the fully qualified permission name constant for this package.
 */
package com.selnedex;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.selnedex.permission.C2D_MESSAGE";
    }
}
