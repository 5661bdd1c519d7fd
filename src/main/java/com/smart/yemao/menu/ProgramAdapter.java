/*
 * Backs a channel ListView with a list of LiveChannel objects, which is stored as given rather
 * than copied. Each row is inflated from menu_item_list, or recycled. It gets a bitmap from the
 * application's image cache and the channel name. The cache key is built from the data center's
 * logoServer prefix plus the channel's logo path.
 */
package com.smart.yemao.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.smart.yemao.DataCenter.LiveChannel;
import com.smart.yemao.R;
import com.smart.yemao.TvApplication;

import java.util.List;

/**
 * Channel rows of the menu: the channel's logo from the image cache and its name.
 */
public class ProgramAdapter extends BaseAdapter {
	List<LiveChannel> list;
	TvApplication mApplication;
	LayoutInflater inflater;

	public ProgramAdapter(TvApplication application, List<LiveChannel> list,
			Context context) {
		this.list = list;
		this.mApplication = application;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty. getItem and getView do not check for null, so they are only
		// safe while the count is positive.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row slot rather than the channel
		// when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused when the list recycles them. Both the logo and the name are set below on
		// every call, so no value from a previous channel stays on screen.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menu_item_list, parent, false);
		}
		LiveChannel data = list.get(position);
		ImageView iv_live_icon = (ImageView) convertView.findViewById(R.id.iv_live_icon);
		TextView tv_live_title = (TextView) convertView.findViewById(R.id.tv_live_title);
		// The key is plain concatenation: a prefix P and logo path L give the key P+L, with no
		// separator added.
		iv_live_icon.setImageBitmap(mApplication.imageCacheManager
				.get(mApplication.dataCenter.logoServer + data.logo));
		tv_live_title.setText(data.name);
		return convertView;
	}
}
