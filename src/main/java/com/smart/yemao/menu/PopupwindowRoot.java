package com.smart.yemao.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Root layout of the menu popup, which takes Back, left and right on key release before its
 * children do.
 */
public class PopupwindowRoot extends LinearLayout {

	public PopupWindow getPopupWindow() {
		return window;
	}

	public void setWindow(PopupWindow window) {
		this.window = window;
	}

	public PopupwindowRoot(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	private PopupWindow window;

	/**
	 * Left and right releases are passed straight to the OverlayView and consumed; their presses
	 * go on, so the D-pad still moves focus from the channel list to the guide beside it. Back
	 * closes the window and then goes on to normal dispatch.
	 */
	public boolean dispatchKeyEvent(final KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (window != null) {
				window.dismiss();
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
			((OverlayView) window).onKey(this, event.getKeyCode(), event);
			return true;
		} else if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
			((OverlayView) window).onKey(this, event.getKeyCode(), event);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

}
