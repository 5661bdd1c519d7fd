/*
 * Books guide items from the menu's preview and checks the alarm, the stored record, the service's
 * foreground notification and the dialogs. It then fires the alarms and notifications through the
 * host to test reminders, switching, and re-arming after a reboot. Every test starts on the
 * preview of World News, where rows 1 and 2 are today's items and rows 4 and 5 are tomorrow's.
 */
package com.smart.yemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.smart.yemao.DataCenter.LiveEpgItem;
import com.smart.yemao.menu.OverlayView;
import com.smart.yemao.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.livestreamer.LiveStreamer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** Booking programmes from the menu's guide preview, the reminders, and their survival. */
public class ReservationTest extends HostedTest {
	private MainActivity main;
	private ListView guide;

	@Before
	public void setUp() {
		main = host.startToMain();
		OverlayView overlay = main.getOverlayView();
		View menu = overlay.getContentView();
		overlay.onKey(menu.findViewById(R.id.tv_switch), KeyEvent.KEYCODE_DPAD_DOWN,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		// The selection moves to World News, whose guide is: today, its 2 items, tomorrow, its 2.
		overlay.onItemSelected(null, null, 1, 1);
		guide = (ListView) menu.findViewById(R.id.lv_review);
		assertEquals("World News", Host.text(menu, R.id.tv_current_program));
	}

	/**
	 * Builds a row, clicks it, then builds the row again so the caller sees its state after the
	 * booking changed.
	 */
	private View click(int position) {
		View row = guide.getAdapter().getView(position, null, guide);
		guide.performItemClick(row, position, position);
		return guide.getAdapter().getView(position, null, guide);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(host.app.alarmManager);
	}

	/**
	 * The stored booking list as saved in the preferences; "[]" when nothing is stored yet.
	 */
	private String stored() {
		return host.app.sharedPreferences.getString(TvApplication.Setting_Livechannel_SubscribeRecord_List, "[]");
	}

	@Test
	public void clickingAComingProgrammeBooksItAndClickingAgainUnbooksIt() {
		LiveChannelSubscribeService service = host.serviceController.get();
		click(1);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertNull(Host.dialog());

		LiveEpgItem item = (LiveEpgItem) guide.getAdapter().getItem(4);
		View row = click(4);
		assertEquals("Reminder set", Host.text(Host.dialog().getWindow().getDecorView(), R.id.text));
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(item.absoluteTimeInMillis - 5 * 60 * 1000, alarm.getTriggerAtMs());
		assertTrue(stored().contains("World Report"));
		// The service's foreground notification counts the bookings, here one.
		assertEquals("1 reminder(s) set", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(main.getResources().getColor(R.color.list_item_icon_selected),
				((TextView) row.findViewById(R.id.icon)).getCurrentTextColor());

		// A second click on the same row unbooks it. It cancels the alarm and empties the stored
		// list, and with no bookings left the service leaves the foreground.
		click(4);
		assertEquals("Reminder removed", Host.text(Host.dialog().getWindow().getDecorView(), R.id.text));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals("[]", stored());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aBatchSubmittedByItsLastCallArmsEveryBooking() {
		LiveChannelSubscribeService service = host.serviceController.get();
		DataCenter.LiveChannel channel = host.app.dataCenter.liveChannelHash.get("news2");
		service.addSubscribeRecord(channel, (LiveEpgItem) guide.getAdapter().getItem(4), false);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		service.addSubscribeRecord(channel, (LiveEpgItem) guide.getAdapter().getItem(5), true);
		assertEquals(2, alarms().getScheduledAlarms().size());
	}

	/**
	 * Waits for a dialog that is new, not the one already showing, since a previous box may still
	 * be the latest.
	 */
	private Dialog fireUntilBox(ScheduledAlarm alarm) {
		Dialog before = Host.dialog();
		host.fire(alarm.operation);
		assertTrue(host.runUntil(() -> Host.dialog() != null && Host.dialog() != before, 5000));
		return Host.dialog();
	}

	@Test
	public void alarmNotifiesAndTheMainScreenAsksToSwitch() {
		click(4);
		click(5);
		List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(2, scheduled.size());

		Dialog box = fireUntilBox(scheduled.get(0));
		assertEquals("World News", Host.text(box.getWindow().getDecorView(), R.id.header_text));
		assertEquals("00:00 World Report starts soon", Host.text(box.getWindow().getDecorView(), R.id.content_text));
		Notification notification = shadowOf(host.app.notificationManager).getAllNotifications().get(0);
		assertEquals("World News", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("00:00 World Report starts soon", notification.extras.getString(Notification.EXTRA_TEXT));
		box.findViewById(R.id.btn2).performClick();
		host.step();
		assertEquals("news1", LiveStreamer.getInstance().getStreamId());

		box = fireUntilBox(scheduled.get(1));
		box.findViewById(R.id.btn1).performClick();
		assertTrue(host.runUntil(() -> "news2".equals(LiveStreamer.getInstance().getStreamId()), 5000));
	}

	@Test
	public void tappingTheReminderPlaysItsChannelWithTheMainScreenAliveOrNot() {
		click(4);
		ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
		host.fire(alarm.operation);
		Notification notification = shadowOf(host.app.notificationManager).getAllNotifications().get(0);

		host.fire(notification.contentIntent);
		assertTrue(host.runUntil(() -> "news2".equals(LiveStreamer.getInstance().getStreamId()), 5000));
		assertEquals(main, host.top(MainActivity.class));

		// Three Backs finish the screen, and a saved last channel of news1 is written. The next
		// tap must start a new main screen that still plays the reminded news2 rather than the
		// saved channel.
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.step();
		assertNull(host.top(MainActivity.class));
		host.app.sharedPreferences.edit().putString(TvApplication.Setting_Last_Playing_LiveChannelId, "news1").commit();
		host.fire(notification.contentIntent);
		assertTrue(host.runUntil(() -> host.top(MainActivity.class) != null
				&& "news2".equals(LiveStreamer.getInstance().getStreamId()), 20000));
	}

	@Test
	public void afterARebootTheBootReceiverStartsTheServiceWhichReArmsComingReservations() {
		click(5);
		LiveEpgItem item = (LiveEpgItem) guide.getAdapter().getItem(5);
		// A booking whose reminder time has passed by the reboot.
		host.serviceController.get().addSubscribeRecord(host.app.dataCenter.liveChannelHash.get("news1"),
				host.app.dataCenter.liveChannelHash.get("news1").epg.items.get(0), true);
		assertEquals(2, alarms().getScheduledAlarms().size());
		// The reboot clears every alarm.
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			host.app.alarmManager.cancel(alarm.operation);
		}

		// The boot broadcast makes the boot receiver start the subscribe service; step delivers it
		// and the started intent is then read back.
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
		host.step();
		Intent started = shadowOf(host.app).getNextStartedService();
		assertNotNull(started);
		// A new service instance built from that intent re-reads the stored bookings. It arms only
		// the coming one and drops the past one, so one alarm remains and the notification counts
		// one reminder.
		LiveChannelSubscribeService service = Robolectric.buildService(LiveChannelSubscribeService.class, started)
				.create().startCommand(0, 1).get();
		List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(item.absoluteTimeInMillis - 5 * 60 * 1000, scheduled.get(0).getTriggerAtMs());
		assertTrue(service.isExistSubscribeRecord(host.app.dataCenter.liveChannelHash.get("news2"), item));
		assertFalse(service.isExistSubscribeRecord(host.app.dataCenter.liveChannelHash.get("news1"),
				host.app.dataCenter.liveChannelHash.get("news1").epg.items.get(0)));
		assertEquals("1 reminder(s) set", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
	}
}
