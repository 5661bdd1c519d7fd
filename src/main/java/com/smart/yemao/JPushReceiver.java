/*
 * Forwards every broadcast it gets as a JPUSH_MESSAGE_RECEIVED_ACTION broadcast. The push message
 * text goes in an "alert" extra, which is read by a listener elsewhere in the app.
 */
package com.smart.yemao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * 接收推送消息，并以广播转交给主界面
 */
public class JPushReceiver extends BroadcastReceiver {
	public static final String TAG = "JPushReceiver";

	public void onReceive(Context context, Intent intent) {
		if(BuildConfig.DEBUG) Logger.d(TAG, "onReceive");
		Intent alertIntent = new Intent("com.smart.yemao.JPUSH_MESSAGE_RECEIVED_ACTION");
		// When the incoming intent has no EXTRA_MESSAGE, getStringExtra returns null and that null
		// is forwarded as the alert.
		alertIntent.putExtra("alert", intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
		context.sendBroadcast(alertIntent);
	}
}
