/*
 * Drives the welcome screen against the server and host that HostedTest provides. Each test turns
 * the intro off, launches the dispatch activity and waits up to 20 s for the first dialog. The
 * tests cover a refused sign, a stopped server, an upgrade offer raised through
 * server.latestVersion, and an upgrade that fails once the server stops. Each checks the texts of
 * the dialog it gets.
 */
package com.smart.yemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.smart.yemao.view.DispatchActivity;
import com.smart.yemao.view.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

/** The welcome screen's log on failures and the upgrade download. */
public class WelcomeTest extends HostedTest {
	@Before
	public void setUp() {
		// commit writes the setting before the launch, so dispatch skips the intro.
		host.app.sharedPreferences.edit().putBoolean(TvApplication.Setting_Show_Intro, false).commit();
	}

	private Dialog welcomeUntilBox() {
		host.launch(new Intent(host.app, DispatchActivity.class));
		// The test fails if no dialog appears within 20 s.
		assertTrue(host.runUntil(() -> Host.dialog() != null, 20000));
		return Host.dialog();
	}

	private static String text(Dialog dialog, int id) {
		return Host.text(dialog.getWindow().getDecorView(), id);
	}

	@Test
	public void refusedLogonShowsTheServersMessageAndOkClosesWelcome() {
		// The server compares this fixed value with the MD5 of deviceId plus its salt, and the
		// mismatch yields "Invalid sign".
		host.app.sign = "0123456789abcdef0123456789abcdef";
		Dialog box = welcomeUntilBox();
		assertEquals("Log on failed", text(box, R.id.header_text));
		assertEquals("Invalid sign", text(box, R.id.content_text));

		// The OK button finishes the welcome screen, so after step top returns null.
		box.findViewById(R.id.btn1).performClick();
		host.step();
		assertNull(host.top(WelcomeActivity.class));
	}

	@Test
	public void noServerShowsTheConnectError() {
		// Stopping the server before the launch makes the logon request fail to connect.
		server.stop();
		Dialog box = welcomeUntilBox();
		assertEquals("Log on failed", text(box, R.id.header_text));
		assertEquals("Cannot connect to the server. Please check the network.", text(box, R.id.content_text));
	}

	@Test
	public void upgradeDownloadsFromTheFirstWorkingMirrorAndOpensTheInstaller() {
		// A latest version of 2 is above the app's "ver", so logon answers with the mirror list
		// and updateInfo instead of the account.
		server.latestVersion = 2;
		Dialog box = welcomeUntilBox();
		assertEquals("New version", text(box, R.id.header_text));
		assertEquals("Version 2: faster channel switching.", text(box, R.id.content_text));
		assertEquals("Update now", text(box, R.id.btn1));

		box.findViewById(R.id.btn1).performClick();
		Dialog progress = Host.dialog();
		assertEquals("Downloading the update...", text(progress, R.id.header_text));
		assertTrue(host.runUntil(() -> "Download complete".equals(Host.toast()), 20000));
		assertEquals("100.0%", text(progress, R.id.progress_info));

		// otherApps holds intents aimed at other apps; here the first one is the package
		// installer.
		Intent installer = host.otherApps.get(0);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// Equal lengths show that the downloaded file is the upgrade file the server sent whole.
		assertEquals(new File("target/yemao-res.apk").length(), new File(installer.getData().getPath()).length());
		host.step();
		assertNull(host.top(WelcomeActivity.class));
	}

	@Test
	public void upgradeWithNoAnsweringMirrorToastsDownFailed() {
		server.latestVersion = 2;
		Dialog box = welcomeUntilBox();
		// The server stops after the offer arrives, so the mirrors it serves no longer answer the
		// download.
		server.stop();
		box.findViewById(R.id.btn1).performClick();
		assertTrue(host.runUntil(() -> "Download failed".equals(Host.toast()), 20000));
		assertTrue(host.otherApps.isEmpty());
		// After the failure the box keeps no buttons.
		assertEquals(View.GONE, Host.dialog().findViewById(R.id.bottom).getVisibility());
	}
}
