/*
 * Shows a short message dialog with an optional icon, used in place of a Toast. The static show()
 * builds the dialog and passes the icon and text through an OnCreateListener, because the views
 * only exist once onCreate runs. It then shows the dialog and, when delay is positive, posts a
 * dismissal on the dialog's Handler after that many milliseconds.
 */
package com.smart.yemao.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.smart.yemao.R;

/**
 * Toast代替实现的信息显示框
 */

public class MessageInfo extends Dialog {
	public interface OnCreateListener {
		public void onCreate();
	}

	public void setOnCreateListener(OnCreateListener listener) {
		mOnCreateListener = listener;
	}

	private OnCreateListener mOnCreateListener;

	public MessageInfo(Context context) {
		super(context, R.style.MessageInfoTheme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_messageinfo);
		iconView = (IconTextView) findViewById(R.id.icon);
		textView = (TextView) findViewById(R.id.text);
		if (null != mOnCreateListener) {
			mOnCreateListener.onCreate();
		}
	}

	public IconTextView iconView;
	public TextView textView;
	/**
	 * Created on the thread that builds the dialog, so the delayed dismissal runs on that thread's
	 * looper.
	 */
	public Handler handler = new Handler();

	public static MessageInfo show(Context context, final String icon, final String text, int delay) {
		final MessageInfo messageInfo = new MessageInfo(context);
		messageInfo.setOnCreateListener(new OnCreateListener() {
			@Override
			public void onCreate() {
				// A null icon leaves the layout's icon text as it is.
				if (null != icon) {
					messageInfo.iconView.setText(icon);
				}
				messageInfo.textView.setText(text);
			}
		});
		messageInfo.show();
		// A delay of zero or less leaves the dialog open until the caller dismisses it; for
		// example, 1000 closes it after one second.
		if (delay > 0) {
			messageInfo.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					messageInfo.dismiss();
				}
			}, delay);
		}
		return messageInfo;
	}
}
