/*
 * Keeps reminders for upcoming programmes on live channels, each armed as an AlarmManager alarm
 * that restarts this service with Action_Notification. Records sit in a list and in a hash keyed
 * by id, and the shown code adds and removes them from both together. The list is saved as a JSON
 * array in shared preferences after each add or remove. onCreate must run before the other
 * methods, because it creates both collections, reloads unexpired records and re-arms their
 * alarms. When an alarm fires, onStartCommand posts a status bar reminder, drops the record and
 * broadcasts Action_AutoPlay_LiveChannel.
 */
package com.smart.yemao;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.smart.yemao.view.DispatchActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 频道预约服务
 */
public class LiveChannelSubscribeService extends Service {
	
	/**
	 * 日志标签
	 */
	public final static String TAG = "LiveChannelSubscribeService";			
	
	/**
	 * 应用程序对象
	 */
	private TvApplication mApplication;

	/**
	 * 服务绑定器
	 */
	private LiveChannelSubscribeServiceBinder mServiceBinder;				
	
	/**
	 * 预约记录列表
	 */
	private ArrayList<SubscribeRecord> mSubscribeRecordList;				
	
	/**
	 * 预约记录哈希表
	 */
	private HashMap<Integer, SubscribeRecord> mSubscribeRecordHash;			
	
	/**
	 * 预约提醒广播过滤器
	 */
	public final static String Action_Notification = "com.smart.yemao.action.livechannelsubscribeservice.notification";					
	
	/**
	 * 自动播放频道广播过滤器
	 */
	public final static String Action_AutoPlay_LiveChannel ="com.smart.yemao.action.livechannelsubscribeservice.autoplaylivechannel";	
	
	
	/**
	 * 常驻提示信息的Id
	 */
	public final static int Notification_Id = 100;							

	/**
	 * 构造函数
	 */
	public LiveChannelSubscribeService() {
		// The binder is built in the constructor, so onBind can return it at any time, and
		// getService gives bound clients this instance so they can call its public methods.
		this.mServiceBinder = new LiveChannelSubscribeServiceBinder();
	}
	
	/**
	 * 服务绑定器类
	 */
	public class LiveChannelSubscribeServiceBinder extends Binder {
		public LiveChannelSubscribeService getService() {
			return LiveChannelSubscribeService.this;
		}
	}
	
	/**
	 * 预约记录
	 */
	private static class SubscribeRecord {
		/**
		 *  预约记录Id
		 */
		public int id;							
		
		/**
		 * 触发预约提醒的时间(毫秒)
		 */
		public long triggerAtTime;		
		
		/**
		 * 频道Id
		 */
		public String liveChannelId;			
		
		/**
		 * 频道名称
		 */
		public String liveChannelName;			
		
		/**
		 * 节目预告文本
		 */
		public String epgText;					
		
		/**
		 * 节目预告时间(分钟)
		 */
		public int epgTime;		
	}
	
	/**
	 *  从本地存储加载预约记录列表
	 */
	private void loadFromStorage() {
    	// A missing key falls back to "[]", and unparseable stored text is also treated as an
    	// empty list, so onCreate still completes.
    	JSONArray jsonArray = null;
		try {
	        String line = mApplication.sharedPreferences.getString(TvApplication.Setting_Livechannel_SubscribeRecord_List, "[]");
	        jsonArray = new JSONArray(line);
		} catch (Exception e) {
			jsonArray = new JSONArray();
		}
    	
		try {
			long curTime = System.currentTimeMillis();
			// A malformed entry throws into the outer catch, which skips it, every later entry and
			// the whole re-arming loop below.
			for(int i = 0, len = jsonArray.length(); i < len; i++) {
        		JSONObject jsonObject = jsonArray.getJSONObject(i);
        		
        		// 忽略过期的预约记录
        		long triggerAtTime = jsonObject.getLong("TriggerAtTime");
        		// A fired record was never removed from storage, but its trigger time is now in
        		// the past, so it is skipped here.
        		if(triggerAtTime < curTime) {
        			continue;
        		}
        		
        		SubscribeRecord record = new SubscribeRecord();
        		record.id = jsonObject.getInt("Id");
        		record.triggerAtTime = triggerAtTime;
        		record.liveChannelId = jsonObject.getString("LiveChannelId");
        		record.liveChannelName = jsonObject.getString("LiveChannelName");
        		record.epgText = jsonObject.getString("EpgText");
        		record.epgTime = jsonObject.getInt("EpgTime");
        		this.mSubscribeRecordList.add(record);
    			this.mSubscribeRecordHash.put(record.id, record);
            }
			
            for(SubscribeRecord record : this.mSubscribeRecordList) {
            	// Alarms are armed on each service creation; setting an alarm with an equal
            	// PendingIntent replaces the earlier alarm instead of adding a second one.
            	mApplication.alarmManager.set(AlarmManager.RTC_WAKEUP, record.triggerAtTime, getAlarmPendingIntent(record.id));
            }
    	} catch(Exception ex) {
    		Logger.e(TAG, ex.toString());
    	}
	}
	
	/**
	 * 将预约记录列表保存到本地存储
	 */
	private void saveToStorage() {
		try {
			JSONArray jsonArray = new JSONArray();
			
			// These keys must match the ones read in loadFromStorage, or saved records throw on
			// the next load.
			for(SubscribeRecord record : this.mSubscribeRecordList) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("Id", record.id);
				jsonObject.put("TriggerAtTime", record.triggerAtTime);
				jsonObject.put("LiveChannelId", record.liveChannelId);
				jsonObject.put("LiveChannelName", record.liveChannelName);
				jsonObject.put("EpgText", record.epgText);
				jsonObject.put("EpgTime", record.epgTime);
				jsonArray.put(jsonObject);
        	}
			
    		SharedPreferences.Editor editor = mApplication.sharedPreferences.edit();
			editor.putString(TvApplication.Setting_Livechannel_SubscribeRecord_List, jsonArray.toString());
			// commit writes synchronously on the calling thread, so each add or remove waits until
			// the preferences are stored.
			editor.commit();
		} catch(Exception e) {
			Logger.e(TAG, e.toString());
		}
	}
	
	/**
	 * 构建不重复的预约记录Id
	 * @param liveChannel 频道对象
	 * @param liveEpgItem 节目预告对象
	 * @return 返回预约记录Id
	 */
	private int buildSubscribeRecordId(DataCenter.LiveChannel liveChannel, DataCenter.LiveEpgItem liveEpgItem) {
		// 对于同日同一频道的同一时间点的节目预告，Id一定要求唯一
		StringBuilder id = new StringBuilder();
		// Example: channel name "News", date D and time 1200 build the string "News_D_1200", whose
		// String.hashCode becomes the id; the key uses the channel name, not the channel id.
		id.append(liveChannel.name).append("_");
		id.append(liveEpgItem.group.date).append("_");
		id.append(liveEpgItem.timeInMinutes);
		return id.toString().hashCode();
	}
	
	/**
	 * 判断指定的频道和节目预告是否存在预约
	 * @param liveChannel 频道对象
	 * @param liveEpgItem 节目预告对象
	 * @return 是否存在
	 */
	public boolean isExistSubscribeRecord(DataCenter.LiveChannel liveChannel, DataCenter.LiveEpgItem liveEpgItem) {
		int id = buildSubscribeRecordId(liveChannel, liveEpgItem);
		return this.mSubscribeRecordHash.containsKey(id);
	}
	
	/**
	 * 获取警报管理器的挂起意图
	 * @param id 预约记录的Id
	 * @return 挂起意图
	 */
	private PendingIntent getAlarmPendingIntent(int id) {
		Intent intent = new Intent();
    	intent.setAction(LiveChannelSubscribeService.Action_Notification);
    	intent.setClass(this, LiveChannelSubscribeService.class);
    	intent.putExtra("SubscribeRecordId", id);
    	// The record id is also the request code, and extras are not compared when PendingIntents
    	// are matched, so each record gets its own alarm and removeSubscribeRecord can rebuild an
    	// equal intent to cancel it.
    	return PendingIntent.getService(this.mApplication, id, intent, 0);
	}
	
	/**
	 * 添加预约
	 * @param liveChannel 频道对象
	 * @param liveEpgItem 节目预告对象
	 * @param isSubmit 如果值为false，那么预约记录还未提交，可以进行更多的添加操作，当最后值为true时执行提交操作
	 */
	public void addSubscribeRecord(DataCenter.LiveChannel liveChannel, DataCenter.LiveEpgItem liveEpgItem, boolean isSubmit) {
		int id = buildSubscribeRecordId(liveChannel, liveEpgItem);
		// An id that already exists skips the whole block, so nothing is saved or armed, even when
		// isSubmit is true.
		if(this.mSubscribeRecordHash.containsKey(id) == false) {
			SubscribeRecord record = new SubscribeRecord();
			record.id = id;
			record.liveChannelId = liveChannel.id;
			record.liveChannelName = liveChannel.name;
			record.epgText = liveEpgItem.text;
			record.epgTime = liveEpgItem.timeInMinutes;
			
			// 提前5分钟(300,000毫秒)触发通知
			record.triggerAtTime = liveEpgItem.absoluteTimeInMillis - 60000 * 5;
			
			// With isSubmit false the alarm waits for the submitting call, which arms every record.
			this.mSubscribeRecordList.add(record);
			this.mSubscribeRecordHash.put(record.id, record);
			// Saving happens before any alarm is armed, so each call in a batch persists its
			// record right away.
			saveToStorage();
		
			if(isSubmit) {
				for(SubscribeRecord pending : this.mSubscribeRecordList) {
					// Records armed earlier are replaced by their equal PendingIntents rather than
					// duplicated.
					mApplication.alarmManager.set(AlarmManager.RTC_WAKEUP, pending.triggerAtTime, getAlarmPendingIntent(pending.id));
				}
				// The foreground notification keeps the service running while reminders are
				// pending.
				updateServiceNotification();
			}
		}
	}
	
	/**
	 * 删除预约
	 * @param liveChannel 频道对象
	 * @param liveEpgItem 节目预告对象
	 * @param isSubmit 如果值为false，那么预约记录还未提交，可以进行更多的移除操作，当最后值为true时执行提交操作
	 */
	public void removeSubscribeRecord(DataCenter.LiveChannel liveChannel, DataCenter.LiveEpgItem liveEpgItem, boolean isSubmit) {
		int id = buildSubscribeRecordId(liveChannel, liveEpgItem);
		if(this.mSubscribeRecordHash.containsKey(id) == true) {
			SubscribeRecord record = this.mSubscribeRecordHash.get(id);
			this.mSubscribeRecordList.remove(record);
			this.mSubscribeRecordHash.remove(id);
			
			// 从本地存储删除 
			saveToStorage();
			
			// 取消警报管理器
			if(isSubmit) {
				// The rebuilt PendingIntent matches the armed one by action, class and request
				// code, so cancel removes that alarm.
				mApplication.alarmManager.cancel(getAlarmPendingIntent(id));
				
				// 取消通知
				mApplication.notificationManager.cancel(id);
				
				updateServiceNotification();
			}
		}
	}
	
	/**
	 * 显示预约记录提醒
	 * @param id 预约记录的Id
	 */
	private void showSubscribeRecordNotification(int id) {
		// The lookup is null when the record was already removed or the id extra was missing, and
		// then nothing is shown.
		SubscribeRecord record = this.mSubscribeRecordHash.get(id);
		if(record != null) {
			// 删除预约记录
			this.mSubscribeRecordList.remove(record);
			this.mSubscribeRecordHash.remove(id);
			// The record is removed before this call, so the foreground count leaves it out; with
			// no records left the foreground notification is removed.
			updateServiceNotification();
			
		    // 显示状态栏通知
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mApplication);
			
			// 时间
			builder.setWhen(System.currentTimeMillis());
			
			// 标题
			builder.setContentTitle(record.liveChannelName);
			
			// 正文
			String format = mApplication.uiLocalManager.getMessageString("programWillStartSoon");
			String item = Utility.formatTimeMinutes(record.epgTime);
			// The message format gets the formatted start time as {0} and the programme text as
			// {1}.
			String content = MessageFormat.format(format, item, record.epgText);
			builder.setContentText(content);
			
			// 滚动文本
			builder.setTicker(content);
			
			// 图标
			builder.setSmallIcon(R.drawable.notification_icon);
			
			// 设置自动取消
			builder.setAutoCancel(true);
			
			// 设置音频和振动，需要加上android.permission.VIBRATE参数
			builder.setDefaults(Notification.DEFAULT_ALL);

			// 点击后显示APP 
			Intent activeIntent = new Intent(mApplication, DispatchActivity.class);
			activeIntent.setAction(Action_AutoPlay_LiveChannel);
			activeIntent.putExtra("LiveChannelId", record.liveChannelId);
			// The record id as request code keeps each reminder's content intent separate, so
			// tapping it opens DispatchActivity with that record's channel id and not one from
			// another reminder.
			PendingIntent activePendingIntent = PendingIntent.getActivity(mApplication, id, activeIntent, 0);
			builder.setContentIntent(activePendingIntent);
			
			// 显示通知
			mApplication.notificationManager.notify(record.id, builder.getNotification());
			
			// 发送广播消息
			Intent broadcastIntent = new Intent(Action_AutoPlay_LiveChannel);
			broadcastIntent.putExtra("LiveChannelId", record.liveChannelId);
			broadcastIntent.putExtra("EpgTime", record.epgTime);
			broadcastIntent.putExtra("EpgText", record.epgText);
			// The broadcast goes out as soon as the alarm fires, whether or not the user taps the
			// notification.
			mApplication.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * 创建预约服务的常驻通知
	 * @return 通知对象
	 */
	private Notification createServiceNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			
		// 标题
		builder.setContentTitle(mApplication.uiLocalManager.getLabelString("productName"));
		
		// 正文
		int count = mSubscribeRecordList.size();
		if(count == 0) {
			builder.setContentText(mApplication.uiLocalManager.getMessageString("noReservation"));
		} else {
			String format = mApplication.uiLocalManager.getMessageString("haveSomeReservation");
			// MessageFormat puts the record count into {0} as a number.
			String content = MessageFormat.format(format, count);
			builder.setContentText(content);
		}
			
		// 图标
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setWhen(0);
			
		// 点击后显示APP 
		Intent activeIntent = new Intent(this, DispatchActivity.class);
		PendingIntent activePendingIntent = PendingIntent.getActivity(this, 0, activeIntent, 0);
		builder.setContentIntent(activePendingIntent);
		
		return builder.getNotification();
	}
	
	/**
	 * 更新常驻的通知。如果预约记录列表为空，则去掉常驻的通知；否则更新常驻的通知
	 */
	private void updateServiceNotification() {
		if(this.mSubscribeRecordList.size() > 0) {
			// Reusing Notification_Id replaces the notification already shown, so repeated calls
			// only refresh the count.
			startForeground(Notification_Id, createServiceNotification());
		} else {
			// The true argument also removes the notification.
			stopForeground(true);
		}
	}
	
	@SuppressLint("UseSparseArrays") 
	@Override
	public void onCreate() {
		// 初始化
		super.onCreate();
		// The collections must exist before loadFromStorage, which fills them and reads
		// preferences through mApplication.
		mApplication = (TvApplication)getApplication();
		mSubscribeRecordList = new ArrayList<SubscribeRecord>();
		mSubscribeRecordHash = new HashMap<Integer, SubscribeRecord>();
		
		// 从本地存储加载预约记录列表
		loadFromStorage();
	}

	@Override
	public IBinder onBind(Intent intent) { 
		return mServiceBinder;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent; that case only
		// refreshes the foreground notification.
		if(intent != null) {
			String action = intent.getAction();
			if(action != null && action.equals(Action_Notification)) {
				// If the extra is missing, the default 0 is passed on and
				// showSubscribeRecordNotification shows nothing unless a record has that id.
				int id = intent.getIntExtra("SubscribeRecordId", 0);
				showSubscribeRecordNotification(id);
			}
		}
		
		updateServiceNotification();
		// START_STICKY has the system recreate the service after it is killed, which runs onCreate
		// again to reload and re-arm saved records.
		return START_STICKY;
	}
	
	/**
	 * 如果预约服务尚未运行，则启动它
	 * @param context 上下文对象
	 */
	public static void startService(Context context) {
		// The check uses the class name; a start intent with no action only refreshes the
		// foreground notification in onStartCommand.
		if(Utility.isServiceRunning(context, LiveChannelSubscribeService.class.getName()) == false) {
			Intent subscribeServiceIntent = new Intent();
	    	subscribeServiceIntent.setClass(context, LiveChannelSubscribeService.class);
	    	context.startService(subscribeServiceIntent);
		}
	}

}
