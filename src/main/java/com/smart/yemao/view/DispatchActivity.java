/*
 * Runs once at start-up, picks the next screen, starts it and finishes itself. A reminder's
 * auto-play action first stores the requested channel id on the shared application, for the next
 * screen to read. A main screen that is not dead is preferred over the intro or welcome screens.
 */
package com.smart.yemao.view;

import android.content.Intent;
import android.os.Bundle;

import com.smart.yemao.LiveChannelSubscribeService;
import com.smart.yemao.TvApplication;

/**
 * 启动分发：首次运行进入引导页，之后进入欢迎界面；从预约提醒打开时播放提醒的频道，
 * 主界面还在时直接把它带到前台
 */
public class DispatchActivity extends BaseActivity {
	public static final String TAG = "DispatchActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The id is stored before the target is chosen, so it applies whether the main screen is
		// reused or started fresh.
		if (LiveChannelSubscribeService.Action_AutoPlay_LiveChannel.equals(intent.getAction())) {
			application.autoPlayLiveChannelId = intent.getStringExtra("LiveChannelId");
		}

		Class<?> next;
		if (application.mainActivityStatus != TvApplication.cActivityDead) {
			next = MainActivity.class;
		} else if (application.sharedPreferences.getBoolean(TvApplication.Setting_Show_Intro, true)) {
			next = IntroActivity.class;
		} else {
			next = WelcomeActivity.class;
		}

		Intent nextIntent = new Intent(this, next);
		// REORDER_TO_FRONT brings an existing instance of the target to the top instead of
		// stacking a second one.
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(nextIntent);
		// Finishing removes this routing screen from the back stack, so Back from the next screen
		// does not return here.
		finish();
	}
}
