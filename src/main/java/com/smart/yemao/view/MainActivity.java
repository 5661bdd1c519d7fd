/*
 * Main playback screen. It takes the live channel list from the data center, plays one channel at
 * a time in VideoPlayerView and tells registered listeners, such as LoadingView, about each
 * switch. Keys change the volume, step through channels in a circle or open the channel overlay;
 * Back closes the overlay, or needs a second press within two seconds to exit. On resume it picks
 * a channel (a pending auto-play id, the saved last channel or the first in the list), starts the
 * p2p service and listens for program reminders, and onPause undoes the service and receiver.
 */
package com.smart.yemao.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.smart.yemao.DataCenter.LiveChannel;
import com.smart.yemao.LiveChannelSubscribeService;
import com.smart.yemao.Logger;
import com.smart.yemao.R;
import com.smart.yemao.TvApplication;
import com.smart.yemao.Utility;
import com.smart.yemao.control.MessageBox;
import com.smart.yemao.menu.OverlayView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity
{
	public static final String TAG = "MainActivity";

	public interface OnPlayingLiveChannelChangedListener
	{
		void onPlayingLiveChannelChanged(Object sender, LiveChannel liveChannel);
	}

	public void addOnPlayingLiveChannelChangedListener(OnPlayingLiveChannelChangedListener listener)
	{
		mOnPlayingLiveChannelChangedListeners.add(listener);
	}

	/**
	 * The player starts before listeners are notified; the sender is passed to them unchanged.
	 */
	public void setPlayingLiveChannel(Object sender, LiveChannel liveChannel) {
		mPlayingLiveChannel = liveChannel;

		mVideoPlayerView.startPlay(liveChannel);

		for (OnPlayingLiveChannelChangedListener listener : mOnPlayingLiveChannelChangedListeners) {
			listener.onPlayingLiveChannelChanged(sender, liveChannel);
		}
	}
	
	/**
	 * Set to the most recently created instance in onCreate.
	 */
	private static MainActivity instance;
	public static MainActivity getInstance()
	{
		return instance;
	}

	public LiveChannel getPlayingLiveChannel() {
		return mPlayingLiveChannel;
	}

	public OverlayView getOverlayView() {
		return mOverlayView;
	}
	
	public VideoPlayerView getVideoView() {
		return mVideoPlayerView;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Publishes this activity and a foreground status on the application; release() resets
		// both.
		instance = this;
		application.mainActivity = this;
		application.mainActivityStatus = TvApplication.cActivityLiveAndForeground;
		IntentFilter alertFilter = new IntentFilter("com.smart.yemao.JPUSH_MESSAGE_RECEIVED_ACTION");
		// Registered here and unregistered in release(), so it stays active while the activity is
		// in the background, unlike the auto-play receiver.
		registerReceiver(JPushAlertReceiver, alertFilter);

		liveChannelList = application.dataCenter.liveChannelList;
		liveChannelHash = application.dataCenter.liveChannelHash;

		setContentView(R.layout.activity_main);

		// LoadingView must be built after VideoPlayerView because its constructor registers
		// through getVideoView().
		mOverlayView = new OverlayView(application, liveChannelList, this);
		mVolumeView = new VolumeView(this, findViewById(R.id.volume));
		mRootView = (ViewGroup) findViewById(R.id.content);
		mVideoPlayerView = new VideoPlayerView(this, mRootView.findViewById(R.id.videoplayer));
		mLoadingView = new LoadingView(this, findViewById(R.id.loading));

		application.setSystemUiVisibility(getWindow().getDecorView(), true);
		
		// The first refresh runs 5 s after creation, then every 5 s on the Timer's own thread,
		// until onDestroy cancels the timer.
		epgRefresh_timer.schedule(epgRefresh_task, 5000, 5000);
	}

	@Override
	protected void onDestroy() {
		epgRefresh_timer.cancel();
		release();
		super.onDestroy();
	}

	private void release() {

		// application.mainActivity doubles as a run-once guard. release() is called both on the
		// exiting Back press and from onDestroy, and only the first call does the work, including
		// unregistering the receiver, which throws if repeated.
		if (application.mainActivity != null) {
			application.dataCenter.stopLoadEpgTask();

			if (mPlayingLiveChannel != null) {
				SharedPreferences.Editor editor = application.sharedPreferences.edit();
				// onResume reads this id back when no channel is playing yet.
				editor.putString(TvApplication.Setting_Last_Playing_LiveChannelId, mPlayingLiveChannel.id);
				editor.commit();
			}
			application.p2pService.stop();
			
			application.mainActivity = null;
			application.mainActivityStatus = TvApplication.cActivityDead;

			unregisterReceiver(JPushAlertReceiver);
		}
	}

	@Override
	protected void onPause() {
		Logger.d(TAG, "onPause");

		application.p2pService.stop();

		// Pairs with the registration in onResume, so auto-play prompts arrive only while the
		// activity is in the foreground.
		unregisterReceiver(mAutoPlayLiveChannelReceiver);

		Logger.d("JPush", "main onPause");
		application.mainActivityStatus = TvApplication.cActivityLiveAndBackground;

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		application.mainActivityStatus = TvApplication.cActivityLiveAndForeground;

		Logger.d(TAG, "onResume");

		application.p2pService.start();

		registerReceiver(mAutoPlayLiveChannelReceiver, new IntentFilter( LiveChannelSubscribeService.Action_AutoPlay_LiveChannel));

		if (!isFinishing()) {

			// A pending auto-play id takes priority and is used only once; if it matches no
			// channel, or the one already playing, the normal path below runs.
			if( application.autoPlayLiveChannelId != null ){
				LiveChannel liveChannel = liveChannelHash.get(application.autoPlayLiveChannelId);
				application.autoPlayLiveChannelId=null;

				if( liveChannel != null && liveChannel != mPlayingLiveChannel ){
					setPlayingLiveChannel(this,liveChannel);
					// Returning here skips the delayed overlay display below.
					return;
				}
			}
			
			if (mPlayingLiveChannel == null) {
				// An id not found in the hash, including when nothing was saved, falls back to the
				// first channel, so the list must not be empty here.
				String liveChannelId = application.sharedPreferences.getString(TvApplication.Setting_Last_Playing_LiveChannelId,"");
				LiveChannel liveChannel = liveChannelHash.get(liveChannelId);
				if (liveChannel == null) {
					liveChannel = liveChannelList.get(0);
				}
				setPlayingLiveChannel(this, liveChannel);
			} else {
				// The same channel restarts playback without notifying listeners.
				mVideoPlayerView.startPlay(mPlayingLiveChannel);
			}
		
			// Posted with a 300 ms delay rather than shown directly; the overlay opens at the left
			// edge, offset 50 px.
			mRootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mOverlayView.showAtLocation((View) findViewById(R.id.content),
							Gravity.LEFT, 50, 0);
				}
			}, 300);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Back is handled in three stages: an open overlay is closed; otherwise the first press,
		// or one more than 2000 ms after the previous one, only shows a toast and records the
		// time; a press within 2000 ms releases and finishes. Example: presses at t=0 and t=1500
		// exit, while presses at t=0 and t=2500 each show the toast.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {

			if( mOverlayView.isShowing() ){
				mOverlayView.dismiss();
				application.setSystemUiVisibility( getWindow().getDecorView(), false );				
				return true;
			}

			long now = System.currentTimeMillis();
			if (now - mPreviousBackKeyDownTime > 2000) {
				mPreviousBackKeyDownTime = now;
				application.showToast(application.uiLocalManager.getMessageString("pressAgainExit"), Toast.LENGTH_SHORT);
				return true;
			}

			mPreviousBackKeyDownTime = System.currentTimeMillis();

			release();
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {

			if ( ! mOverlayView.isShowing() ){

				int volumeValue = mVolumeView.getValue();
				// Volume stays in the range 0 to 100 and moves one step per key; at the limit the
				// key is not consumed and goes to the default handler.
				if (volumeValue < 100) {
					mVolumeView.setValue(volumeValue + 1);
					mVolumeView.show(1000);
					return true;
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

			if( ! mOverlayView.isShowing()) {
				int volumeValue = mVolumeView.getValue();
				if (volumeValue > 0) {
					mVolumeView.setValue(volumeValue - 1);
					mVolumeView.show(1000);
					return true;
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			// Mute sets the volume to 0 whether or not the overlay is showing.
			mVolumeView.setValue(0);
			mVolumeView.show(1000);
			return true;
		} else if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT ){
			if( ! mOverlayView.isShowing() ){
				int liveChannelIndex = liveChannelList.indexOf(mPlayingLiveChannel);
				// Adding the size before subtracting keeps the index non-negative: with 10
				// channels, index 0 gives (10+0-1)%10 = 9, the last channel. If the playing
				// channel is not in the list, indexOf returns -1 and this yields size-2.
				liveChannelIndex = (liveChannelList.size() + liveChannelIndex - 1 ) % liveChannelList.size();
				LiveChannel liveChannel = liveChannelList.get(liveChannelIndex);
				setPlayingLiveChannel(this, liveChannel);
			}
		} else if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ){
			if( ! mOverlayView.isShowing() ){
				int liveChannelIndex = liveChannelList.indexOf(mPlayingLiveChannel);
				// Wraps from the last channel to index 0; a channel missing from the list (indexOf
				// -1) also gives 0.
				liveChannelIndex = (liveChannelIndex+1) % liveChannelList.size();
				LiveChannel liveChannel = liveChannelList.get(liveChannelIndex);
				setPlayingLiveChannel(this, liveChannel);
			}
		} else if( keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ){

			// Center or Enter opens the overlay only when it is hidden; while it is showing, the
			// key goes to the default handling.
			if( ! mOverlayView.isShowing() ){
				mOverlayView.showAtLocation((View) findViewById(R.id.content),
						Gravity.LEFT, 50, 0);
				return true;
			}			
		}

		return super.onKeyUp(keyCode, event);
	}

	private ArrayList<OnPlayingLiveChannelChangedListener> mOnPlayingLiveChannelChangedListeners = new ArrayList<OnPlayingLiveChannelChangedListener>();
	public ArrayList<LiveChannel> liveChannelList;
	public HashMap<String, LiveChannel> liveChannelHash;
	private LiveChannel mPlayingLiveChannel;
	private ViewGroup mRootView;

	private LoadingView mLoadingView;

	private VolumeView mVolumeView;

	private OverlayView mOverlayView;

	private VideoPlayerView mVideoPlayerView;

	private long mPreviousBackKeyDownTime = 0;

	/**
	 * Handles the subscription service's auto-play broadcast. An unknown channel id is ignored;
	 * otherwise a dialog describes the upcoming program, OK switches to that channel and Cancel
	 * only dismisses.
	 */
	private BroadcastReceiver mAutoPlayLiveChannelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {

			String liveChannelId = intent.getStringExtra("LiveChannelId");

			final LiveChannel liveChannel = liveChannelHash.get(liveChannelId);

			if (liveChannel != null) {

				final MessageBox messageBox = new MessageBox(MainActivity.this);

				messageBox.setOnCreateListener(new MessageBox.OnCreateListener() {
					@Override
					public void onCreate() {

						// The extras are read when the dialog builds its views, not when the
						// broadcast arrives; EpgTime defaults to 0 when absent.
						int epgTime = intent.getIntExtra("EpgTime", 0);
						String epgText = intent.getStringExtra("EpgText");

						String message = MessageFormat.format(application.uiLocalManager.getMessageString("programWillStartSoon"),Utility.formatTimeMinutes(epgTime), epgText );

						messageBox.headerIconView.setText(R.string.icon_epg_subscribe);
						messageBox.headerTextView.setText(liveChannel.name);
						messageBox.contentTextView.setText(message);

						View.OnClickListener clickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// One listener serves both buttons; only btn1 (OK) switches the
								// channel, and both buttons dismiss.
								if (v == messageBox.btn1View) {
									setPlayingLiveChannel(MainActivity.this,liveChannel);
								}
								messageBox.dismiss();
							}
						};

						messageBox.btn1View.setText( application.uiLocalManager.getLabelString("buttonOK") );
						messageBox.btn1View.setOnClickListener(clickListener);

						messageBox.btn2View.setText( application.uiLocalManager.getLabelString("buttonCancel") );
						messageBox.btn2View.setVisibility( View.VISIBLE );
						messageBox.btn2View.setOnClickListener(clickListener);
					}
				});

				messageBox.show();
			}
		}
	};
	
	/**
	 * Shows the alert text of a push-message broadcast in a one-button dialog; the action check
	 * repeats the filter used in onCreate.
	 */
	private BroadcastReceiver JPushAlertReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("com.smart.yemao.JPUSH_MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
				final String alert = intent.getStringExtra("alert");

				final MessageBox messageBox = new MessageBox(MainActivity.this);
				messageBox.setOnCreateListener(new MessageBox.OnCreateListener() {

					@Override
					public void onCreate() {
						messageBox.headerTextView.setText(application.uiLocalManager.getLabelString("messageTitle"));
						messageBox.contentTextView.setText(alert);
						messageBox.btn1View.setText(application.uiLocalManager.getLabelString("buttonOK"));
						messageBox.btn1View.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								messageBox.dismiss();
							}
						});
					}
				});
				messageBox.show();
			}
		}
	};
	
	Timer epgRefresh_timer = new Timer();
	TimerTask epgRefresh_task = new TimerTask() {
		
		@Override
		public void run() {
			mOverlayView.refreshEpgAction();
		}
	};

}
