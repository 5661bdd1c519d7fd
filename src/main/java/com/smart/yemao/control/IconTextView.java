/*
 * A TextView whose constructor swaps in the application's icon font, so glyph characters in its
 * text render as icons.
 */
package com.smart.yemao.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.smart.yemao.TvApplication;

/**
 * 使用图标字体显示图标的TextView
 */
public class IconTextView extends TextView {

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast needs the application context to be a TvApplication; any other application
		// class throws ClassCastException here.
		setTypeface(((TvApplication)context.getApplicationContext()).icomoonTypeface);
	}
}
