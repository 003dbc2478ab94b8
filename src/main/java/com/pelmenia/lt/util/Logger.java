/*
 * Gates android.util.Log debug, info and warn calls behind the shared static debugEnabled flag,
 * which starts false; each method logs under one fixed tag and returns Log's result, or 0 when
 * disabled.
 */
package com.pelmenia.lt.util;

import android.util.Log;

public class Logger {
	public static boolean debugEnabled = false;

	public static int logDebug(String string) {
		int result = 0;

		if (debugEnabled) {
			result = Log.d("RDGBluetoothSDK", string);
		}

		return result;
	}

	public static int logInfo(String string) {
		int result = 0;

		if (debugEnabled) {
			result = Log.i("RDGBluetoothSDK", string);
		}

		return result;
	}

	public static int logWarn(String string) {
		int result = 0;

		if (debugEnabled) {
			result = Log.w("RDGBluetoothSDK", string);
		}

		return result;
	}
}
