/*
 * Holds the C2D_MESSAGE permission name, scoped to the app's package, as a constant.
 */
package com.valbenix.evolution.app_cliente;

public final class Manifest {
    public static final class permission {
		public static final String C2D_MESSAGE = "com.valbenix.evolution.app_cliente.permission.C2D_MESSAGE";
    }
}
