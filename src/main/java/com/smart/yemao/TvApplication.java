/*
 * Sets up process-wide state when the app starts. It stores system services and package data in
 * public fields and builds the shared helpers: localisation, data centre, P2P and image cache. It
 * then starts and binds the live-channel subscription service and derives a device id and an MD5
 * sign from it. The order in onCreate matters: UiLocalManager reads sharedPreferences and
 * assetManager, and buildSign reads deviceId. Other helpers cover toasts, system UI flags,
 * scrollbar styling, a shared LibVLC instance, a timezone string and a Wi-Fi check.
 */
package com.smart.yemao;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.smart.yemao.view.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class TvApplication extends Application{

	public final static String TAG = "TvApplication";
	/**
	 * Values for mainActivityStatus: 0 means the activity is dead, 1 alive in the background, 2
	 * alive in the foreground.
	 */
	public final static int cActivityDead = 0;
	public final static int cActivityLiveAndBackground = 1;
	public final static int cActivityLiveAndForeground = 2;
	
	/**
	 * Keys into the "tvapp" SharedPreferences file opened in onCreate.
	 */
	public static final String Setting_Language = "lang";
	public final static String Setting_Last_Playing_LiveChannelId = "last_playing_livechannelid";
	public final static String Setting_Livechannel_SubscribeRecord_List = "livechannel_subscriberecord_list";
	public final static String Setting_Show_Intro = "show_intro";
	public final static String Setting_Wifi_Notify = "wifi_notify";
	
	public Resources resources;
	public AssetManager assetManager;
	public AlarmManager alarmManager;
	public NotificationManager notificationManager;
	public AudioManager audioManager;
	public WifiManager wifiManager;
	public TelephonyManager telephonyManager;
	public PackageManager packageManager;
	public PackageInfo packageInfo;
	
	public SharedPreferences sharedPreferences;
	public UiLocalManager uiLocalManager;
	public DataCenter dataCenter;
	public P2PService p2pService;
	public ImageCacheManager imageCacheManager;
	
	public Typeface icomoonTypeface; 
	
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	/**
	 * The "Z" pattern gives an offset such as "+0800", which getTimezone takes apart by character
	 * position.
	 */
	public SimpleDateFormat timezoneFormat = new SimpleDateFormat("Z", Locale.getDefault());
	
	public int maxVolume;
	
	public LiveChannelSubscribeService liveChannelSubscribeService;
	
	public MainActivity mainActivity;
	public int mainActivityStatus = cActivityDead;
	public DataCenter.LiveChannel mPlayingLiveChannel;
	
	public String autoPlayLiveChannelId;
	
	public String deviceId;
	public String sign;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
		
		initImageLoader();
		
		// One failure skips every later step; for example, if getPackageInfo throws, the helpers,
		// the service binding, deviceId and sign all stay null and the error is only logged.
		try {
			this.alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
			this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
			this.audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
			this.wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
			this.telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			this.assetManager = this.getAssets();
			this.resources = this.getResources();
			this.packageManager = this.getPackageManager();
			this.packageInfo = this.packageManager.getPackageInfo(this.getPackageName(), 0);
			this.sharedPreferences = this.getSharedPreferences("tvapp", MODE_PRIVATE);
			this.maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			this.icomoonTypeface = Typeface.createFromAsset(this.assetManager, "icomoon/fonts/icomoon.ttf");
			
			// Must come after sharedPreferences and assetManager are assigned, because the
			// UiLocalManager constructor reads both.
			this.uiLocalManager = new UiLocalManager(this);
			this.dataCenter = new DataCenter(this);
			this.p2pService = new P2PService(this);
			this.imageCacheManager = new ImageCacheManager(this);
			
			LiveChannelSubscribeService.startService(this);
			
			// The binder arrives asynchronously, so liveChannelSubscribeService stays null until
			// onServiceConnected runs.
			this.bindService(new Intent(this, LiveChannelSubscribeService.class), new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					LiveChannelSubscribeService.LiveChannelSubscribeServiceBinder serviceBinder = 
							(LiveChannelSubscribeService.LiveChannelSubscribeServiceBinder)service;
					
					liveChannelSubscribeService = serviceBinder.getService();
				}
			} , Context.BIND_AUTO_CREATE);
			
			
			// deviceId must be built before sign, because buildSign hashes it.
			this.deviceId = buildDeviceId();
			this.sign = buildSign();
			
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
		
	}

	/**
	 * Builds "SERIAL-PHONEID-MAC-ANDROIDID" in upper case and writes "X" for any part that is
	 * empty or null. For example, serial "abc", no phone id, MAC "02:00:00:00:00:00" and Android
	 * id "9f" give "ABC-X-020000000000-9F". If a getter throws, the exception comes before the
	 * dash is appended, so that part and its dash are both dropped.
	 */
	private String buildDeviceId(){
		
		StringBuilder deviceIdBuilder = new StringBuilder();
		deviceIdBuilder.append(Build.SERIAL);
		
		try{
			String phoneDeviceId = telephonyManager.getDeviceId();
			deviceIdBuilder.append("-");
	        if (phoneDeviceId == null || phoneDeviceId.equals("")) {
	        	deviceIdBuilder.append("X");
	        }else{
	        	deviceIdBuilder.append(phoneDeviceId);
	        }
		}catch(Exception e){
			Logger.e(TAG, e.toString());
		}
		
		try{
			WifiInfo wifiInfo =  wifiManager.getConnectionInfo();
	        String macAddress = wifiInfo.getMacAddress();
	        deviceIdBuilder.append("-");
			// Colons are stripped, so the MAC becomes twelve hex characters.
			if (macAddress == null || macAddress.equals("")){
				deviceIdBuilder.append("X");
			}else{
				deviceIdBuilder.append(macAddress.replaceAll(":", ""));
			}
		}catch(Exception e){
			Logger.e(TAG, e.toString());
		}
		
		try{
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			deviceIdBuilder.append("-");
			if (androidId == null || androidId.equals("")) {
				deviceIdBuilder.append("X");
	        }else{
	        	deviceIdBuilder.append(androidId);
	        }
		}catch(Exception e){
			Logger.e(TAG, e.toString());
		}

		return deviceIdBuilder.toString().toUpperCase(Locale.getDefault());
	}
	
	/**
	 * Returns the lowercase hex MD5 of deviceId followed by a fixed suffix, or "" if hashing
	 * fails. A null deviceId is concatenated as the text "null".
	 */
	private String buildSign(){
		String sign = "";
		try{
			String plainText = this.deviceId + "SIGN_SALT_PLACEHOLDER";
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
	        mdInst.update(plainText.getBytes());
	        byte[] md = mdInst.digest();
	        StringBuilder stringBuilder = new StringBuilder(2*md.length);
	        for(int i=0; i < md.length; i++){
	            int tmp = md[i] & 0xFF;
	            // Pads single-digit bytes to two characters: 0x0a becomes "0a", not "a", so the
	            // result is always 32 characters.
	            if(tmp < 0x10){
	                stringBuilder.append("0");
	            }
	            stringBuilder.append(Integer.toHexString(tmp));
	        }
	        sign = stringBuilder.toString();
		}catch(Exception e){
			Logger.e(TAG, e.toString());
		}
		return sign;
	}
	
	/**
	 * Converts the offset to signed decimal hours. "+0530" gives sign "+", then 5 + 30/60 = 5.5,
	 * so the result is "+5.5"; "+0800" gives "+8.0".
	 */
	public String getTimezone(){
		
		String text = this.timezoneFormat.format(new Date());
		String sign = text.substring(0, 1);
		double part1 = Double.valueOf(text.substring(1, 3)).doubleValue();
		double part2 = Double.valueOf(text.substring(3, 5)).doubleValue() / 60.0;
		
		return sign + (part1 + part2);
	}
	
	/**
	 * Sets the vertical scroll bar thumb drawable via reflection.
	 * 
	 * @param listView
	 */
	public void initListViewScrollBarStyle(ListView listView) {
		try {
			// Reaches View's private scroll cache, then its scrollBar drawable. A missing field, a
			// null cache or a missing method throws, which is only logged, and the list keeps its
			// default thumb.
			Field f = View.class.getDeclaredField("mScrollCache");
			f.setAccessible(true);
			Object scrollCache = f.get(listView);
			f = scrollCache.getClass().getDeclaredField("scrollBar");
			f.setAccessible(true);
			Object scrollBarDrawable = f.get(scrollCache);
			Method method = scrollBarDrawable.getClass().getDeclaredMethod(
					"setVerticalThumbDrawable", Drawable.class);
			method.setAccessible(true);
			method.invoke(scrollBarDrawable,
					resources.getDrawable(R.drawable.scrollbar_vertical_thumb));
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
	}
	
	public LibVLC getLibVlcInstance() throws LibVlcException {
		// A process-wide instance is reused as it is. Only a newly created one gets hardware
		// acceleration 0, verbose mode off and init with this context.
		LibVLC instance = LibVLC.getExistingInstance();

		if( instance == null ){
			instance = LibVLC.getInstance();
			instance.setHardwareAcceleration(0);
			instance.setVerboseMode(false);
			instance.init(this);
		}
		return instance;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setSystemUiVisibility(View view, boolean visible){
		
		int v = 0;
		
		// On API 16 and later, both states keep the layout stable and extend it behind the
		// navigation bar; the hidden state also hides the bar. On older versions, visible passes
		// 0, which clears all flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (visible) {
				v = v | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				v = v | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			} else {
				v = v | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				v = v | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
				v = v | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
        } else {
        	if (visible) {
			} else {
				v = v | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
        }
		view.setSystemUiVisibility(v);
	}
	
	@SuppressLint("InflateParams")
	public void showToast(String message, int duration){
		// Inflates the custom toast layout with no parent and puts the message into its toast_text
		// view.
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		Toast toast = new Toast(this);
		
		View view = inflater.inflate(R.layout.toast, null);
		TextView textView = (TextView)view.findViewById(R.id.toast_text);
		textView.setText(message);
		
		toast.setView(view);
		toast.setDuration(duration);
		toast.show();
	}
	
	/**
	 * Returns false when Wi-Fi is enabled but has no IP address yet. Null connection info counts
	 * as IP 0.
	 */
	public boolean isWifiEnabled(){
		WifiInfo wifiInfo =  wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        
        if (!wifiManager.isWifiEnabled() || ipAddress == 0){
            return false;
        }
        return true;
    }
	
	/**
	 * Runs before the try block in onCreate, so the image loader is configured even if later setup
	 * throws. Cached images go under the external storage root in "Cleangod", with no size limit;
	 * without external storage mounted, under the app's cache directory.
	 */
	private void initImageLoader() {
		// The cache folder is the getSDPath() result joined with the "Cleangod" subdirectory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).diskCache(
				new UnlimitedDiskCache((new File(this.getSDPath() + "/", "Cleangod")))).build();
		ImageLoader.getInstance().init(config);
	}

	public String getSDPath() {
		// The internal cache directory is the default, replaced by the external root only when the
		// state is exactly MEDIA_MOUNTED.
		File sdPath = getCacheDir();
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdPath = Environment.getExternalStorageDirectory(); // 获取跟目录
		}
		return sdPath.toString();
	}
}
