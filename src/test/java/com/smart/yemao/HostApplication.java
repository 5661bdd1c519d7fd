package com.smart.yemao;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * TvApplication as Android starts it on a device: external storage is mounted before it is
 * created, and the subscribe service it binds is delivered to its connection.
 */
public class HostApplication extends TvApplication {
	public final LiveChannelSubscribeService subscribeService = new LiveChannelSubscribeService();

	@Override
	public void onCreate() {
		// Both must come before super.onCreate: the app reads the storage state while it is
		// created, and its bind is answered with this instance's binder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(this).setComponentNameAndServiceForBindService(
				new ComponentName(this, LiveChannelSubscribeService.class), subscribeService.onBind(null));
		super.onCreate();
	}
}
