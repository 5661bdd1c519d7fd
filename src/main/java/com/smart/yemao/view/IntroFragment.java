/*
 * One page of the intro pager. The inflated layout's root is itself an ImageView, which shows
 * whatever bitmap the creator set in the public field.
 */
package com.smart.yemao.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.smart.yemao.R;

/**
 * 引导页中的一页，显示一张图片
 */
public class IntroFragment extends Fragment {
	/**
	 * Must be set before onCreateView runs; a null bitmap leaves the page empty.
	 */
	public Bitmap bitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the root element of fragment_intro to be an ImageView.
		ImageView imageView = (ImageView) inflater.inflate(R.layout.fragment_intro, container, false);
		imageView.setImageBitmap(bitmap);
		return imageView;
	}
}
