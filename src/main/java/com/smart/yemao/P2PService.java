/*
 * Drives P2P streaming through the LiveStreamer engine and an HTTP control endpoint on the
 * loopback address. start and stop pass server and account values from dataCenter to the engine.
 * startPlay and stopPlay send their HTTP request on an AsyncTask background thread and then run
 * the callback on the UI thread. The callback runs even when the request fails, because errors are
 * only logged.
 */
package com.smart.yemao;

import android.os.AsyncTask;

import org.livestreamer.LiveStreamer;

/**
 * P2P服务
 */
public class P2PService {
	
	/**
	 * 日志标签
	 */
	public final static String TAG = "P2PService";		
	
	/**
	 * 应用程序对象
	 */
	private TvApplication mApplication;					
	
	/**
	 * LiveStreamer对象
	 */
	private LiveStreamer mLiveStreamer;					
	
	/**
	 * 构造函数
	 * @param application 应用程序对象
	 */
	public P2PService(TvApplication application) {
		this.mApplication = application;
		this.mLiveStreamer = LiveStreamer.getInstance();
		// Console logging is chosen once, from Logger.isEnabled at construction time.
		if(Logger.isEnabled) {
			this.mLiveStreamer.enableLogConsole();
		}
	}
	
	/**
	 * 开始播放
	 * @param liveChannel 频道对象
	 * @param callback 回调函数
	 */
	public void startPlay(DataCenter.LiveChannel liveChannel, Runnable callback) {
		Logger.d(TAG, "startPlay");
		
		// A new AsyncTask is made on each call, because an AsyncTask instance can only be executed
		// once.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Example: streamId 42 gives ".../ctrl/play?streamid=42", with the id appended
					// as it is.
					String url = "http://127.0.0.1:18021/ctrl/play?streamid=" + liveChannel.streamId;
					Utility.sendHttpRequest(url, null, 0);
				} catch(Exception ex) {
					Logger.e(TAG, ex.toString());
				}
				
				return null;
			}
			
			@Override
		    protected void onPostExecute(Void result) {
		    	if(callback != null) {
		    		callback.run();
		    	}
		    }
		}.execute();
	}
	
	/**
	 * 停止播放
	 * @param callback 回调函数
	 */
	public void stopPlay(Runnable callback) {
		Logger.d(TAG, "stopPlay");
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String url = "http://127.0.0.1:18021/ctrl/stop";
					Utility.sendHttpRequest(url, null, 0);
				} catch(Exception ex) {
					Logger.e(TAG, ex.toString());
				}
				
				return null;
			}
			
			@Override
		    protected void onPostExecute(Void result) {
		    	if(callback != null) {
		    		callback.run();
		    	}
		    }
		}.execute();
	}
	
	/**
	 * 启动P2P服务
	 */
	public void start() {
		Logger.d(TAG, "start");
		// The four values are read at call time, so dataCenter must already hold them.
		this.mLiveStreamer.start(mApplication.dataCenter.stunServer, mApplication.dataCenter.liveServer, mApplication.dataCenter.userName, mApplication.dataCenter.userPassword);
	}
	
	/**
	 * 停止P2P服务
	 */
	public void stop() {
		Logger.d(TAG, "stop");
		this.mLiveStreamer.stop();
	}
}
