/*
 * Holds the app's live TV state and fetches it from the server. logon posts device details, then
 * either opens an upgrade dialog that downloads and installs a new APK, or stores user
 * credentials, server addresses, the server clock and the channel list grouped by genre. loadEpg
 * must follow a successful logon, since it reads epgServer, serverTime and liveChannelHash; it
 * parses the guide into LiveEpg objects attached to each LiveChannel. startLoadEpgTask reloads the
 * guide on a handler timer and notifies listeners, and getCurrentEpgItem uses the stored server
 * clock to pick the programme airing now.
 */
package com.smart.yemao;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.smart.yemao.control.MessageBox;
import com.smart.yemao.view.BaseActivity;
import com.smart.yemao.view.MainActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataCenter {
	public static final String TAG = "DataCenter";
	
	private TvApplication mApplication;
	/**
	 * Channels sorted by genre group id; replaced as a whole, together with liveChannelHash, only
	 * when a logon parses successfully.
	 */
	public ArrayList<LiveChannel> liveChannelList;
	/**
	 * Channel lookup keyed by id, which logon fills from each channel's streamId; loadEpg skips
	 * guide entries whose key is missing here.
	 */
	public HashMap<String, LiveChannel> liveChannelHash;
	public String logoServer;
	public String liveServer;
	public String stunServer;
	public String epgServer;
	public String officalEmail;
	public String apiServer = "http://api.tvservice.example:8658";
	public String userName;
	public String userPassword;
	/**
	 * Server clock at logon, parsed as yyyy-MM-dd HH:mm:ss; with systemTimePoint it lets
	 * getCurrentEpgItem estimate the current server time without another request.
	 */
	private Date serverTimeDate;
	/**
	 * Raw server time text; loadEpg compares its first ten characters with guide date keys to drop
	 * past days.
	 */
	private String serverTime;
	
	/**
	 * Genre groups in order of first appearance, rebuilt on each logon that returns no upgrade.
	 */
	public List<LiveChannelGroup> epgGroupList;
    /**
     * Guide refresh interval in milliseconds: 300000 ms is five minutes.
     */
    public final static int LoadEpgDelay = 300000;

    /**
     * Appended to epgServer to form the guide URL: a slash, the year, a slash, the month, a slash,
     * then the full yyyyMMdd stamp of the current local day.
     */
    public SimpleDateFormat epgDateFormat = new SimpleDateFormat("/yyyy/MM/yyyyMMdd", Locale.getDefault());
    
    public int retryLoadEpgCount = 0;
    
    /**
     * Created with no Looper argument, so it binds to the thread that constructs DataCenter, and
     * the refresh runnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    
    /**
     * System.currentTimeMillis() taken when serverTimeDate was parsed; the difference to the
     * current value is the local time elapsed since logon.
     */
    private long systemTimePoint = 0;
    
	/**
	 * Plain holder of a name, text and image resource id.
	 */
	public static class Sns {
		public String name;
		public String text;
		public int imageId;
		
		public Sns(String _name, String _text, int _imageId) {
			name = _name;
			text = _text;
			imageId = _imageId;
		}
	}
	
	public DataCenter(TvApplication application) {
		this.mApplication = application;
		liveChannelList = new ArrayList<LiveChannel>();
		liveChannelHash = new HashMap<String, LiveChannel>();
	}
	
	/**
	 * Notified after every guide reload attempt, whether it succeeded or not.
	 */
	private ArrayList<OnEpgRequestChangedListener> OnEpgRequestChangedListeners = new ArrayList<OnEpgRequestChangedListener>();
	
	public static interface OnEpgRequestChangedListener {
		void OnEpgRequestChanged();
	}
	
	public void addOnEpgRequestChangedListener(OnEpgRequestChangedListener listener) {
		this.OnEpgRequestChangedListeners.add(listener);
	}
	
	/**
	 * Each run loads the guide, notifies all listeners from the callback, then schedules itself
	 * again after LoadEpgDelay, so once started it repeats until stopLoadEpgTask removes it.
	 */
	private Runnable mLoadEpgRunnable = new Runnable() {

        public void run() {

            loadEpg(new LoadCallback(){

                public void run(boolean successed, JSONObject respJson) {
                    for(OnEpgRequestChangedListener listener : OnEpgRequestChangedListeners) {
                        listener.OnEpgRequestChanged();
                    }
                    startLoadEpgTask(LoadEpgDelay);
                }

            });
        }
    };
    
    public void startLoadEpgTask(int firstLoadDelayInMillis) {
        // Removing any pending run first keeps at most one refresh queued, so repeated calls
        // restart the countdown instead of stacking reloads.
        mHandler.removeCallbacks(mLoadEpgRunnable);
        mHandler.postDelayed(mLoadEpgRunnable, firstLoadDelayInMillis);
    }
    
    public void stopLoadEpgTask() {
        mHandler.removeCallbacks(mLoadEpgRunnable);
    }

	/**
	 * Receives whether parsing succeeded and the raw response JSON, which is null if the request
	 * itself threw.
	 */
	public static interface  LoadCallback {
		void run(boolean successed, JSONObject result);
	}
	
	/**
	 * Fetches today's guide on an AsyncTask and attaches a LiveEpg to each known channel. All
	 * work, including assigning results, happens in doInBackground; the callback is posted to
	 * MainActivity's UI thread when an instance exists, otherwise it runs on the worker thread.
	 * Success needs state 1 and an object under data; any exception is reported to analytics and
	 * counts as failure.
	 */
	public void loadEpg(final LoadCallback callback) {
		new AsyncTask<Void, Void, Void>() {
			
			ArrayList<LiveEpg> list = null;
			JSONObject resp = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Calendar tmpCalendar = Calendar.getInstance();
					
					String url = epgServer + epgDateFormat.format(tmpCalendar.getTime());
					
					resp = Utility.getEpgRequest(url);
					// Any state other than 1 leaves list null, so the load is reported as failed.
					if(resp.getInt("state") == 1) {
					    // Date part of the logon server time, used below as the cut-off for past
					    // days.
					    String serverDate = serverTime.substring(0, 10);
					    
                        // A JSON array under data carries no channel entries; list stays null and
                        // the load counts as failed.
                        if(!(resp.get("data") instanceof JSONArray)) {
                            
                            JSONObject data = resp.getJSONObject("data");
                            
                            list = new ArrayList<LiveEpg>();
                            Iterator<String> channelIdIterator = data.keys();
                            while(channelIdIterator.hasNext()) {
                                LiveEpg epg = new LiveEpg();
                                epg.liveChannelId = channelIdIterator.next();
                                // Guide entries for channels that logon did not return are
                                // skipped.
                                if(liveChannelHash.get(epg.liveChannelId) == null) {
                                    Logger.d("Data", "no key:" + epg.liveChannelId);
        							continue;
        						}
                                
                                JSONObject groupsJson = data.getJSONObject(epg.liveChannelId);

                                // names() is null for a channel object with no dates; such a
                                // channel is not added to list at all.
                                JSONArray tempNames = groupsJson.names();
								if(tempNames != null){ 
									List<String> names = new ArrayList<String>();
									for(int i = 0; i < tempNames.length(); i++){
										names.add(tempNames.getString(i));
									}
									
									// Date keys are sorted as text, so groups and their items come
									// out in chronological order when the keys are zero-padded
									// dates.
									Collections.sort(names, new Comparator<String> () {
										public int compare(String arg0, String arg1) {
											return arg0.compareTo(arg1);
										}
									});
									for(int i = 0; i < names.size(); i++) {
										LiveEpgGroup group = new LiveEpgGroup();
										// The id is the index this group will take in epg.groups
										// if it is kept.
										group.id = epg.groups.size();
										group.date = names.get(i);
										// The parsed date key is the base to which each item's
										// start minute is added.
										Date groupDate = mApplication.dateFormat.parse(group.date);
										// Programmes for one day are separated by '|' characters.
										String[] strs = groupsJson.getString(group.date).split("\\|");										
										LiveEpgItem tmpItem = null;
										for(String str : strs) {
											LiveEpgItem item = new LiveEpgItem();
											item.group = group;
											// Each entry is three hex digits of start minute,
											// three hex digits of duration, then the title with
											// '@' for line breaks; for example 05A03CNews gives
											// start 90, duration 60 and text News.
											item.timeInMinutes = Integer.parseInt(str.substring(0, 3), 16);
											item.durationInMinutes = Integer.parseInt(str.substring(3, 6), 16);
					                        item.text = str.substring(6).replace("@", "\n");
					                        // The shared calendar is reset to the day for every
					                        // item before adding the start minute, so a start of
					                        // 90 gives the day plus 1 h 30 min.
					                        tmpCalendar.setTime(groupDate);
					                        tmpCalendar.add(Calendar.MINUTE, item.timeInMinutes);
					                        item.absoluteTimeInMillis = tmpCalendar.getTimeInMillis();
					                        
					                        group.items.add(item);
					                        // Past days are still parsed and linked, but only days
					                        // on or after serverDate reach epg.items, epg.groups
					                        // and epg.groupDict.
					                        if(group.date.compareTo(serverDate) >= 0)
					                            epg.items.add(item);
					                        
					                        // Links items within one day only; tmpItem starts null
					                        // for each group, so the last item of a day has no
					                        // nextItem.
					                        if(tmpItem != null) 
					                            tmpItem.nextItem = item;
					                        tmpItem = item;
										}
										if(group.date.compareTo(serverDate) >= 0) {
                                            epg.groups.add(group);
                                            epg.groupDict.put(group.date, group);
										}
									}
									
									list.add(epg);
								}
                            }
	    						
	                        
                        }
					}
				} 
				catch(Exception _e) {
					// Any parse or network failure discards partial results, so no channel gets a
					// half-built guide.
					list = null;
					MobclickAgent.reportError(mApplication, _e);
					Logger.e(TAG, _e.toString());
				}

				boolean successed = false;
				if(list != null)
					successed = true;
				
				// Guides are assigned from the worker thread; channels with no entry in the
				// response keep their previous epg.
				if(successed) {
					for(LiveEpg epg : list) {
						LiveChannel liveChannel = liveChannelHash.get(epg.liveChannelId);
						if(liveChannel != null) {
							liveChannel.epg = epg;
						}
					}
				}
				
				// resp is a field of the task, so the posted runnable reads the final response.
				if(MainActivity.getInstance() != null) {
					final boolean _successed = successed;
					MainActivity.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							callback.run(_successed, resp);
						}
					});
				}
				else {
					callback.run(successed, resp);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
			}	
		}.execute();
	}
	
	/**
	 * Returns the programme airing now on the channel, or null when there is no guide, no group
	 * for today or a gap in the schedule, and stores a match in group.nowItem. Example: items at
	 * 600 for 60 min and 660 for 30 min; at 10:30 nowMinutes is 630, the scan stops at 660 with
	 * row 1, and the item at 600 runs until 660, so it is returned. At 11:40 (700) no item starts
	 * later, row is 2, and 660+30=690 is not past 700, so null.
	 */
	public LiveEpgItem getCurrentEpgItem(LiveChannel liveChannel) {
	    try {
            LiveEpg epg = liveChannel.epg;
            if(epg == null)
                return null;
            
            // Server time now is the logon server time plus local time elapsed since logon; 10:00
            // at logon plus 30 minutes elapsed gives 10:30.
            Date tmpDate = new Date(serverTimeDate.getTime() + System.currentTimeMillis() - systemTimePoint);
            
            Calendar now = Calendar.getInstance();
            now.setTime(tmpDate);
            int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            
            String nowDate = mApplication.dateFormat.format(now.getTime());
            
            // Groups are keyed by the guide's date text, so the lookup key must come from the same
            // dateFormat that parsed them.
            LiveEpgGroup group = epg.groupDict.get(nowDate);
            if(group == null)
                return null;
            
            if(group.items.size() == 0)
                return null;
            
            LiveEpgItem firstItem = group.items.get(0);
            // Before the day's first programme nothing is airing.
            if(firstItem.timeInMinutes > nowMinutes)
                return null;
            
            if(firstItem.timeInMinutes == nowMinutes) {
                group.nowItem = firstItem;
                return firstItem;
            }

            boolean found = false;
            int row = 0;
            LiveEpgItem nowItem=null;
            // row ends as the index of the first item starting after now, or as the item count
            // when none does.
            for(LiveEpgItem epgItem : group.items) {
                if(epgItem.timeInMinutes > nowMinutes) {
                    found = true;
                    break;
                }
                row++;
            }
            if(found) {
                if(row > 0){
                     LiveEpgItem previousItem = group.items.get(row - 1);
                     if(previousItem.timeInMinutes+previousItem.durationInMinutes > nowMinutes){
                         nowItem = previousItem;
                         group.nowItem = nowItem;
                         return nowItem;
                     }
                    
                    return null;
                }
                nowItem = group.items.get(row);
                group.nowItem = nowItem;
                return nowItem;
            }
            else if(row != 0){
                LiveEpgItem previousItem = group.items.get(row - 1);
                if(previousItem.timeInMinutes+previousItem.durationInMinutes > nowMinutes){
                    nowItem = previousItem;
                    group.nowItem = nowItem;
                    return nowItem;
                }
            }
	    }
        catch(Exception _e) {
            Logger.e(TAG, _e.toString());
        }

        return null;
	}
	
	
	/**
	 * Shows a non-cancelable progress dialog and, once it is created, downloads the APK from the
	 * comma-separated mirrors in upgrade.url, trying each in turn until one finishes. Afterwards
	 * the calling activity is finished, then the file is opened with the package installer on
	 * success, or a failure toast is shown.
	 */
	private void doUpgrade(final BaseActivity context, final JSONObject upgrade) {
		try {
            final MessageBox messageBox = new MessageBox(context);
            final String[] urls = upgrade.getString("url").split(",");
            messageBox.setOnCreateListener(new MessageBox.OnCreateListener() {
                public void onCreate() {
                    messageBox.headerTextView.setText(mApplication.uiLocalManager.getMessageString("updateTips"));
                    
                    messageBox.scrollView.setVisibility(View.GONE);
                    messageBox.bottomView.setVisibility(View.GONE);
                    
                    messageBox.progressView.setVisibility(View.VISIBLE);
                    messageBox.progressInfoView.setVisibility(View.VISIBLE);
                    messageBox.progressInfoView.setText("0%");
                    
                    new AsyncTask<Void, Long, Void>(){
                        
                        File mApkFile;
                        boolean mSuccessed;

                        @Override
                        protected void onPreExecute() {
                            // Fixed file name in external storage; each mirror attempt overwrites
                            // it.
                            mApkFile = new File(Environment.getExternalStorageDirectory(), "yemao.apk");
                            mSuccessed = false;
                        }
                        
                        protected Void doInBackground(Void... params) {
                            File apkFile = new File(Environment.getExternalStorageDirectory(), "yemao.apk");
                            HttpClient httpClient = new DefaultHttpClient();
                            for(String url : urls) {
                                FileOutputStream fos = null;
                                try {
                                    HttpGet httpGet = new HttpGet(url);
                                    HttpResponse httpResponse = httpClient.execute(httpGet);
                                    if(httpResponse.getStatusLine().getStatusCode() == 200) {
                                        HttpEntity httpEntity = httpResponse.getEntity();
                                        long fileLength = httpEntity.getContentLength();
                                        // A zero-length body is treated as a bad mirror and the
                                        // next URL is tried.
                                        if(fileLength == 0) 
                                            continue;
                                        
                                        // Resets the progress display to zero before reading.
                                        publishProgress(new Long[]{0L, fileLength});
                                        
                                        InputStream is = httpEntity.getContent();
                                        if(is != null) {
                                            fos = new FileOutputStream(mApkFile);
                                            byte[] buf = new byte[1024 * 100];
                                            long bytesRead = 0;
                                            while(true) {
                                                int len = is.read(buf);
                                                if(len == -1)
                                                    break;
                                                fos.write(buf, 0, len);
                                                bytesRead += len;
                                                
                                                publishProgress(new Long[]{bytesRead, fileLength});
                                            }
                                            is.close();
                                            // A length of -1 is unknown: the whole body has been read.
                                            if(bytesRead == fileLength || fileLength < 0) {
                                                fos.flush();
                                                fos.close();
                                                fos = null;
                                                
                                                mSuccessed = true;
                                                // The first complete download stops the mirror loop.
                                                break;
                                            }
                                            // A short read closes the file and falls through to
                                            // the next mirror with mSuccessed still false.
                                            fos.close();
                                        }
                                    }
                                    else if(httpResponse.getEntity() != null) {
                                        // The body of a non-200 reply is consumed before the next
                                        // mirror is tried on the same client.
                                        httpResponse.getEntity().consumeContent();
                                    }
                                }
                                catch(Exception _e) {
                                    MobclickAgent.reportError(context, _e);
                                    Logger.e(TAG, _e.toString());
                                    if(fos != null){
                                        try {
											fos.close();
										} catch (Exception e) {
											// ignore close failure
										}
                                    }
                                }
                                
                            }
                            
                            return null;
                        }
                        
                        @Override
                        protected void onProgressUpdate(Long... values) {
                            long bytesRead = values[0];
                            long fileLength = values[1];
                            // Percent of bytes read, so 512000 of 1024000 gives 50.0; with an
                            // unknown length it stays 0.
                            double rate = fileLength > 0 ? (float)bytesRead * 100f / fileLength : 0;
                            messageBox.progressInfoView.setText(String.format("%.1f%%", rate));
                            messageBox.progressView.setProgress((int)rate);
                        }
                        
                        @Override
                        protected void onPostExecute(Void result) {
                            // The calling activity is finished whatever the outcome.
                            context.finish();
                            
                            if(mSuccessed) {
                                mApplication.showToast(mApplication.uiLocalManager.getMessageString("downComplete"), Toast.LENGTH_SHORT);
                                
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
                                context.startActivity(i);
                            }
                            else {
                                mApplication.showToast(mApplication.uiLocalManager.getMessageString("downFailed"), Toast.LENGTH_SHORT);
                            }
                        }
                    }.execute();
                }
            });
            messageBox.setCancelable(false);
            messageBox.show();
		}
		catch(Exception _e) {
            Logger.e(TAG, _e.toString());
		}
	}
	
	/**
	 * Shows a non-cancelable dialog with the server's updateInfo text and a start button that
	 * dismisses it and calls doUpgrade; exceptions while filling the views are only logged.
	 */
	private void showUpgradeInfo(final BaseActivity context, final JSONObject upgrade) {
		try {
            final MessageBox messageBox = new MessageBox(context);
            messageBox.setOnCreateListener(new MessageBox.OnCreateListener() {
                public void onCreate() {
					try {
						messageBox.headerTextView.setText(mApplication.uiLocalManager.getMessageString("appUpdate"));

						messageBox.contentTextView.setText(upgrade.getString("updateInfo"));

						messageBox.btn1View.setText(mApplication.uiLocalManager.getLabelString("startUpdate"));
						messageBox.btn1View.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								messageBox.dismiss();
								doUpgrade(context, upgrade);
							}
						});
					}
					catch(Exception _e) {
						Logger.e(TAG, _e.toString());
					}
                }
            });
            messageBox.setCancelable(false);
            messageBox.show();
		}
		catch(Exception _e) {
            Logger.e(TAG, _e.toString());
		}
	}
	
	/**
	 * Registers the device with the API server on an AsyncTask. A reply with an upgrade object
	 * shows the upgrade dialog on the UI thread and skips the callback; otherwise the callback
	 * runs on the worker thread, true only if channels were parsed, in which case liveChannelList
	 * and liveChannelHash are replaced.
	 */
	public void logon(final BaseActivity context, final LoadCallback callback) {
		new AsyncTask<Void, Void, Void>() {
			
			ArrayList<LiveChannel> list = null;
			HashMap<String, LiveChannel> dict = null;
			JSONObject upgrade = null;
			JSONObject resp = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					JSONObject req = new JSONObject();
					
					req.put("deviceId", mApplication.deviceId);
					req.put("deviceType", "tv"); 
					req.put("deviceModel", Build.MODEL); 
					req.put("deviceOsVersion", Build.VERSION.RELEASE); 
					req.put("ver", mApplication.packageInfo.versionCode);
					req.put("timezone", mApplication.getTimezone());
					req.put("sign", mApplication.sign);
					
					String url = apiServer + "/v1_0/logon";
					if(BuildConfig.DEBUG) Logger.d(TAG, "logon request:" + url);
					resp = Utility.sendHttpRequest(url, req, 1);
					if(BuildConfig.DEBUG) Logger.d(TAG, "logon response");
					// optBoolean gives false for a missing state, so the callback then reports
					// failure with the raw response.
					if(resp.optBoolean("state")) {
						JSONObject data = resp.getJSONObject("data");

						upgrade = data.optJSONObject("upgrade");
						if(upgrade == null) {

                            userName = data.getString("userName");
                            userPassword = data.getString("userPassword");

                            serverTime = data.getString("serverTime");
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            serverTimeDate = format.parse(serverTime);

                            // Recorded right after parsing so elapsed local time is measured from
                            // the same moment as serverTimeDate.
                            systemTimePoint = System.currentTimeMillis();

                            JSONObject config = data.getJSONObject("config");
                            liveServer = config.getString("liveServer");
                            stunServer = config.getString("stunServer");
                            logoServer = config.getString("logoServer");
                            epgServer = config.getString("epgServer");

                            officalEmail = config.getString("officalEmail");

                            JSONArray channels = data.getJSONArray("channels");
                            int len = channels.length();
                            list = new ArrayList<LiveChannel>();
                            dict = new HashMap<String, LiveChannel>();

                            HashMap<String, LiveChannelGroup> groupDict = new HashMap<String, LiveChannelGroup>();
                            epgGroupList = new ArrayList<LiveChannelGroup>();
                            for(int i = 0; i < len; i++) {
                                LiveChannel item = new LiveChannel();
                                JSONObject itemJson = channels.getJSONObject(i);
                                // Both id and streamId are read from streamId.
                                item.id = itemJson.getString("streamId");
                                item.name = itemJson.getString("name");
                                item.logo = itemJson.getString("logo");
                                item.streamId = itemJson.getString("streamId");

                                String genre = itemJson.getString("genre");
                                LiveChannelGroup group = null;
                                // Genres get ids 0, 1, 2 in order of first appearance; genres A,
                                // B, A give A id 0 and B id 1.
                                if(groupDict.containsKey(genre)) {
                                    group = groupDict.get(genre);
                                }
                                else {
                                    group = new LiveChannelGroup();
                                    group.id = groupDict.size();
                                    group.genre = genre;
                                    groupDict.put(genre, group);
                                }
                                // contains uses LiveChannelGroup.equals, which matches by id, so
                                // each genre is listed once.
                                if(!epgGroupList.contains(group))
                                    epgGroupList.add(group);
                                group.items.add(item);
                                item.group = group;

                                list.add(item);
                                dict.put(item.id, item);

                                // Logos are queued for caching as soon as parsed, with logoServer
                                // as prefix.
                                if(item.logo != null && !item.logo.equals(""))
                                    mApplication.imageCacheManager.load(logoServer + item.logo);
                            }

                            // Orders channels by group id; Collections.sort is stable, so channels
                            // keep server order within a genre.
                            Collections.sort(list, new Comparator<LiveChannel>() {
                                public int compare(LiveChannel lhs, LiveChannel rhs) {
                                    return lhs.group.id == rhs.group.id ? 0 : lhs.group.id > rhs.group.id ? 1 : -1;
                                }
                            });
						}

					}
				} 
				catch(Exception _e) {
					// Any failure drops partial results, leaving the previous channel data in
					// place.
					list = null;
					dict = null;
					MobclickAgent.reportError(context, _e);
					Logger.e(TAG, _e.toString());
				}

				if(upgrade != null) {
					context.runOnUiThread(new Runnable() { public void run() { showUpgradeInfo(context, upgrade); } });
				}
				else {
					boolean result = list != null && dict != null;
					if(BuildConfig.DEBUG) Logger.d(TAG, "logon result:" + result);
					if(result) {
						liveChannelList = list;
						liveChannelHash = dict;
					}
					callback.run(result, resp);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
			}	
		}.execute();
	}
	
	/**
	 * One day of a channel's guide, keyed by its date text; nowItem holds the last match found by
	 * getCurrentEpgItem.
	 */
	public static class LiveEpgGroup {
		public int id;
		public String date;
		public ArrayList<LiveEpgItem> items = new ArrayList<LiveEpgItem>();
		public LiveEpgItem nowItem;
		
		public String toString() {
			return "LiveEpgGroup [id=" + id + ", date=" + date + ", nowItem=" + nowItem + "]";
		}
	}
	
	/**
	 * timeInMinutes counts minutes from the parsed day and durationInMinutes is the length;
	 * absoluteTimeInMillis is that day plus the start minutes, and nextItem links to the next item
	 * of the same day.
	 */
	public static class LiveEpgItem {
		public int timeInMinutes; 
		public int durationInMinutes;
		public long absoluteTimeInMillis;
		public String text;
		public LiveEpgItem nextItem;
		public LiveEpgGroup group;
		public String toString() {
			return "LiveEpgItem [timeInMinutes=" + timeInMinutes
					+ ", durationInMinutes=" + durationInMinutes
					+ ", absoluteTimeInMillis=" + absoluteTimeInMillis
					+ ", text=" + text + "]";
		}
		
	}
	
	/**
	 * Guide for one channel: groups in date order from serverDate on, the same groups by date key,
	 * and all their items flattened.
	 */
	public static class LiveEpg {
		public String liveChannelId;
		
		public ArrayList<LiveEpgGroup> groups = new ArrayList<LiveEpgGroup>();
		public HashMap<String, LiveEpgGroup> groupDict = new HashMap<String, LiveEpgGroup>();

        public ArrayList<LiveEpgItem> items = new ArrayList<LiveEpgItem>();
	}
	
	/**
	 * Channels sharing one genre; id is the genre's order of first appearance in logon.
	 */
	public static class LiveChannelGroup {
		public int id;
		public String genre;
		public ArrayList<LiveChannel> items = new ArrayList<LiveChannel>();
		@Override
		public boolean equals(Object o) {
			// Equal when it is the same object or another group with the same id.
			boolean b = super.equals(o);
			if(!b && o instanceof LiveChannelGroup) {
				b = ((LiveChannelGroup)o).id == this.id;
			}
			return b;
		}
	}
	
	/**
	 * One channel from logon; equality depends only on id.
	 */
	public static class LiveChannel {
		public String id;
		public String name;
		public String logo;
		public LiveChannelGroup group;
		public LiveEpg epg;
		public String streamId;

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			LiveChannel that = (LiveChannel) o;

			if (!id.equals(that.id)) return false;

			return true;
		}

		@Override
		public String toString() {
			return "LiveChannel [id=" + id + ", name=" + name + ", logo=" + logo + ", group=" + group + ", epg=" + epg
				+ ", streamId=" + streamId + "]";
		}
	}	
}
