/*
 * Keeps bitmaps by URL in an in-memory map, reading a copy from the disk cache folder first and
 * otherwise downloading the image and writing its bytes to that folder. The constructor picks the
 * folder once: external storage when it is mounted, else the application cache folder. load fills
 * the map synchronously, so network reads block the caller, and get only reads what load stored.
 */
package com.smart.yemao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 图像缓存管理器
 */
public class ImageCacheManager {
	
	/**
	 * 日志标签
	 */
	public final static String TAG = "ImageCacheManager";						
	
	/**
	 * 应用程序对象
	 */
	private TvApplication mApplication;
	
	/**
	 * 缓存文件夹
	 */
	private File mCacheDir;						
	
	/**
	 * 保存已加载图像的哈希表
	 */
	private HashMap<String, Bitmap> mImageDict;	
	
	/**
	 * 构造函数
	 * @param application 应用程序对象
	 */
	public ImageCacheManager(TvApplication application) {
		// 应用程序对象
		mApplication = application;
		
		// 缓存文件夹
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mCacheDir = new File(Environment.getExternalStorageDirectory(), "image_cache");
		} else {
			mCacheDir = mApplication.getCacheDir();
		}
		if(!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		
		// 已加载图像的哈希表
		mImageDict = new HashMap<String, Bitmap>();
	}
	
	/**
	 * 加载图像：先从缓存文件夹读取，失败则从网络下载并写入缓存
	 * @param imageUrl 图像的URL
	 */
	public void load(String imageUrl) {
		// Null or empty URLs leave the map untouched, so get keeps returning null for them.
		if(imageUrl == null || imageUrl.equals("")) {
			return;
		}
		
		Bitmap bitmap = null;
		
		// 尝试从缓存文件夹加载图像
		File cachedImageFile = new File(mCacheDir, String.valueOf(imageUrl.hashCode()));
		// The file name is the URL's String.hashCode in decimal, so a hash of -12345 gives a file
		// named "-12345".
		if(cachedImageFile.exists()) {
			try {
				// decodeFile returns null for a file it cannot decode, which sends control on to
				// the download branch.
				bitmap = BitmapFactory.decodeFile(cachedImageFile.getPath());
			} catch(Exception e) {
				Logger.e(TAG, e.toString());
			}
		}
		
		// 尝试从网络下载图像
		if(bitmap == null) {
			try {
				URL url = new URL(imageUrl);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(3000);
			    conn.setReadTimeout(3000);
				
			    // The body is read fully into bytes once, so the same data can be decoded and also
			    // written to the cache file.
			    byte[] imageData = Utility.inputStream2Bytes(conn.getInputStream());
			    InputStream inputStream = Utility.bytes2InputStream(imageData);
			    
			    try {
			    	bitmap = BitmapFactory.decodeStream(inputStream);
			    } finally {
			    	inputStream.close();
			    }
			    
			    // The raw bytes are written even when decoding returned null.
			    OutputStream outputStream = new FileOutputStream(cachedImageFile);
			    try {
			    	outputStream.write(imageData, 0, imageData.length);
			    	outputStream.flush();
			    } finally {
			    	outputStream.close();
			    }
			} catch(Exception e) {
				Logger.e(TAG, e.toString());
			}
		}
		
		// 把图像保存到已加载图像的哈希表
		mImageDict.put(imageUrl, bitmap);
	}
	
	/**
	 * 获取已加载的图像
	 * @param imageUrl 图像的URL
	 * @return 如果未加载则返回null
	 */
	public Bitmap get(String imageUrl) {
		// Returns null when load was never called for this URL and also when load could not
		// produce a bitmap.
		return mImageDict.get(imageUrl);
	}
}
