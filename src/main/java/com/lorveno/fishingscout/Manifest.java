/*
 * Declares the app's custom permission names as string constants for code to reference.
 */
package com.lorveno.fishingscout;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.lorveno.fishingscout.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="com.lorveno.fishingscout.permission.MAPS_RECEIVE";
	}
}
