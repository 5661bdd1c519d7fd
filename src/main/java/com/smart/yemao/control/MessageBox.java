/*
 * Builds a themed dialog with a header icon and title, a scrollable content text, a progress bar
 * with its caption, and three buttons. The view fields stay null until onCreate runs, which
 * happens when the dialog is first shown. Callers therefore fill them from an OnCreateListener
 * registered beforehand, and onCreate calls it once every lookup is done. Each time the dialog
 * appears, focus goes back to the first button.
 */
package com.smart.yemao.control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.smart.yemao.R;

public class MessageBox extends Dialog implements DialogInterface.OnShowListener {
	public TextView headerIconView, headerTextView, contentTextView, progressInfoView;
	public ProgressBar progressView;
	public ScrollView scrollView;
	public Button btn3View, btn2View, btn1View;
	public View bottomView;

	public interface OnCreateListener {
		public void onCreate();
	}

	/**
	 * Must be called before show(), since onCreate reads the listener only once.
	 */
	public void setOnCreateListener(OnCreateListener listener) {
		mOnCreateListener = listener;
	}

	private OnCreateListener mOnCreateListener;

	public MessageBox(Context context) {
		super(context, R.style.MessageBoxTheme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_messagebox);
		bottomView = findViewById(R.id.bottom);
		contentTextView = (TextView) findViewById(R.id.content_text);
		progressView = (ProgressBar) findViewById(R.id.progress);
		progressInfoView = (TextView) findViewById(R.id.progress_info);
		btn1View = (Button) findViewById(R.id.btn1);
		// 让button默认获取焦点
		btn1View.requestFocus();
		btn2View = (Button) findViewById(R.id.btn2);
		btn3View = (Button) findViewById(R.id.btn3);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		// The scroll view gives up focus so the D-pad lands on the buttons rather than on the text
		// area.
		scrollView.setFocusable(false);
		// The header icon is an IconTextView, cast here and stored as a TextView.
		headerIconView = (IconTextView) findViewById(R.id.header_icon);
		headerTextView = (TextView) findViewById(R.id.header_text);
		// Runs only after every view field is assigned, so the listener can use any of them.
		if (null != mOnCreateListener) {
			mOnCreateListener.onCreate();
		}
		// onShow repeats the focus request each time the dialog is shown, not only when it is
		// first created.
		setOnShowListener(this);
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// 让button默认获取焦点
		btn1View.requestFocus();
	}
}
