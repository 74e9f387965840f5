/*
 * Forwards debug, error and info messages to android.util.Log only while PlanetArcadeSDKHelper's
 * static debug mode is on; the one-argument forms use a fixed tag.
 */
package jp.co.jalnedor.planetarcade.sdk;

import android.util.Log;

public class PlanetArcadeSDKLog {

	private static final String TAG = "PlanetArcadeSDK";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (PlanetArcadeSDKHelper.isDebugMode()) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (PlanetArcadeSDKHelper.isDebugMode()) {
			Log.e(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (PlanetArcadeSDKHelper.isDebugMode()) {
			Log.i(tag, msg);
		}
	}

}
