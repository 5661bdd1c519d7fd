package org.videolan.libvlc;

import android.content.Context;
import android.view.Surface;

/**
 * Stand-in for VLC's native player library (a renderer, not rebuilt here). It decodes and draws
 * nothing: playMRL records the address and reports the playing event to the EventHandler's
 * handlers; stop forgets the address.
 */
public class LibVLC {
	private static LibVLC instance;
	private String mMrl;

	public static synchronized LibVLC getExistingInstance() {
		return instance;
	}

	public static synchronized LibVLC getInstance() throws LibVlcException {
		if (instance == null) {
			instance = new LibVLC();
		}
		return instance;
	}

	public void setHardwareAcceleration(int hardwareAcceleration) {
	}

	public void setVerboseMode(boolean verbose) {
	}

	public void init(Context context) throws LibVlcException {
	}

	public void attachSurface(Surface surface, IVideoPlayer player) {
	}

	public void detachSurface() {
	}

	public void playMRL(String mrl) {
		mMrl = mrl;
		// Reports playing at once; libvlc does so only once playback starts.
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
	}

	public void stop() {
		mMrl = null;
	}

	public String getMrl() {
		return mMrl;
	}
}
