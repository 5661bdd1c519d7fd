/*
 * Overlay that fades in with the channel name and current EPG text whenever MainActivity switches
 * channels, and fades out once the player reports that it is playing. The constructor registers it
 * with both the activity and the activity's video view, so the video view must exist before this
 * is built. Show and hide are 200 ms alpha animations; the hide animation sets the view GONE when
 * it ends.
 */
package com.smart.yemao.view;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.smart.yemao.DataCenter.LiveChannel;
import com.smart.yemao.DataCenter.LiveEpgItem;
import com.smart.yemao.R;
import com.smart.yemao.TvApplication;

import org.videolan.libvlc.EventHandler;

public class LoadingView 
	implements MainActivity.OnPlayingLiveChannelChangedListener, VideoPlayerView.OnMediaPlayerEventListener
{
	public static final String TAG="LoadingView";
	private TvApplication mApplication;
	private MainActivity mActivity;
	private View mRootView;
	private View mContentView;
	private TextView mTextView;
	private TextView mSubTextView;
	private TextView mLblVolumeGestureIntro;
	private TextView mLblChannelGestureIntro;
	private AlphaAnimation mShowAnimation;
	private AlphaAnimation mHideAnimation;

	public LoadingView(MainActivity activity,View view){
		mActivity = activity;
		mApplication = (TvApplication)activity.getApplication();

		mRootView=view;
		mContentView=mRootView.findViewById(R.id.content);
		mTextView=(TextView)mRootView.findViewById(R.id.text);
		mSubTextView=(TextView)mRootView.findViewById(R.id.sub_text);
		mLblChannelGestureIntro = (TextView)mRootView.findViewById(R.id.lbl_channel_gesture_intro);
		mLblVolumeGestureIntro = (TextView)mRootView.findViewById(R.id.lbl_volume_gesture_intro);

		mLblChannelGestureIntro.setText( mApplication.uiLocalManager.getLabelString("channel") );
		mLblVolumeGestureIntro.setText( mApplication.uiLocalManager.getLabelString("volume") );

		initAnimation();

		mActivity.addOnPlayingLiveChannelChangedListener(this);
		mActivity.getVideoView().addOnMediaPlayerEventListener(this);
	}

	private void initAnimation(){

		// Only the hide animation gets an end listener; the show animation leaves visibility as it
		// was set before starting.
		mShowAnimation=new AlphaAnimation(0,1);
		mShowAnimation.setDuration(200);

		mHideAnimation=new AlphaAnimation(1,0);
		mHideAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationStart(Animation arg0) {
			}
			@Override public void onAnimationRepeat(Animation arg0) {					
			}
			@Override public void onAnimationEnd(Animation arg0) {
				mRootView.setVisibility(View.GONE);
			}
		});
		mHideAnimation.setDuration(200);
	}

	@Override public void onPlayingLiveChannelChanged(Object sender, LiveChannel liveChannel) {
		// Stops any fade in progress before the view is updated for the new channel.
		mHideAnimation.cancel();
		mShowAnimation.cancel();

		mTextView.setText(  liveChannel.name );

		LiveEpgItem epgItem = mApplication.dataCenter.getCurrentEpgItem(liveChannel);

		// Without a current EPG entry, the subtitle is cleared and removed from the layout.
		if( epgItem == null ){
			mSubTextView.setText("");
			mSubTextView.setVisibility( View.GONE );
		}else{
			mSubTextView.setText( epgItem.text );
			mSubTextView.setVisibility( View.VISIBLE );
		}

		// Fades in only when hidden, so rapid channel changes while the view is already up just
		// swap the text.
		if( mRootView.getVisibility() != View.VISIBLE){
			mRootView.setVisibility( View.VISIBLE );
			mRootView.startAnimation(mShowAnimation);
		}
	}

	@Override public void onMediaPlayerEvent(int msg_id) {

		switch( msg_id ){
		// playback has started rendering: fade the loading view out
		case EventHandler.MediaPlayerPlaying:{

			mHideAnimation.cancel();
			mShowAnimation.cancel();

			// Made visible before the fade-out so the animation runs from full opacity; the 200 ms
			// start offset plus the 200 ms duration means the view disappears about 400 ms after
			// playback starts.
			mRootView.setVisibility( View.VISIBLE  );

			mHideAnimation.setStartOffset(200);
			mRootView.startAnimation(mHideAnimation);

		} break;

		default:
			break;
		}
	}
}
