/*
 * A static helper that gives a URL and a target ImageView to the Universal Image Loader singleton,
 * which fetches and shows the image.
 */
package com.smart.yemao.menu;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 通过Universal Image Loader显示网络图像
 */
public class ImageLoaderSetting {

	public static void setImageLoader(String url, ImageView imageView) {
		// The singleton must already be initialised with a configuration; otherwise displayImage
		// throws.
		ImageLoader.getInstance().displayImage(url, imageView);
	}
}
