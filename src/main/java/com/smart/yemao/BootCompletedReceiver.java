/*
 * Starts LiveChannelSubscribeService each time this receiver gets a broadcast, logging the call
 * first when BuildConfig.DEBUG is set.
 */
package com.smart.yemao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
	public static final String TAG = "BootCompletedReceiver";

	public void onReceive(Context context, Intent intent) {
		if(BuildConfig.DEBUG) Logger.d(TAG, "onReceive");
		LiveChannelSubscribeService.startService(context);
	}
}
