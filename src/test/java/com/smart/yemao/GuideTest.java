/*
 * Checks the programme guide the app parses from the server replacement, the item on air, and the
 * menu overlay's paging and preview. Every test pins the server clock to today's noon, so the
 * guide times and expected values are relative to that moment. Each test reaches the playing main
 * screen through the host, then reads the data center or drives the overlay with key events.
 */
package com.smart.yemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.smart.yemao.DataCenter.LiveChannel;
import com.smart.yemao.DataCenter.LiveEpg;
import com.smart.yemao.DataCenter.LiveEpgItem;
import com.smart.yemao.menu.OverlayView;
import com.smart.yemao.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.livestreamer.LiveStreamer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The programme guide from the server, what is on now, and the menu overlay. */
public class GuideTest extends HostedTest {
	/**
	 * Formats dates the same way as the group dates and the guide headers, so the assertions can
	 * build the expected strings.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Calendar noon;

	/**
	 * The server's clock is pinned to today at 12:00:00.000 before each test, so "now" falls
	 * inside the guide's first day.
	 */
	@Before
	public void setUp() {
		noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		noon.set(Calendar.MILLISECOND, 0);
		server.fixedTime = noon.getTimeInMillis();
	}

	/**
	 * Looks a channel up by id in the data center's hash; returns null for channels the server did
	 * not list.
	 */
	private LiveChannel channel(String id) {
		return host.app.dataCenter.liveChannelHash.get(id);
	}

	@Test
	public void guideIsParsedIntoTheServersChannels() {
		host.startToMain();
		assertNull(channel("retired1"));
		LiveEpg epg = channel("news1").epg;
		assertEquals(2, epg.groups.size());
		assertEquals(dateFormat.format(noon.getTime()), epg.groups.get(0).date);
		assertEquals(14, epg.items.size());
		LiveEpgItem talk = epg.items.get(2);
		assertEquals(9 * 60, talk.timeInMinutes);
		assertEquals(180, talk.durationInMinutes);
		assertEquals("Talk Show\nLive from the studio", talk.text);
		assertEquals(noon.getTimeInMillis() - 3 * 3600 * 1000, talk.absoluteTimeInMillis);
		assertEquals(epg.items.get(3), talk.nextItem);
	}

	@Test
	public void pastDaysOfTheGuideAreDropped() {
		// Moving the server clock forward one day makes the first guide day the past. Only
		// tomorrow's group, with its 7 items, should remain.
		server.fixedTime += 24 * 3600 * 1000;
		host.startToMain();
		LiveEpg epg = channel("news1").epg;
		assertEquals(1, epg.groups.size());
		Calendar tomorrow = (Calendar) noon.clone();
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(dateFormat.format(tomorrow.getTime()), epg.groups.get(0).date);
		assertEquals(7, epg.items.size());
	}

	@Test
	public void currentItemIsTheOneOnAirAndNoneBeforeTheFirstOrInAGap() {
		MainActivity main = host.startToMain();
		DataCenter dataCenter = host.app.dataCenter;
		assertEquals("Noon News", dataCenter.getCurrentEpgItem(channel("news1")).text);
		assertEquals("Noon News", Host.text(main.findViewById(R.id.loading), R.id.sub_text));
		assertNull(dataCenter.getCurrentEpgItem(channel("sport1")));
		assertNull(dataCenter.getCurrentEpgItem(channel("movie1")));
	}

	/**
	 * Sends only an ACTION_UP event through the view tree, which is the event the menu reacts to.
	 */
	private static void key(View root, int keyCode) {
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void menuPagesThroughGenresToAboutAndPlaysAClickedChannel() {
		MainActivity main = host.startToMain();
		OverlayView overlay = main.getOverlayView();
		View menu = overlay.getContentView();
		ListView channels = (ListView) menu.findViewById(R.id.lv_program);
		ImageView last = (ImageView) menu.findViewById(R.id.iv_last);
		ImageView next = (ImageView) menu.findViewById(R.id.iv_next);
		assertEquals("News", Host.text(menu, R.id.tv_switch));
		assertEquals(2, channels.getAdapter().getCount());
		assertEquals(100, last.getImageAlpha());

		key(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("Sports", Host.text(menu, R.id.tv_switch));
		assertEquals("Sports Live", ((LiveChannel) channels.getAdapter().getItem(0)).name);
		key(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.rl_about).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.ll_program_parent).getVisibility());
		assertEquals(100, next.getImageAlpha());
		key(menu, KeyEvent.KEYCODE_DPAD_LEFT);
		key(menu, KeyEvent.KEYCODE_DPAD_LEFT);
		key(menu, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("News", Host.text(menu, R.id.tv_switch));
		assertEquals(100, last.getImageAlpha());

		// DPAD_DOWN is passed straight to the overlay's key listener with tv_switch as the source
		// view. This opens the preview for the selected channel.
		overlay.onKey(menu.findViewById(R.id.tv_switch), KeyEvent.KEYCODE_DPAD_DOWN,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.ll_preview).getVisibility());
		assertEquals("News One", Host.text(menu, R.id.tv_current_program));
		ListView guide = (ListView) menu.findViewById(R.id.lv_review);
		// The preview list holds one header per day plus every item: 2 + 14 = 16 rows. Header 0 is
		// today's date followed by " 今天".
		assertEquals(2 + 14, guide.getAdapter().getCount());
		assertEquals(dateFormat.format(noon.getTime()) + " 今天", guide.getAdapter().getItem(0));

		// Position 1 is World News. Clicking it closes the overlay, and playback switches
		// asynchronously, so the test waits up to 5 seconds for stream news2.
		channels.performItemClick(null, 1, 1);
		assertFalse(overlay.isShowing());
		assertTrue(host.runUntil(() -> "news2".equals(LiveStreamer.getInstance().getStreamId()), 5000));
		assertEquals("World News", Host.text(main.findViewById(R.id.loading), R.id.text));
	}
}
