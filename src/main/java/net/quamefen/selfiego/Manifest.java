/*
 * Exposes the package's C2D_MESSAGE permission name as a constant.
 */
package net.quamefen.selfiego;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "net.quamefen.selfiego.permission.C2D_MESSAGE";
    }
}
