/*
 * Follows the app from its launcher through the intro or welcome screen to logon and the playing
 * main screen. It also checks that the picture resizes with the player and where the image cache
 * goes. Each test launches DispatchActivity through the host and steps until the expected screen
 * is on top.
 */
package com.smart.yemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.smart.yemao.view.DispatchActivity;
import com.smart.yemao.view.IntroActivity;
import com.smart.yemao.view.MainActivity;
import com.smart.yemao.view.WelcomeActivity;

import org.junit.Test;
import org.livestreamer.LiveStreamer;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Launch, intro and logon: the app from its launcher to the playing main screen. */
public class LaunchTest extends HostedTest {
	@Test
	public void firstRunShowsIntroWhoseExitOnTheLastPageOpensWelcome() {
		host.launch(new Intent(host.app, DispatchActivity.class));
		host.step();
		IntroActivity intro = host.top(IntroActivity.class);
		assertNotNull(intro);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager);
		assertEquals(5, pager.getAdapter().getCount());

		intro.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		host.step();
		assertNotNull(host.top(IntroActivity.class));

		pager.setCurrentItem(4);
		assertEquals(View.VISIBLE, intro.findViewById(R.id.btn_exit).getVisibility());
		assertEquals("Start", Host.text(intro.getWindow().getDecorView(), R.id.btn_exit));
		intro.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertFalse(host.app.sharedPreferences.getBoolean(TvApplication.Setting_Show_Intro, true));
		host.step();
		assertNotNull(host.top(WelcomeActivity.class));
	}

	@Test
	public void laterRunGoesToWelcomeWhichShowsTheVersion() {
		// Turning the intro off sends the dispatcher straight to the welcome screen, whose
		// sub_info shows the version name.
		host.app.sharedPreferences.edit().putBoolean(TvApplication.Setting_Show_Intro, false).commit();
		host.launch(new Intent(host.app, DispatchActivity.class));
		host.step();
		WelcomeActivity welcome = host.top(WelcomeActivity.class);
		assertNotNull(welcome);
		assertEquals("v1.0", Host.text(welcome.getWindow().getDecorView(), R.id.sub_info));
	}

	@Test
	public void logonReachesTheMainScreenPlayingTheServersFirstChannel() {
		MainActivity main = host.startToMain();
		assertNotNull(main);
		assertEquals(Set.of("news1", "news2", "sport1", "movie1"), host.app.dataCenter.liveChannelHash.keySet());
		List<String> genres = new ArrayList<>();
		for (DataCenter.LiveChannelGroup group : host.app.dataCenter.epgGroupList) {
			genres.add(group.genre);
		}
		assertEquals(List.of("News", "Sports", "Movies"), genres);
		assertEquals("news1", LiveStreamer.getInstance().getStreamId());
		assertEquals("News One", Host.text(main.findViewById(R.id.loading), R.id.text));
	}

	@Test
	public void thePictureFollowsThePlayersNewSize() {
		MainActivity main = host.startToMain();
		// With a 1280x720 video in a 400x300 player, the surface keeps 16:9: its width is 400 and
		// its height is 400*720/1280 = 225.
		main.getVideoView().setSurfaceSize(1280, 720, 1280, 720, 1, 1);
		main.findViewById(R.id.videoplayer).setLayoutParams(new FrameLayout.LayoutParams(400, 300));
		host.step();
		ViewGroup.LayoutParams container = main.findViewById(R.id.surface_container).getLayoutParams();
		assertEquals(400, container.width);
		assertEquals(225, container.height);
	}

	@Test
	public void withoutExternalStorageTheImageCacheGoesToTheAppsCacheDirectory() {
		// With storage reported as removed, getSDPath falls back to the app's cache directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(host.app.getCacheDir().toString(), host.app.getSDPath());
	}
}
