package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push service SDK, which no registry serves. It does no push work. A push
 * message reaches the app as the broadcast ACTION_MESSAGE_RECEIVED with its text in EXTRA_MESSAGE,
 * sent to the receiver that the manifest declares.
 */
public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	public static void setDebugMode(boolean enable) {
	}

	public static void init(Context context) {
	}
}
