/*
 * Logs debug and error lines under one tag, which the test's logged helper reads back.
 */
package jp.weltedex.a1a180.common;

import android.util.Log;

/**
 * ログ
 */
public class Logger {
	private static final String TAG = "a1a180";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
