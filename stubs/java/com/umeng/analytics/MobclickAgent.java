package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK, which is not served by any registry. It sends nothing:
 * reported errors go to the log, page events are ignored.
 */
public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void reportError(Context context, Throwable error) {
		Log.w("MobclickAgent", "reportError", error);
	}
}
