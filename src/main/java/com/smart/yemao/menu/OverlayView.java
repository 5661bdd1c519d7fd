/*
 * Shows a popup channel menu nine tenths of the screen high. It has a channel list, a genre title
 * that the left and right keys step through, and a preview panel holding the selected channel's
 * program guide, where upcoming programs can be reserved or unreserved. The channel list passed in
 * backs the ProgramAdapter and is rewritten in place on each genre change. Key releases reach
 * onKey from the root view, the title and PopupwindowRoot. Selection changes go to onItemSelected,
 * which hands the channel to the ReservationTimeAdapter through the change listener and refills
 * the guide list it shares with that adapter.
 */
package com.smart.yemao.menu;

import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smart.yemao.DataCenter.LiveChannel;
import com.smart.yemao.DataCenter.LiveChannelGroup;
import com.smart.yemao.DataCenter.LiveEpg;
import com.smart.yemao.DataCenter.LiveEpgItem;
import com.smart.yemao.R;
import com.smart.yemao.TvApplication;
import com.smart.yemao.control.MessageInfo;
import com.smart.yemao.view.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class OverlayView extends PopupWindow implements OnKeyListener,
		OnItemSelectedListener, OnItemClickListener {
	ListView lv_program;
	View view;
	MainActivity context;
	List<LiveChannel> list;
	LiveChannel channel;
	List<LiveEpgItem> epgItemList;
	ListView lv_review;
	ImageView last, next;
	/**
	 * Index into the data center's genre group list; one past the last group stands for the About
	 * page.
	 */
	int index = 0;
	List<LiveChannel> genreList, otherGenreList;
	String genre;
	TextView tv_switch;
	LayoutInflater inflater;
	ReservationTimeAdapter reservationAdapter;
	ProgramAdapter adapter;
	LinearLayout ll_preview;
	RelativeLayout rl_about;
	LinearLayout ll_program_parent;
	ImageView iv_current_live_icon;
	TextView tv_current_program;
	/**
	 * A full turn about the view's center, set in initViews to repeat every four seconds; it spins
	 * the channel logo in the preview.
	 */
	RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	TvApplication application;

	public OverlayView(TvApplication application, List<LiveChannel> list,
			MainActivity context) {
		super();
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.application = application;
		// initViews inflates and wires every view before it is set as the content, so all view
		// fields exist once the constructor returns.
		initPopupWindow();
	}

	private void initViews() {

		view = inflater.inflate(R.layout.menu_layout, null);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(this);
		// When the root view gains focus it passes it to the genre title, so key handling starts
		// on the title.
		view.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && tv_switch != null) {
					tv_switch.requestFocus();
				}
			}
		});
		// The root layout forwards left, right and Back releases to this window, so it needs a
		// reference to it.
		PopupwindowRoot pp = (PopupwindowRoot) view.findViewById(R.id.ppt_parent);
		pp.setWindow(OverlayView.this);
		last = (ImageView) view.findViewById(R.id.iv_last);
		next = (ImageView) view.findViewById(R.id.iv_next);
		tv_switch = (TextView) view
				.findViewById(R.id.tv_switch);
		lv_program = (ListView) view.findViewById(R.id.lv_program);
		lv_review = (ListView) view.findViewById(R.id.lv_review);
		ll_preview = (LinearLayout) view.findViewById(R.id.ll_preview);
		rl_about = (RelativeLayout) view.findViewById(R.id.rl_about);
		ll_program_parent = (LinearLayout) view
				.findViewById(R.id.ll_program_parent);
		iv_current_live_icon = (ImageView) view
				.findViewById(R.id.iv_current_live_icon);
		tv_current_program = (TextView) view
				.findViewById(R.id.tv_current_program);
		tv_switch.setOnKeyListener(this);
		tv_switch.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While the title has focus the preview is hidden. When focus leaves, the list
				// starts reporting selections and the first channel's preview is shown at once.
				// Unit 0 is pixels, which is what getDimension returns.
				if (hasFocus) {
					tv_switch
							.setTextSize(
									0,
									view.getResources().getDimension(
											R.dimen.text_size_bigl));
					ll_preview.setVisibility(View.GONE);
				} else {
					tv_switch.setTextSize(
							0,
							view.getResources().getDimension(
									R.dimen.text_size_normal));
					lv_program.setOnItemSelectedListener(OverlayView.this);
					onItemSelected(null, null, 0, 0);
				}

			}
		});
		adapter = new ProgramAdapter(application, list, context);
		lv_program.setAdapter(adapter);
		lv_program.setOnItemClickListener(this);
		lv_review.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The reservation adapter tags each program row with its guide item, and header
				// rows are disabled, so clicks only come from program rows.
				LiveEpgItem data = (LiveEpgItem) view.getTag(R.string.item_tag);
				// 节目尚未开始时才可预约或取消预约
				if (System.currentTimeMillis() <= data.absoluteTimeInMillis) {
					// Toggles the reservation: it adds a record if none exists for this channel
					// and program, otherwise removes it, then redraws so the icon colour follows.
					// channel is the one last previewed by onItemSelected.
					boolean isExist = application.liveChannelSubscribeService
							.isExistSubscribeRecord(channel, data);
					String text = null;
					if (!isExist) {
						application.liveChannelSubscribeService
								.addSubscribeRecord(channel, data, true);
						text = application.uiLocalManager
								.getMessageString("reservateSuccess");
					} else {
						application.liveChannelSubscribeService
								.removeSubscribeRecord(channel, data, true);
						text = application.uiLocalManager
								.getMessageString("delReservateSuccess");
					}
					reservationAdapter.notifyDataSetChanged();
					MessageInfo.show(context,
							application.resources.getString(R.string.icon_ok),
							text, 1000);
				}
			}
		});

		// The menu starts on the first genre, so the left arrow is dimmed (alpha 100 of 255).
		last.setAlpha(100);
		epgItemList = new ArrayList<LiveEpgItem>();
		// The adapter keeps epgItemList and rebuilds its rows from it on every
		// notifyDataSetChanged, so onItemSelected only has to refill this list.
		reservationAdapter = new ReservationTimeAdapter(this, application, epgItemList, context);
		lv_review.setAdapter(reservationAdapter);
		ll_preview.setVisibility(View.GONE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setDuration(4000);
		// With an empty or null list the fixed title is used, and switchGenre then finds no
		// channels.
		genre = ((list != null) && (list.size() > 0)) ? list.get(0).group.genre
				: "比赛直播";
		tv_switch.setText(genre);
		genreList = new ArrayList<LiveChannel>();
		otherGenreList = new ArrayList<LiveChannel>();
		switchGenre();

	}

	/**
	 * Keeps in list only channels of the current genre; the others go to otherGenreList. list is the
	 * adapter's backing list, so it is changed in place.
	 */
	private void switchGenre() {
		// Example: with genres A, B, A in the list and genre A, the two A channels stay in list
		// and the B channel moves to otherGenreList.
		for (LiveChannel data : list) {
			if (data.group.genre.equals(genre))
				genreList.add(data);
			else
				otherGenreList.add(data);
		}
		// list is cleared after the loop rather than during it, since changing it while iterating
		// would throw ConcurrentModificationException.
		list.clear();
		list.addAll(genreList);
	}

	private void initPopupWindow() {
		initViews();
		setContentView(view);
		WindowManager mWindowManager = context.getWindowManager();
		Display display = mWindowManager.getDefaultDisplay();
		// For example, a 1080-pixel-high screen gives 9 * 1080 / 10 = 972 pixels with integer
		// math.
		int screenHeight = display.getHeight();
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(9 * screenHeight / 10);
		// Focusable so that the popup receives key events.
		setFocusable(true);
		setAnimationStyle(R.style.mypopwindow_anim_style);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		List<LiveChannelGroup> grouplist = application.dataCenter.epgGroupList;
		// Keys act only on release, only while the preview is hidden, and only when the data
		// center has genre groups. Anything else returns false and goes on to normal handling.
		if (ll_preview.getVisibility() != View.VISIBLE && grouplist != null
				&& !grouplist.isEmpty() && event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// Left does nothing on the first genre. From the About page (index equal to the
				// group count) it steps back to the last group and shows the channel list again.
				if (index > 0) {
					index--;
					last.setAlpha(255);
					next.setAlpha(255);
					if (index == 0)
						last.setAlpha(100);
					list.clear();
					if (grouplist.get(index).items != null)
						list.addAll(grouplist.get(index).items);
					tv_switch.setText(grouplist.get(index).genre);
					ll_program_parent.setVisibility(View.VISIBLE);
					rl_about.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					// For the first two genres the preview is refreshed after a 300 ms delay,
					// using the list's selected position at that time.
					if (index == 0 || index == 1) {
						view.postDelayed(new Runnable() {

							@Override
							public void run() {
								onItemSelected(null, null,
										lv_program.getSelectedItemPosition(), 0);
							}
						}, 300);
					}

				}
				result = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				last.setAlpha(255);
				next.setAlpha(index < grouplist.size() ? 255 : 100);
				// Right moves to the next group and refills the channel list from it; a null or
				// empty group leaves the list empty. From the last group it moves one past the end
				// to the About page and hides the list, and from there Right changes nothing.
				// Example: with 3 groups, index 2 becomes 3 and About is shown.
				if (index < grouplist.size() - 1) {
					index++;
					list.clear();
					if (grouplist.get(index).items != null &&
							!grouplist.get(index).items.isEmpty())
						list.addAll(grouplist.get(index).items);
					adapter.notifyDataSetChanged();
					view.postDelayed(new Runnable() {

						@Override
						public void run() {
							onItemSelected(null, null,
									lv_program.getSelectedItemPosition(), 0);
						}
					}, 300);
					tv_switch.setText(grouplist.get(index).genre);
					ll_program_parent.setVisibility(View.VISIBLE);
					rl_about.setVisibility(View.GONE);
				} else if (index == grouplist.size() - 1) {
					index++;
					next.setAlpha(100);
					tv_switch.setText("关于");
					ll_program_parent.setVisibility(View.GONE);
					rl_about.setVisibility(View.VISIBLE);
				}
				result = true;

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				// Down moves focus into the channel list and previews its first channel, only at
				// index 0 or 1. Index 1 with a single group is the About page, so it is excluded.
				if (index == 0 || (index == 1 && index != grouplist.size())) {
					lv_program.requestFocus();
					lv_program.setSelection(0);
					onItemSelected(null, null, 0, 0);
				}
				result = true;

			} else if (keyCode == KeyEvent.KEYCODE_ENTER
					|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				// Enter or the centre key closes the menu.
				dismiss();
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions outside list are ignored; the title's focus handler calls this with position 0
		// even when list is empty.
		if (position < list.size() && position >= 0) {
			LiveChannel data = list.get(position);
			LiveEpg tempdata = data.epg;
			if (tempdata != null) {
				// The channel is handed to the reservation adapter before its rows are rebuilt, so
				// now-playing and reservation marks are checked against this channel.
				changeListener.channelChange(data);
				// The preview is filled only on the first genre and only when the channel has
				// guide items; otherwise the panel stays as it was. A channel with no guide hides
				// it.
				if (tempdata.items.size() > 0 && index == 0) {

					ImageLoaderSetting.setImageLoader(
							application.dataCenter.logoServer + data.logo,
							iv_current_live_icon);
					tv_current_program.setText(data.name);
					ll_preview.setVisibility(View.VISIBLE);
					iv_current_live_icon.startAnimation(rotateAnimation);
					epgItemList.clear();
					epgItemList.addAll(tempdata.items);
					reservationAdapter.notifyDataSetChanged();
					channel = data;
				}
			} else
				ll_preview.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicking a channel starts it playing in the activity and closes the menu.
		context.setPlayingLiveChannel(context, list.get(position));
		dismiss();
	}

	public interface onLiveChannelChangeListener {
		public void channelChange(LiveChannel channel);
	}

	onLiveChannelChangeListener changeListener;

	/**
	 * A null listener is ignored and the previous one is kept.
	 */
	public void setOnLiveChannelChangeListener(onLiveChannelChangeListener l) {
		if (l != null)
			changeListener = l;
	}

	/**
	 * Can be called from any thread, since both refreshes are posted to the UI thread; the
	 * reservation refresh also rebuilds that adapter's rows.
	 */
	public void refreshEpgAction() {
		if (adapter != null)
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		if (reservationAdapter != null)
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					reservationAdapter.notifyDataSetChanged();
				}

			});
	}
}
