package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Stand-in for libvlc's event dispatcher (see LibVLC): each player event goes to every added
 * handler as a message whose data holds the int "event".
 */
public class EventHandler {
	public static final int MediaPlayerPlaying = 260;

	private static final EventHandler instance = new EventHandler();
	private final ArrayList<Handler> mHandlers = new ArrayList<Handler>();

	public static EventHandler getInstance() {
		return instance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!mHandlers.contains(handler)) {
			mHandlers.add(handler);
		}
	}

	public synchronized void removeHandler(Handler handler) {
		mHandlers.remove(handler);
	}

	synchronized void callback(int event) {
		for (Handler handler : mHandlers) {
			Bundle data = new Bundle();
			data.putInt("event", event);
			Message msg = Message.obtain(handler);
			msg.setData(data);
			msg.sendToTarget();
		}
	}
}
