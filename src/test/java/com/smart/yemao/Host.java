package com.smart.yemao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.smart.yemao.view.DispatchActivity;
import com.smart.yemao.view.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.livestreamer.LiveStreamer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import org.videolan.libvlc.LibVLC;

import tvservice.TvServiceServer;

/**
 * The part Android plays for the app, on Robolectric: the started subscribe service delivered,
 * the activities the app starts launched over the one below and resumed again when the top one
 * finishes, finished ones destroyed, and the main looper run in step with the clock while
 * background tasks work. Shared by the tests and the start.
 */
public class Host {
	public final HostApplication app;
	public final ServiceController<LiveChannelSubscribeService> serviceController;
	/** The task's activities, the top one last. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Tracks which activities are resumed, so each pause and resume happens once per transition.
	 */
	private final List<Activity> resumed = new ArrayList<>();
	/** Intents of activities that other apps own, such as the package installer. */
	public final List<Intent> otherApps = new ArrayList<>();
	/**
	 * Continues from 1, the start id the constructor used.
	 */
	private int startId = 1;

	/** Starts the app, its API server pointed at the server replacement. */
	public Host(TvServiceServer server) {
		// A new process: neither the P2P engine nor a player runs yet.
		LiveStreamer.getInstance().stop();
		app = (HostApplication) RuntimeEnvironment.getApplication();
		// The app's onCreate started the subscribe service. Its intent is taken from the
		// started-service queue and delivered to the same instance the app binds.
		serviceController = ServiceController.of(app.subscribeService, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		// Points the app's later API requests at the test server.
		app.dataCenter.apiServer = server.url();
	}

	/** A later run from the launcher, until the main screen plays with its menu shown. */
	public MainActivity startToMain() {
		// commit writes synchronously, so the dispatch below already skips the intro.
		app.sharedPreferences.edit().putBoolean(TvApplication.Setting_Show_Intro, false).commit();
		launch(new Intent(app, DispatchActivity.class));
		// Waits until the main screen is on top, its menu is shown and the player has been given a
		// media location.
		runUntil(() -> top(MainActivity.class) != null && top(MainActivity.class).getOverlayView().isShowing()
				&& LibVLC.getExistingInstance().getMrl() != null, 20000);
		return top(MainActivity.class);
	}

	/** Launches an activity as Android would for this intent, over the current top one. */
	public void launch(Intent intent) {
		// The current top is paused before the new activity is created, in Android's order.
		pauseTop();
		String name = intent.getComponent().getClassName();
		// With REORDER_TO_FRONT, an unfinished instance of the same class moves to the top and
		// receives the intent instead of a new instance being built.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			for (ActivityController<? extends Activity> controller : stack) {
				if (controller.get().getClass().getName().equals(name) && !controller.get().isFinishing()) {
					// The loop returns right after changing the list, so the iterator is never
					// advanced again.
					stack.remove(controller);
					stack.add(controller);
					controller.newIntent(intent);
					resumeTop();
					return;
				}
			}
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			stack.add(controller);
			// setup drives the new activity from create through to resumed and visible.
			controller.setup();
			resumed.add(controller.get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets 50 ms pass: the main looper runs, started activities launch, finished ones go. */
	public void step() {
		// Runs main-looper tasks due within the next 50 ms of the paused clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent started;
		// The app's own activities launch in the order they were started. Intents for other
		// packages, or with no component, are only recorded.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
				launch(started);
			} else {
				otherApps.add(started);
			}
		}
		// Iterates over a copy because finished controllers are removed from the stack.
		for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
			if (controller.get().isFinishing()) {
				// Only an activity that is still resumed is paused before stop and destroy.
				if (resumed.remove(controller.get())) {
					controller.pause();
				}
				controller.stop().destroy();
				stack.remove(controller);
			}
		}
		// Resumes whatever is now on top, such as the activity under a finished one.
		resumeTop();
		try {
			// Real time passes as well, so background threads can progress between steps.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Fires a pending intent as Android does when its alarm goes off or its notification is tapped. */
	public void fire(PendingIntent pendingIntent) {
		ShadowPendingIntent shadow = shadowOf(pendingIntent);
		if (shadow.isServiceIntent()) {
			// Each delivery gets a new start id that increases.
			serviceController.withIntent(shadow.getSavedIntent()).startCommand(0, ++startId);
		} else {
			launch(shadow.getSavedIntent());
		}
	}

	/** Steps until the condition holds; false when it still fails after the timeout. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		// The timeout is wall-clock time, checked before each step. A condition that already holds
		// returns true without stepping.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	/** The top activity when it is of this type, else null. */
	public <T extends Activity> T top(Class<T> type) {
		// Only the top of the stack counts; an instance lower down gives null.
		Activity top = stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
		return type.isInstance(top) ? type.cast(top) : null;
	}

	private void pauseTop() {
		Activity top = top(Activity.class);
		// Only a resumed top is paused, so repeated calls do nothing more.
		if (top != null && resumed.remove(top)) {
			stack.get(stack.size() - 1).pause();
		}
	}

	private void resumeTop() {
		Activity top = top(Activity.class);
		// Finishing activities are not resumed; step destroys them.
		if (top != null && !resumed.contains(top) && !top.isFinishing()) {
			stack.get(stack.size() - 1).resume();
			resumed.add(top);
		}
	}

	/** The dialog on screen, or null. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A latest dialog that has been dismissed counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The text of the latest toast (the app's toast layout), or null. */
	public static String toast() {
		return ShadowToast.getLatestToast() == null ? null : text(ShadowToast.getLatestToast().getView(), R.id.toast_text);
	}

	public static String text(View root, int id) {
		// Throws if the view has no such id or it is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
