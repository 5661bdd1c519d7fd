/*
 * Runs the app end to end against TvServiceServer on loopback and prints each screen through show.
 * It launches the dispatch activity through Host, walks the intro if one appears and reads the
 * welcome text. It then waits up to 20 s for either the main screen or a dialog. A dialog is
 * reported, its button is taken when shown, and the download is followed. Otherwise it waits for
 * the overlay and a P2P stream id, then prints the channel menu and the guide preview. The server
 * is stopped at the end of both normal paths.
 */
package com.smart.yemao;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.smart.yemao.DataCenter.LiveEpgItem;
import com.smart.yemao.menu.OverlayView;
import com.smart.yemao.view.DispatchActivity;
import com.smart.yemao.view.IntroActivity;
import com.smart.yemao.view.MainActivity;
import com.smart.yemao.view.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.livestreamer.LiveStreamer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tvservice.TvServiceServer;

/**
 * The start (README): the server replacement on loopback and the app's launcher under
 * Robolectric, printing what each screen shows until the main screen plays.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static void show(String screen, String text) {
		System.out.println(screen + ": " + text);
	}

	@Test
	public void start() throws Exception {
		// With -Dstart.log=true, Robolectric's log output also goes to standard out.
		if (Boolean.getBoolean("start.log")) {
			ShadowLog.stream = System.out;
		}
		TvServiceServer server = TvServiceServer.startFromProperties();
		show("Server replacement", server.url());
		Host host = new Host(server);
		host.launch(new Intent(host.app, DispatchActivity.class).setAction(Intent.ACTION_MAIN));
		// step follows each launch or click, before top is read.
		host.step();

		// top gives null when the intro isn't showing, so this branch is skipped.
		IntroActivity intro = host.top(IntroActivity.class);
		if (intro != null) {
			ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager);
			show("Intro", pager.getAdapter().getCount() + " pages");
			// The exit button is read and clicked from the last page.
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			show("Intro", "last page, exit button \"" + Host.text(intro.getWindow().getDecorView(), R.id.btn_exit) + "\"");
			intro.findViewById(R.id.btn_exit).performClick();
			host.step();
		}
		WelcomeActivity welcome = host.top(WelcomeActivity.class);
		show("Welcome", Host.text(welcome.getWindow().getDecorView(), R.id.sub_info));

		// Both outcomes end the wait: the main screen for a normal logon, a dialog for a refusal,
		// a connect error or an upgrade offer.
		host.runUntil(() -> host.top(MainActivity.class) != null || Host.dialog() != null, 20000);
		Dialog box = Host.dialog();
		if (box != null) {
			View view = box.getWindow().getDecorView();
			show("Welcome", "box \"" + Host.text(view, R.id.header_text) + "\": " + Host.text(view, R.id.content_text));
			// A visible bottom bar means the box offers a button, such as "Update now".
			if (box.findViewById(R.id.bottom).getVisibility() == View.VISIBLE) {
				show("Welcome", "takes \"" + Host.text(view, R.id.btn1) + "\"");
				box.findViewById(R.id.btn1).performClick();
			}
			// The dialog is taken right after the click, so its progress text can still be read
			// after the wait.
			Dialog progress = Host.dialog();
			host.runUntil(() -> Host.dialog() == null || Host.toast() != null, 20000);
			// The download line is printed only when a progress dialog appeared and a toast
			// arrived.
			if (progress != null && Host.toast() != null) {
				show("Welcome", "download " + Host.text(progress.getWindow().getDecorView(), R.id.progress_info)
						+ ", toast \"" + Host.toast() + "\"" + (host.otherApps.isEmpty() ? "" : ", opens " + host.otherApps.get(0)));
			}
			server.stop();
			return;
		}

		MainActivity main = host.top(MainActivity.class);
		// getStreamId is non-null once the app has sent /ctrl/play?streamid= to LiveStreamer's
		// control port.
		host.runUntil(() -> main.getOverlayView().isShowing() && LiveStreamer.getInstance().getStreamId() != null, 5000);
		View loading = main.findViewById(R.id.loading);
		show("Main", "playing " + Host.text(loading, R.id.text) + " (now: " + Host.text(loading, R.id.sub_text)
				+ "), P2P engine stream " + LiveStreamer.getInstance().getStreamId());

		OverlayView overlay = main.getOverlayView();
		View menu = overlay.getContentView();
		// Each row of the program list is cast to LiveChannel.
		Adapter channels = ((ListView) menu.findViewById(R.id.lv_program)).getAdapter();
		StringBuilder text = new StringBuilder(Host.text(menu, R.id.tv_switch) + ":");
		for (int i = 0; i < channels.getCount(); i++) {
			text.append(" ").append(((DataCenter.LiveChannel) channels.getItem(i)).name).append(";");
		}
		show("Menu", text.toString());

		// A DPAD_DOWN key-up on the switch label fills lv_review with the guide.
		overlay.onKey(menu.findViewById(R.id.tv_switch), KeyEvent.KEYCODE_DPAD_DOWN,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		Adapter guide = ((ListView) menu.findViewById(R.id.lv_review)).getAdapter();
		text = new StringBuilder(Host.text(menu, R.id.tv_current_program) + " guide:");
		for (int i = 0; i < guide.getCount(); i++) {
			Object row = guide.getItem(i);
			// Server guide entries carry the start minute in hex: "1e0" is 480 minutes, one hour
			// per 60. Rows that aren't LiveEpgItem are shown in brackets.
			text.append(row instanceof LiveEpgItem
					? " " + Utility.formatTimeMinutes(((LiveEpgItem) row).timeInMinutes) + " " + ((LiveEpgItem) row).text.replace('\n', ' ') + ";"
					: " [" + row + "]");
		}
		show("Menu preview", text.toString());
		server.stop();
	}
}
