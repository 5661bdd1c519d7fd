package com.smart.yemao;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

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
 * The start: the server replacement on loopback and the app's launcher under Robolectric, printing
 * what each screen shows until the main screen plays. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("start.log")) ShadowLog.stream = System.out;
		TvServiceServer server = TvServiceServer.startFromProperties();
		System.out.println("Server replacement at " + server.url());
		Host host = new Host(server);
		host.launch(new Intent(host.app, DispatchActivity.class).setAction(Intent.ACTION_MAIN));
		host.runUntil(() -> host.top(IntroActivity.class) != null || host.top(WelcomeActivity.class) != null, 5000);
		IntroActivity intro = host.top(IntroActivity.class);
		if (intro != null) {
			ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager);
			System.out.println("Intro: " + pager.getAdapter().getCount() + " pages");
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			View exit = intro.findViewById(R.id.btn_exit);
			System.out.println("Intro: last page, exit button \"" + Host.text(intro.getWindow().getDecorView(), R.id.btn_exit) + "\"");
			exit.performClick();
			host.runUntil(() -> host.top(WelcomeActivity.class) != null, 5000);
		}
		WelcomeActivity welcome = host.top(WelcomeActivity.class);
		System.out.println("Welcome: " + Host.text(welcome.getWindow().getDecorView(), R.id.sub_info));
		host.runUntil(() -> host.top(MainActivity.class) != null || Host.dialog() != null, 20000);
		MainActivity main = host.top(MainActivity.class);
		if (main == null) {
			System.out.println("Welcome: box " + Host.text(Host.dialog().getWindow().getDecorView(), R.id.header_text) + ": " + Host.text(Host.dialog().getWindow().getDecorView(), R.id.content_text));
			return;
		}
		host.runUntil(() -> main.getOverlayView().isShowing() && LiveStreamer.getInstance().getStreamId() != null, 5000);
		View root = main.getWindow().getDecorView();
		System.out.println("Main: playing " + Host.text(root.findViewById(R.id.loading), R.id.text)
				+ " / " + Host.text(root.findViewById(R.id.loading), R.id.sub_text)
				+ ", P2P stream " + LiveStreamer.getInstance().getStreamId());
		ListView list = (ListView) main.getOverlayView().getContentView().findViewById(R.id.lv_program);
		StringBuilder channels = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			channels.append(i > 0 ? ", " : "").append(((DataCenter.LiveChannel) list.getAdapter().getItem(i)).name);
		}
		System.out.println("Main: menu " + Host.text(main.getOverlayView().getContentView(), R.id.tv_switch) + ": " + channels);
		server.stop();
	}
}
