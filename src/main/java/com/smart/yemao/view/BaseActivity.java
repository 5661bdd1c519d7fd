/*
 * Caches the application object on create, keeps isResumed and isDestroyed flags, reports pause
 * and resume to the analytics agent, and passes the post-create, pause and resume callbacks on to
 * listeners that other objects register. Listeners run in the order they were added and cannot be
 * removed, so adding the same listener twice makes it run twice.
 */
package com.smart.yemao.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.smart.yemao.TvApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BaseActivity extends FragmentActivity 
{
	public interface OnPauseListener
	{
		void onPause();
	}

	public interface OnResumeListener 
	{
		void onResume();
	}

	public interface OnPostCreateListener
	{
		void  onPostCreate(Bundle savedInstanceState);
	}

	public void addOnPauseListener(OnPauseListener listener)
	{
		mOnPauseListeners.add(listener);
	}
	public void addOnResumeListener(OnResumeListener listener)
	{
		mOnResumeListeners.add(listener);
	}
	public void addOnPostCreateListener(OnPostCreateListener listener)
	{
		mOnPostCreateListeners.add(listener);
	}

	protected TvApplication application;

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires TvApplication to be the app's application class; subclasses read this
		// field after calling super.onCreate.
		application = (TvApplication)getApplication();
	}

	@Override 
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		for( OnPostCreateListener listener : mOnPostCreateListeners ){
			listener.onPostCreate(savedInstanceState);
		}
	}

	@Override 
	protected void onPause() {
		// The flag and listeners are handled before super.onPause, the reverse of onResume, which
		// notifies after super.onResume.
		isResumed = false;
		MobclickAgent.onPause(this);

		for( OnPauseListener listener : mOnPauseListeners ){
			listener.onPause();
		}

		super.onPause();
	}

	@Override 
	protected void onResume() {
		super.onResume();
		isResumed = true;
		MobclickAgent.onResume(this);

		for( OnResumeListener listener : mOnResumeListeners ){
			listener.onResume();
		}
	}

	@Override 
	protected void onDestroy() {
		isDestroyed = true;
		super.onDestroy();
	}

	protected boolean isDestroyed;
	protected boolean isResumed;

	private ArrayList<OnPauseListener> mOnPauseListeners = new ArrayList<OnPauseListener>();
	private ArrayList<OnResumeListener> mOnResumeListeners = new ArrayList<OnResumeListener>();
	private ArrayList<OnPostCreateListener> mOnPostCreateListeners = new ArrayList<OnPostCreateListener>();
}
