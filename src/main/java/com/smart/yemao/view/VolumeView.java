/*
 * Shows the music stream volume as an icon and a number, and writes changes to the system volume
 * through the application's AudioManager. The value starts from the current stream volume; show
 * makes the view visible and can fade it out after a delay, hiding it once the fade ends.
 */
package com.smart.yemao.view;

import android.media.AudioManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.smart.yemao.R;
import com.smart.yemao.TvApplication;

public class VolumeView {
    private MainActivity mActivity;
    private TvApplication mApplication;

    private View mRootView;
    private TextView mIconView;
    private TextView mTextView;
    /**
     * Last value read from or written to the stream; setValue compares against it to skip
     * redundant writes.
     */
    private int mVolume;

    private AlphaAnimation mHideAnimation;

    public VolumeView(MainActivity activity, View rootView) {
        mActivity = activity;
        mApplication = (TvApplication)activity.getApplication();
        mRootView = rootView;

        mIconView = (TextView)mRootView.findViewById(R.id.icon);
        mTextView = (TextView)mRootView.findViewById(R.id.text);

        mVolume = mApplication.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Here mVolume already equals the stream value, so this only fills the labels unless that
        // value lies outside 0..maxVolume.
        setValue(mVolume);

        mHideAnimation = new AlphaAnimation(1, 0);
        mHideAnimation.setDuration(600);
        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRootView.setVisibility(View.GONE);
            }
        });
    }

    public int getValue() {
        return mVolume;
    }

    /**
     * Clamps to 0..maxVolume first, so 15 with a maximum of 10 shows and sets 10. The labels
     * refresh on every call, but the stream is written only when the clamped value differs, with
     * no flags.
     */
    public void setValue(int val) {
        if (val < 0) {
            val = 0;
        }
        else if (val > mApplication.maxVolume) {
            val = mApplication.maxVolume;
        }

        mIconView.setText(val == 0 ? R.string.icon_volume_mute : R.string.icon_volume);
        mTextView.setText(Integer.toString(val));

        if (mVolume != val) {
            mVolume = val;
            mApplication.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);
        }
    }


    /**
     * Cancelling first lets repeated calls restart the countdown. time is the delay in
     * milliseconds before the 600 ms fade; zero or less leaves the view shown.
     */
    public void show(int time) {
        mHideAnimation.cancel();
        mRootView.setVisibility(View.VISIBLE);

        if (time > 0) {
            mHideAnimation.setStartOffset(time);
            mRootView.startAnimation(mHideAnimation);
        }
    }
}
