/*
 * Chooses a UI language, either the saved setting or one mapped from the system locale. It loads
 * the "label" and "message" tables from the asset lang/lang.<code>.json. Lookups return "" or an
 * empty array for missing keys. The application's sharedPreferences and assetManager must be set
 * before construction.
 */
package com.smart.yemao;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UiLocalManager {

	public final static String TAG = "UiLocalManager";
	
	private TvApplication mApplication;
	private String mLanguage;
	private JSONObject mUiLocalLabel;
	private JSONObject mUiLocalMessage;
	
	public UiLocalManager(TvApplication application){
		
		mApplication = application;
		
		//读取App语言设置
		String language = mApplication.sharedPreferences.getString(TvApplication.Setting_Language, "");
		
		//如果没有记录设置则以操作系统语言确认
		if (language.isEmpty()){
			Locale locale = Locale.getDefault();
			String osLanguage = locale.getLanguage();
			String osCountry = locale.getCountry();
			
			// Examples: en_US gives "en", zh_CN gives "zh-cn", zh_TW or zh_HK give "zh-tw", and
			// fr_FR falls back to "en".
			if (osLanguage.equals("en")){
				language = "en";
				
			}else if(osLanguage.equals("zh")){
				
				if (osCountry.equals("CN")){
					language = "zh-cn";
					
				}else{
					language = "zh-tw";
				}	
				
			}else {
				language = "en";
			}
		}
		
		// mLanguage is still null here, so the chosen language file is loaded once per
		// construction.
		if (mLanguage == null || !mLanguage.equals(language)){
			mLanguage = language;
			loadFromFile("lang/lang." + language + ".json");
		}
	}
	
	public void setLanguage(String language){
		// Writes the setting only when the code changes; commit writes synchronously.
		if(!mLanguage.equals(language)){
			mLanguage = language;	
			//更新设置
			SharedPreferences.Editor editor = mApplication.sharedPreferences.edit();
			editor.putString(TvApplication.Setting_Language, language);
			editor.commit();
		}
	}
	
	public String getLanguage(){
		return mLanguage;
	}
	
	public String getLabelString(String name){   
		return mUiLocalLabel.optString(name, "");
	}
	
	public String getMessageString(String name){ 
		return mUiLocalMessage.optString(name, "");
	}
	
	public String[] getMessageStrings(String name){   
		
		// A missing key or non-array value gives an empty array, and non-string items are
		// converted to strings.
		JSONArray array = mUiLocalMessage.optJSONArray(name);
		String[] strings;
		
		if(array != null){
			strings = new String[array.length()];
			for(int i = 0 ; i < array.length(); i++){
				strings[i] = array.optString(i,  "");
			}
			
		}else{
			strings = new String[0];
		}
		
		return strings;
	}
	
	private void loadFromFile(String newFileName) {
		
		InputStream inputStream = null;
		
		try {
			inputStream = mApplication.assetManager.open(newFileName);
            int length = inputStream.available();
            
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            
            JSONObject object = new JSONObject(new String(buffer));
            
            // If "message" is missing, the label table is already replaced but the message table
            // keeps its previous value, and the error is only logged.
            mUiLocalLabel = object.getJSONObject("label");
            mUiLocalMessage = object.getJSONObject("message");

        }catch(Exception e) {
        	Logger.e(TAG, e.toString());
        } finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Logger.e(TAG, e.toString());
				}
			}
		}
    }
}
