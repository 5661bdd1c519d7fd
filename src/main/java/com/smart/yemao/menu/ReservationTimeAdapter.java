/*
 * Lists a channel's program guide as rows grouped by day. It turns the guide items list shared
 * with OverlayView into a flat list, putting a date string header before each run of items on a
 * new day. Every notifyDataSetChanged rebuilds that flat list first, so the owner only edits the
 * shared list and notifies. Program rows are marked as now playing, as upcoming with a reservation
 * icon coloured by whether the current channel has a reservation, or as past in a dimmer colour.
 * The current channel arrives through channelChange, as the constructor registers the adapter on
 * the overlay.
 */
package com.smart.yemao.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.smart.yemao.DataCenter.LiveChannel;
import com.smart.yemao.DataCenter.LiveEpgItem;
import com.smart.yemao.R;
import com.smart.yemao.TvApplication;
import com.smart.yemao.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReservationTimeAdapter extends BaseAdapter implements
		OverlayView.onLiveChannelChangeListener {
	Context context;
	/**
	 * The shared guide items; this class only reads them.
	 */
	List<LiveEpgItem> oldList;
	/**
	 * Flat rows: String day headers mixed with LiveEpgItem programs.
	 */
	List<Object> list;
	TvApplication mApplication;
	LayoutInflater inflater;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd E");
	LiveChannel channel;

	public ReservationTimeAdapter(OverlayView view,
			TvApplication application, List<LiveEpgItem> list, Context context) {
		this.context = context;
		this.oldList = list;
		this.list = new ArrayList<Object>();
		prepareData();
		inflater = LayoutInflater.from(context);
		this.mApplication = application;
		view.setOnLiveChannelChangeListener(this);
	}

	/**
	 * Assumes items in time order, because a header is added only when an item's day differs from
	 * the previous item's. Example: items at 20:00 and 23:00 today and 01:00 tomorrow give today's
	 * header, two items, then tomorrow's header and one item.
	 */
	private void prepareData() {
		list.clear();
		String d = null;
		String now = getDayOfTime(System.currentTimeMillis());
		for (int i = 0; i < oldList.size(); i++) {
			LiveEpgItem data = oldList.get(i);
			String dd = getDayOfTime(data.absoluteTimeInMillis);
			if (now.equals(dd)) {
				// Keeps the date before the space and replaces the weekday with 今天.
				dd = now.split(" ")[0] + " 今天";
			}
			if (!dd.equals(d)) {
				d = dd;
				list.add(d);
			}
			list.add(data);
		}
	}

	private String getDayOfTime(long time) {
		return format.format(new Date(time));
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilding before the base call makes getCount and getView see the new rows.
		prepareData();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;
		Object item = list.get(position);
		// Headers and programs use different layouts; each call inflates a new view.
		if (item instanceof String) {
			result = inflater.inflate(R.layout.control_epglist_timeitem,
					null, false);
			TextView tv_time = (TextView) result.findViewById(R.id.tv_time);
			tv_time.setText((String) item);
		} else {

			ListItemViewHolder viewHolder = new ListItemViewHolder();
			result = inflater.inflate(R.layout.control_epglist_item,
					null, false);

			viewHolder.nameView = (TextView) result.findViewById(R.id.name);
			viewHolder.epgView = (TextView) result.findViewById(R.id.epg);
			viewHolder.iconView = (TextView) result.findViewById(R.id.icon);

			result.setTag(viewHolder);
			// The second tag holds the guide item itself, which OverlayView's click handler reads.
			result.setTag(R.string.item_tag, item);

			viewHolder.data = (LiveEpgItem) item;
			viewHolder.epgView.setText(viewHolder.data.text);
			viewHolder.nameView.setText(Utility
					.formatTimeMinutes(viewHolder.data.timeInMinutes));
			// 如果当前Item的播放时间在现在之后，则显示未播放提示。如果已预约，则显示已预约图标
			Calendar calendar = Calendar.getInstance();
			// 根据条件高亮显示文字
			Resources resource = mApplication.resources;
			// An identity check against the data center's current item for the selected channel.
			if (mApplication.dataCenter.getCurrentEpgItem(channel) == item) {
				viewHolder.iconView.setVisibility(View.VISIBLE);
				viewHolder.iconView.setText(R.string.icon_epg_now);
				viewHolder.iconView
						.setTextColor(resource
								.getColor(R.color.list_item_icon_selected));
				viewHolder.nameView
						.setTextColor(resource
								.getColor(R.color.list_item_icon_selected));
				viewHolder.epgView
						.setTextColor(resource
								.getColor(R.color.list_item_icon_selected));
			} else if (viewHolder.data.absoluteTimeInMillis > calendar
					.getTimeInMillis()) {
				viewHolder.iconView.setVisibility(View.VISIBLE);
				viewHolder.iconView.setText(R.string.icon_epg_subscribe);
				boolean isSelected = false;
				if (mApplication.liveChannelSubscribeService != null) {
					isSelected = mApplication.liveChannelSubscribeService
							.isExistSubscribeRecord(channel,
									(LiveEpgItem) item);
				}
				viewHolder.iconView
						.setTextColor(resource
								.getColor(isSelected ? R.color.list_item_icon_selected
										: R.color.list_item_icon));
				viewHolder.nameView.setTextColor(resource
						.getColor(R.color.list_item_text));
				viewHolder.epgView.setTextColor(resource
						.getColor(R.color.list_item_text));
			} else {
				viewHolder.iconView.setVisibility(View.INVISIBLE);
				viewHolder.nameView
						.setTextColor(resource
								.getColor(R.color.list_item_sub_text));
				viewHolder.epgView
						.setTextColor(resource
								.getColor(R.color.list_item_sub_text));
			}
		}
		return result;
	}

	@Override
	public boolean areAllItemsEnabled() {

		return false;
	}

	/**
	 * Only program rows are enabled, so headers can't be selected or clicked.
	 */
	@Override
	public boolean isEnabled(int position) {

		return list.get(position) instanceof LiveEpgItem;
	}

	public static class ListItemViewHolder {
		public TextView nameView;
		public TextView epgView;
		public TextView iconView;
		public LiveEpgItem data;
	}

	/**
	 * Called from OverlayView.onItemSelected before the guide list is refilled and the adapter
	 * notified.
	 */
	@Override
	public void channelChange(LiveChannel channel) {
		this.channel = channel;

	}

}
