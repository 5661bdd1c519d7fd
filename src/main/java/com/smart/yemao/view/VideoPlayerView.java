/*
 * Drives a LibVLC player into a SurfaceView held in a frame container, sizing both to the root
 * view. The player exists only between the activity's resume and pause callbacks, which fetch the
 * application's LibVLC instance and add or remove the message handler on the LibVLC event
 * dispatcher. Size reports from LibVLC and root layout changes both become a Surface_Size message
 * on the same handler, so resizing runs on that handler's thread. Other messages carry an event
 * code that is passed to every registered listener. Playback asks the application's p2p service to
 * start a channel, then opens a local HTTP address after a short delay.
 */
package com.smart.yemao.view;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.smart.yemao.DataCenter;
import com.smart.yemao.Logger;
import com.smart.yemao.R;
import com.smart.yemao.TvApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;

public class VideoPlayerView implements IVideoPlayer,
        BaseActivity.OnResumeListener, BaseActivity.OnPauseListener {
    public final static String TAG = "VideoPlayerView";

    public static final int DisplayRatio_AutoFit = 0;
    public static final int DisplayRatio_Stretch = 1;

    private MainActivity mActivity = null;
    private TvApplication mApplication;
    private View mRootView;

    private SurfaceView mSurfaceView = null;
    private FrameLayout mSurfaceContainer  = null;
    private SurfaceHolder mSurfaceHolder = null;
    private LibVLC mLibVLC = null;

    private int mDisplayRatio = DisplayRatio_AutoFit;
    private Handler mHandler = new Handler();

    // size of the video
    private int mVideoHeight;
    private int mVideoWidth;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;

    /**
     * Message what value that onHandleVideoMessage treats as a resize request; any other value is
     * read as a player event.
     */
    private static final int Surface_Size = -1;

    /**
     * Receives both resize requests and LibVLC events; it is held through VideoHandler's weak
     * reference so queued messages do not keep this object reachable.
     */
    private Handler mVideoHandler;
    private ArrayList<OnMediaPlayerEventListener> mOnMediaPlayerEventListeners = new ArrayList<OnMediaPlayerEventListener>();

    public VideoPlayerView(MainActivity activity,View rootView) {
        mVideoHandler = new VideoHandler(this);

        mActivity = activity;
        mApplication = (TvApplication)activity.getApplication();
        mRootView = rootView;

        // Recomputes the surface size whenever the root's size changes so the picture follows the
        // new bounds.
        mRootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change in width or height triggers a resize; moving the root without
                // resizing it does not.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                    mVideoHandler.sendEmptyMessage(Surface_Size);
            }
        });


        mSurfaceView = (SurfaceView)mRootView.findViewById(R.id.surface);
        mSurfaceContainer  = (FrameLayout)mRootView.findViewById(R.id.surface_container);

        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);

        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (mLibVLC != null) {
                    // LibVLC draws into the surface only once attached; if the player has not been
                    // created yet, nothing is attached here.
                    mLibVLC.attachSurface(holder.getSurface(), VideoPlayerView.this);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mLibVLC != null) {
                    mLibVLC.detachSurface();
                }
            }
        });

        // From here on createPlayer runs on each resume and releasePlayer on each pause of the
        // activity.
        mActivity.addOnResumeListener(this);
        mActivity.addOnPauseListener(this);

    }


    public void addOnMediaPlayerEventListener(OnMediaPlayerEventListener listener) {
        mOnMediaPlayerEventListeners.add(listener);
    }


    /**
     * Takes the shared LibVLC instance from the application and subscribes mVideoHandler to its
     * events; a call while a player already exists does nothing. If either step throws, the error
     * is logged and the activity is finished.
     */
    private void createPlayer() {
        if (mLibVLC == null) {
            try {
                mLibVLC = mApplication.getLibVlcInstance();
                EventHandler.getInstance().addHandler(mVideoHandler);
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
                mActivity.finish();
            }
        }
    }


    /**
     * Unsubscribes before stopping, then drops the reference so the next resume fetches the
     * instance and subscribes again.
     */
    private void releasePlayer() {
        if (mLibVLC != null) {
            EventHandler.getInstance().removeHandler(mVideoHandler);
            mLibVLC.stop();
            mLibVLC = null;
        }
    }


    public void stopPlay() {
        mLibVLC.stop();
    }

    /**
     * Called by LibVLC with the decoded frame size and its visible part; the sample aspect ratio
     * arguments are unused. A zero width or height is ignored and an unchanged size posts nothing,
     * so changeVideoSize runs only on a real change. The layout work is posted rather than done
     * here so it runs on the handler's thread.
     */
    @Override
    public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        if (width * height == 0)
            return;

        if (mVideoWidth != width || mVideoHeight != height || mVideoVisibleWidth != visible_width || mVideoVisibleHeight != visible_height) {
            mVideoWidth = width;
            mVideoHeight = height;
            mVideoVisibleWidth  = visible_width;
            mVideoVisibleHeight = visible_height;

            Message msg = Message.obtain(mVideoHandler, Surface_Size);
            msg.sendToTarget();
        }
    }


    /**
     * Fits the visible video into the root view. In AutoFit mode the tighter side wins: a
     * 1920x1200 root (ratio 1.6) with 1280x720 visible video (ratio about 1.78) gives h = 1920 /
     * 1.78 = 1080, so the box is 1920x1080. In Stretch mode the box is the whole root.
     */
    private void changeVideoSize() {
        if (mVideoWidth * mVideoHeight == 0)
            return;

        int w = mRootView.getWidth();
        int h = mRootView.getHeight();

        if (mDisplayRatio == DisplayRatio_AutoFit) {
            float screenRatio = (float) w / h;
            float videoRatio  = (float) mVideoVisibleWidth / mVideoVisibleHeight;

            if (screenRatio < videoRatio)
                h = (int) (w / videoRatio);
            else
                w = (int) (h * videoRatio);
        }

        // The buffer keeps the full decoded size while the view is scaled by full over visible, so
        // a cropped border falls outside the box: 1920x1088 decoded with 1920x1080 visible in a
        // 1920x1080 box gives a 1920x1088 view.
        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        lp.width  = (int) Math.ceil(mVideoWidth * w / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(mVideoHeight * h / mVideoVisibleHeight);
        mSurfaceView.setLayoutParams(lp);

        lp = mSurfaceContainer.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurfaceContainer.setLayoutParams(lp);

        mSurfaceView.invalidate();
    }


    /**
     * Forwards to the owner only while it is still reachable; messages that arrive after it has
     * been collected are dropped.
     */
    private static class VideoHandler extends Handler {
        private WeakReference<VideoPlayerView> owner;
        public VideoHandler(VideoPlayerView owner) {
            this.owner = new WeakReference<VideoPlayerView>(owner);
        }
        @Override
        public void handleMessage(Message msg) {
            VideoPlayerView player = owner.get();
            if(player != null) {
                player.onHandleVideoMessage(msg);
            }
        }
    };


    /**
     * Surface_Size triggers a resize. Any other message must carry an int "event" in its data
     * bundle, which goes to each listener in the order they were added.
     */
    private void onHandleVideoMessage(Message msg) {
        if (msg.what == Surface_Size)   // Video Size Changed
            changeVideoSize();
        else {
            final Bundle b = msg.getData();
            final int evt = b.getInt("event");
            switch (evt) {
                default:
                    for (OnMediaPlayerEventListener listener :mOnMediaPlayerEventListeners){
                        listener.onMediaPlayerEvent(evt);
                    }
            }

        }
    }


    /**
     * Stops current playback, then asks the p2p service to start the channel. When the service
     * runs its callback, playing the local HTTP address is posted 200 ms later on mHandler. It is
     * skipped if by then the activity is not resumed, is finishing or destroyed, or the player has
     * been released.
     */
    public void startPlay(DataCenter.LiveChannel liveChannel) {
        mLibVLC.stop();

        mApplication.p2pService.startPlay(liveChannel, new Runnable() {
            @Override
            public void run() {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity.isResumed && !mActivity.isDestroyed && !mActivity.isFinishing() && mLibVLC != null) {
                            mLibVLC.playMRL("http://127.0.0.1:18021");
                        }
                    }
                }, 200);
            }
        });
    }

    @Override
    public void onPause() {
        releasePlayer();
    }

    @Override
    public void onResume() {
        createPlayer();
    }

    /**
     * Receives the raw event code taken from each LibVLC event message.
     */
    public interface OnMediaPlayerEventListener {
        void onMediaPlayerEvent(int event);
    }
}
