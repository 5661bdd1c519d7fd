/*
 * Sends the push service's message broadcast to the app's own package, as the push SDK would. It
 * then checks that a message box shows while the main screen is alive and not after it finishes.
 */
package com.smart.yemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.smart.yemao.view.MainActivity;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;

/** A push message reaches the main screen through the app's push receiver. */
public class PushTest extends HostedTest {
	/**
	 * The package restriction limits delivery to this app's receivers; the following step runs the
	 * forwarded broadcast on the main looper.
	 */
	private void push(String text) {
		host.app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
				.setPackage(host.app.getPackageName()).putExtra(JPushInterface.EXTRA_MESSAGE, text));
		host.step();
	}

	@Test
	public void pushMessageShowsInABoxWhileTheMainScreenRuns() {
		MainActivity main = host.startToMain();
		push("Tonight: the final, live");
		Dialog box = Host.dialog();
		assertEquals("Message", Host.text(box.getWindow().getDecorView(), R.id.header_text));
		assertEquals("Tonight: the final, live", Host.text(box.getWindow().getDecorView(), R.id.content_text));
		box.findViewById(R.id.btn1).performClick();
		assertNull(Host.dialog());

		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		push("Nobody sees this");
		assertNull(Host.dialog());
	}
}
