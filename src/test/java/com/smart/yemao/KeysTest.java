/*
 * Drives the main screen's onKeyUp directly with channel, volume and Back keys, then checks the
 * player stream, the audio level and the saved channel. The first Back in each test only hides the
 * menu overlay that is open at start, so later keys reach the player screen.
 */
package com.smart.yemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.smart.yemao.view.MainActivity;

import org.junit.Test;
import org.livestreamer.LiveStreamer;

/** Channel, volume and Back keys on the main screen. */
public class KeysTest extends HostedTest {
	private MainActivity main;

	/**
	 * Calls onKeyUp directly, bypassing view dispatch, so the activity's own key handling is
	 * tested.
	 */
	private void key(int keyCode) {
		main.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * Channel switches finish on background work, so this steps the host until the stream id
	 * matches or 5 seconds pass.
	 */
	private void playsUntil(String streamId) {
		assertTrue(host.runUntil(() -> streamId.equals(LiveStreamer.getInstance().getStreamId()), 5000));
	}

	@Test
	public void leftAndRightSwitchChannelsWrappingAtTheEnds() {
		main = host.startToMain();
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(main.getOverlayView().isShowing());

		View loading = main.findViewById(R.id.loading);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals("World News", Host.text(loading, R.id.text));
		playsUntil("news2");
		assertTrue(host.runUntil(() -> loading.getVisibility() == View.GONE, 3000));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		playsUntil("news1");
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		playsUntil("news2");
	}

	@Test
	public void volumeKeysSetTheMusicVolumeWithinItsRange() {
		AudioManager audio = host.app.audioManager;
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
		main = host.startToMain();
		key(KeyEvent.KEYCODE_BACK);
		View volume = main.findViewById(R.id.volume);

		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(View.VISIBLE, volume.getVisibility());
		assertEquals(Integer.toString(max), Host.text(volume, R.id.text));
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		key(KeyEvent.KEYCODE_VOLUME_MUTE);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(main.getString(R.string.icon_volume_mute), Host.text(volume, R.id.icon));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void backTwiceSavesThePlayingChannelWhichTheNextStartPlays() throws InterruptedException {
		main = host.startToMain();
		key(KeyEvent.KEYCODE_BACK);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		playsUntil("news2");

		key(KeyEvent.KEYCODE_BACK);
		assertEquals("Press Back again to exit", Host.toast());
		assertFalse(main.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
		assertEquals("news2", host.app.sharedPreferences.getString(TvApplication.Setting_Last_Playing_LiveChannelId, ""));
		assertNull(LiveStreamer.getInstance().getStreamId());
		host.step();
		assertNull(host.top(MainActivity.class));
		// The menu's 5-second refresh ends with the screen.
		boolean[] refreshed = {false};
		((ListView) main.getOverlayView().getContentView().findViewById(R.id.lv_program)).getAdapter()
				.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						refreshed[0] = true;
					}
				});
		// The refresh runs on real time, so the test sleeps past one 5-second period in real time.
		// It then drains the main looper so that any posted refresh would have reached the
		// observer.
		Thread.sleep(5500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(refreshed[0]);

		// A fresh start with the same preferences resumes the saved channel, news2, instead of the
		// server's first channel.
		main = host.startToMain();
		assertEquals("news2", LiveStreamer.getInstance().getStreamId());
	}
}
