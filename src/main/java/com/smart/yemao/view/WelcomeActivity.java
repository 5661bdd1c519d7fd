/*
 * Shows a splash screen with a version label and a loading animation while the data center logs on
 * and then loads the programme guide. A successful logon starts the guide load. That load's
 * completion, with either result, starts the timed guide refresh and replaces this screen with
 * MainActivity. A failed logon instead shows a message box with the error and finishes the
 * activity once it is dismissed. Both completion steps return early if the activity is already
 * destroyed or finishing.
 */
package com.smart.yemao.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.smart.yemao.DataCenter;
import com.smart.yemao.Logger;
import com.smart.yemao.R;
import com.smart.yemao.control.MessageBox;

import org.json.JSONObject;

/**
 * 欢迎进入界面Activity
 */
public class WelcomeActivity extends BaseActivity {
    public static final String TAG = "WelcomeActivity";

    private View mContentView;
    private ImageView mImageView;
    private View mLoadingView;
    private TextView mSubInfoView;

    private AnimationDrawable mWaitingAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the application's system UI setting with false; the content click listener below
        // applies it again on each tap.
        application.setSystemUiVisibility(getWindow().getDecorView(), false);
        setContentView(R.layout.activity_welcome);

        mContentView = findViewById(R.id.content);

        mImageView = (ImageView)findViewById(R.id.image);
        mImageView.setImageResource(R.drawable.welcome_background);

        mLoadingView = findViewById(R.id.loading);
        // The loading view's background must be an AnimationDrawable for this cast to succeed.
        mWaitingAnimation = (AnimationDrawable)mLoadingView.getBackground();

        mSubInfoView = (TextView)findViewById(R.id.sub_info);
        mSubInfoView.setText("v" + application.packageInfo.versionName);

        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.setSystemUiVisibility(getWindow().getDecorView(), false);
            }
        });

        mWaitingAnimation.start();

        // The failure path below builds its dialog through runOnUiThread, so it runs on the UI
        // thread whichever thread delivers this callback.
        application.dataCenter.logon(this, new DataCenter.LoadCallback() {
            @Override
            public void run(boolean succeed, final JSONObject result) {
                onLogonComplete(succeed, result);
            }
        });
    }


    /**
     * Ignores a result that arrives after the activity is gone. On success it chains the guide
     * load. On failure the dialog header is the localized login-failure text. The body is the
     * connect-error text when there is no result, otherwise the message field of the result's
     * error object, or empty when either is absent.
     */
    private void onLogonComplete(boolean succeed, final JSONObject result) {
        if (isDestroyed || isFinishing()) {
            return;
        }

        if (succeed) {
            application.dataCenter.loadEpg(new DataCenter.LoadCallback() {
                @Override
                public void run(boolean succeed, JSONObject result) {
                    onGetEpgComplete(succeed, result);
                }
            });
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final MessageBox messageBox = new MessageBox(WelcomeActivity.this);

                    messageBox.setOnCreateListener(new MessageBox.OnCreateListener() {
                        @Override
                        public void onCreate() {
                            messageBox.headerTextView.setText(application.uiLocalManager.getMessageString("loginFailed"));

                            String messageText;
                            if (result == null) {
                                messageText = application.uiLocalManager.getMessageString("connectError");
                            }
                            else {
                                JSONObject error = result.optJSONObject("error");
                                messageText = error != null ? error.optString("message", "") : "";
                            }

                            messageBox.contentTextView.setText(messageText);

                            messageBox.btn1View.setText(application.uiLocalManager.getLabelString("buttonOK"));
                            messageBox.btn1View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    messageBox.dismiss();
                                }
                            });
                        }
                    });

                    // Any dismissal, through the OK button or otherwise, finishes the activity.
                    messageBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });

                    messageBox.show();
                }
            });

        }
    }


    /**
     * Runs for both success and failure of the guide load. It stops the animation, schedules guide
     * refreshes with DataCenter.LoadEpgDelay, then opens MainActivity.
     */
    private void onGetEpgComplete(boolean succeed, JSONObject result) {
        if (isDestroyed || isFinishing()) {
            return;
        }

        mWaitingAnimation.stop();

        // 开启定时更新节目单任务
        application.dataCenter.startLoadEpgTask(DataCenter.LoadEpgDelay);

        Intent intent = new Intent(WelcomeActivity.this,
                MainActivity.class);

        startActivity(intent);
        this.finish();
        // Placed right after startActivity and finish so the switch uses the fade animations
        // instead of the default transition.
        overridePendingTransition(R.anim.window_fade_in, R.anim.window_fade_out);
    }

    @Override
    protected void onDestroy() {
        Logger.d("JPush", "wel destroy");
        super.onDestroy();
    }

}
