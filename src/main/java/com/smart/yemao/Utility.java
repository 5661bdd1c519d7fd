/*
 * Provides static helpers around a framed payload format. encryptData copies the input, optionally
 * deflates it, optionally runs it through a shared AES/CTR cipher, and prefixes a mode byte.
 * decryptData reads that byte and undoes the steps in reverse order. The Base64 and JSON wrappers
 * build on these, and sendHttpRequest uses them to send a framed JSON body and parse a framed
 * reply. The two Cipher objects are static state set up once in the static initializer and shared
 * by all callers under the class lock. Other helpers cover stream conversion, a running-service
 * check, downsampled bitmap loading and minute formatting.
 */
package com.smart.yemao;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Utility {
	public static final String TAG = "Utility";
	
	/**
	 * Bit flags stored as the first byte of every framed payload; DataMode_All is
	 * Encrypt|Compress, so a mode of 3 runs both steps.
	 */
	public static final int DataMode_None 	 = 0;
	public static final int DataMode_Encrypt = 1;
	public static final int DataMode_Compress= 2;
	public static final int DataMode_All 	 = 3;
	
	private static final int BUFFER_SIZE = 4096;
	
	private static final byte[] AES_KEY = {0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00,
 								   0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00 };
	private static final byte[] AES_IV    = {-15,-1,-13,-12, -11,-8,-9,-8, -7,-6,-5,-1, -3,-2,-6,-2 };
	
	/**
	 * Built once in the static block; if that setup throws, the exception is only printed, both
	 * fields stay null and encrypt/decrypt fail with NullPointerException.
	 */
	private static Cipher aesEncryptCipher;
	private static Cipher aesDecryptCipher;
	
	static {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(AES_KEY, "AES");
			IvParameterSpec ivSpec= new IvParameterSpec(AES_IV);
			
			aesEncryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
			aesEncryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			
			aesDecryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
			aesDecryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * synchronized because the single shared Cipher keeps internal state; doFinal returns it to
	 * its initialized state, so each call starts CTR from the same IV and output length equals
	 * len.
	 */
	public synchronized static byte[] encrypt(byte[] datas,int off,int len) throws Exception{
		return aesEncryptCipher.doFinal(datas, off, len);
	}
	
	public synchronized static byte[] decrypt(byte[] datas,int off,int len) throws Exception{
		return aesDecryptCipher.doFinal(datas,off,len);
	}
	
	/**
	 * Little-endian: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}; convert2Int reverses this and
	 * reads only the first four bytes of its argument.
	 */
	public static byte[] convert2Bytes(int val) {
		byte datas[] = new byte[4];
		for(int i = 0;i < 4;i++) {
			datas[i] = (byte) ((val >> (i*8)) & 0x00FF);
		}
		return datas;
	}
	
	public static int convert2Int(byte[] datas) {
		int val = 0;
		for(int i = 0;i < 4;i++) {
			val += ((datas[i] & 0x00FF) << (i*8));
		}
		return val;
	}
	
	/**
	 * Skips the 4-byte length prefix written by compress and inflates the rest; len must be at
	 * least 4.
	 */
	public static byte[] unCompress(byte[] data,int off,int len) throws Exception{  
        ByteArrayOutputStream bos = new ByteArrayOutputStream();  
        InflaterOutputStream zos  = new InflaterOutputStream(bos);  
        zos.write(data, off + 4, len - 4);
        zos.close();  
        
        return bos.toByteArray();
	}  
	
	/**
	 * The prefix is taken from data.length rather than len; encryptData passes an exact copy, so
	 * there the two are equal.
	 */
	public static byte[] compress(byte[] data,int off,int len) throws Exception{ 
		int dataLength = data.length;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();  
        DeflaterOutputStream zos  = new DeflaterOutputStream(bos);  
        zos.write(data, off, len);
        zos.close();
        
        byte[] bs = bos.toByteArray();
		byte[] ret= new byte[bs.length+4];
		byte[] buffer = convert2Bytes(dataLength);
		System.arraycopy(buffer, 0, ret, 0, buffer.length);
		System.arraycopy(bs, 0, ret, 4, bs.length);
		
		return ret;
	}
	
	public static String encryptDataToBase64(JSONObject json,int dataMode) throws Exception{
		return Base64.encodeToString(encryptJsonData(json, dataMode), Base64.DEFAULT);
	}
	
	public static byte[] encryptData(String data,int dataMode) throws Exception{
		byte[] tmp = data.getBytes();
		return encryptData(tmp, 0, tmp.length, dataMode);
	}
	
	public static byte[] encryptJsonData(JSONObject json,int dataMode) throws Exception {
		// toString(0) gives compact JSON; removing any remaining newlines keeps the text on a
		// single line.
		return encryptData(json.toString(0).replace("\n", ""), dataMode);
	}
	
	public static String decryptDataFromBase64(String strBase64) throws Exception{
		byte[] tmp = Base64.decode(strBase64, Base64.DEFAULT);
		return decryptData(tmp, 0, tmp.length);
	}
	
	public static JSONObject decryptDataFromBase64ToJson(String strBase64) throws Exception{
		String str = decryptDataFromBase64(strBase64);
		return new JSONObject(str);
	}
	
	/**
	 * Output is one mode byte followed by the processed bytes, e.g. mode 3 deflates first and then
	 * encrypts. A mode above 3 returns null instead of throwing.
	 */
	public static byte[] encryptData(byte[] datas,int off,int len,int dataModel) throws Exception{
		byte[] ret = null;
		if(dataModel <= DataMode_All) {
			byte[] tmp = new byte[len];
			System.arraycopy(datas, off, tmp, 0, len);
			if((dataModel & DataMode_Compress) == DataMode_Compress) {
				tmp = compress(tmp, 0, tmp.length);
			}
			if((dataModel & DataMode_Encrypt) == DataMode_Encrypt) {
				tmp = encrypt(tmp, 0, tmp.length);
			}
			ret = new byte[tmp.length+1];
			ret[0] = (byte) dataModel;
			System.arraycopy(tmp, 0, ret, 1, tmp.length);
		}
		
		return ret;
	}
	
	public static String decryptData(byte[] data) throws Exception{
		return decryptData(data, 0, data.length);
	}
	
	public static JSONObject decryptDataToJson(byte[] data) throws Exception{
		String str = decryptData(data, 0, data.length);
		return new JSONObject(str);
	}
	
	public static String decryptData(byte[] data,int off,int len) throws Exception{
		// The byte is sign-extended, so only values 4 to 127 hit the "{}" early return.
		int dataMode = data[off];
		if(dataMode > DataMode_All)
			return "{}";
		
		byte[] tmp = new byte[len - 1];
		System.arraycopy(data, off + 1, tmp, 0, len - 1);
		
		// Decryption must run before inflating, because encryptData compressed first and encrypted
		// the compressed bytes.
		if((dataMode & DataMode_Encrypt) == DataMode_Encrypt) {
			tmp = decrypt(tmp, 0, tmp.length);
		}
		
		if((dataMode & DataMode_Compress) == DataMode_Compress) {
			tmp = unCompress(tmp, 0, tmp.length);
		}
		
		// Both this constructor and getBytes in encryptData use the platform default charset, so
		// the two ends must agree on it.
		return new String(tmp);
	}
	
	public static JSONObject getEpgRequest(String url) throws Exception{
		OutputStream outputStream = null;
		BufferedReader reader = null;
		
		try {
			URL urlMy = new URL(url);
			URLConnection conn = urlMy.openConnection();
	        // No timeout is set here, so the default connection timeout applies.
	        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        StringBuilder strBuilder = new StringBuilder();
	        
	        String str = null;
	        // readLine drops line terminators, so a Base64 body wrapped over several lines is
	        // joined into one string before decoding.
	        while((str=reader.readLine()) != null)
	        	strBuilder.append(str);
	        
	        if(strBuilder.length() > 0) {
	        	// This reply is plain Base64 JSON without the mode byte, unlike the reply parsed
	        	// by sendHttpRequest.
	        	byte[] tmp = Base64.decode(strBuilder.toString(), Base64.DEFAULT);
	        	return new JSONObject(new String(tmp));
	        }else {
	        	return null;
	        }
			
		} finally {
			try {
				if(outputStream != null) outputStream.close();
				if(reader != null) reader.close();
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
		}
	}
	
	public static JSONObject sendHttpRequest(String url,JSONObject json,int dataMode) throws Exception{
		OutputStream outputStream = null;
		BufferedReader reader = null;
		try {
			URL urlMy = new URL(url);
			URLConnection conn = urlMy.openConnection();
			conn.setConnectTimeout(60*1000);
			// Without a JSON body nothing is written and only the reply is read; with one,
			// setDoOutput must come before getOutputStream, and for an HTTP URL it turns the
			// request into a POST.
			if(json != null){
				String strBase64 = encryptDataToBase64(json, dataMode);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				
				outputStream = conn.getOutputStream();
				outputStream.write(strBase64.getBytes());
				outputStream.flush();
			}
			
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        StringBuilder strBuilder = new StringBuilder();
	        
	        String str = null;
	        while((str=reader.readLine()) != null)
	        	strBuilder.append(str);
	        
	        // parse string
	        if(strBuilder.length() > 0) {
	        	// The reply must use the same framed format: Base64 text whose first decoded byte
	        	// is the mode.
	        	return decryptDataFromBase64ToJson(strBuilder.toString());
	        }else {
	        	return null;
	        }
		} finally {
			try {
				if(outputStream != null) outputStream.close();
				if(reader != null) reader.close();
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
		}
	}
	
	/**
	 * Reads until end of stream in 4096-byte chunks; the caller still owns the stream and must
	 * close it.
	 */
	public static byte[] inputStream2Bytes(InputStream in) throws IOException{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[BUFFER_SIZE];
		int count = -1;
		while((count = in.read(data, 0, BUFFER_SIZE)) != -1)
			outStream.write(data, 0, count);
		
		return outStream.toByteArray();
	}
	
	public static InputStream bytes2InputStream(byte[] in) throws Exception{
		return new ByteArrayInputStream(in);
	}
	
	public static boolean isServiceRunning(Context context,String serviceName) {
    	ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	// Integer.MAX_VALUE keeps the returned list from being truncated before the class-name
    	// comparison.
    	List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
    	for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfos) {
			if(runningServiceInfo.service.getClassName().equals(serviceName))
				return true;
		}
    	
    	return false;
    }
	
	/**
	 * The first decode reads only the bounds. The sample size is then chosen for at most 640*1280
	 * pixels; for example, 4000x3000 gives ceil(sqrt(12000000/819200)) = 4.
	 */
	public static Bitmap decodeBitmap(Resources resources,int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, opts);
		opts.inSampleSize = Utility.computeSampleSize(opts, -1, 640*1280);
		opts.inJustDecodeBounds = false;
		opts.inDither = false;
		opts.inTempStorage = new byte[16 * 1024];
		
		try {
			Bitmap bmp = BitmapFactory.decodeResource(resources, resId, opts);
			// Rescales the decoded bitmap to about 1280*720 pixels and can enlarge it: a 1000x750
			// result gives scale sqrt(921600/750000) ≈ 1.108, producing about 1108x831.
			double scale = getScaling(opts.outWidth*opts.outHeight, 1280*720);
			Bitmap bmpTmp = Bitmap.createScaledBitmap(bmp, (int) (opts.outWidth*scale), (int) (opts.outHeight*scale), true);
			// createScaledBitmap may return the same instance when the size is unchanged;
			// recycling it then would destroy the returned bitmap.
			if(bmpTmp != bmp)
				bmp.recycle();
			
			return bmpTmp;
		} catch (Exception e) {
			// A failed decode or a null bitmap reaching createScaledBitmap ends up here and yields
			// null.
			Logger.e(TAG, e.toString());
		}
		
		return null;
	}
	
	private static double getScaling(int src, int des) {
        return Math.sqrt((double) des / src);
    }
	
	/** 
     * Rounds the initial sample size up to a power of two when it is at most 8,
     * otherwise up to a multiple of 8.
     */  
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels){  
        // For example, an initial size of 3 rounds to 4, 5 rounds to 8, and 10 rounds to 16.
        int initialSize = computeInitialSampleSize(options, minSideLength,maxNumOfPixels);  
        int roundedSize;  
        if (initialSize <= 8) {  
            roundedSize = 1;  
            while (roundedSize < initialSize) {  
                roundedSize <<= 1;  
            }  
        } else {  
            roundedSize = (initialSize + 7) / 8 * 8;  
        }  
  
        return roundedSize;  
    }  
  
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels){  
        double w = options.outWidth;  
        double h = options.outHeight;  
  
        // -1 disables either bound; with no side limit the upper bound defaults to 128.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));  
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));  
  
        if (upperBound < lowerBound) {  
            // return the larger one when there is no overlapping zone.  
            return lowerBound;  
        }  
  
        if((maxNumOfPixels == -1) &&(minSideLength == -1)){  
            return 1;  
        } else if (minSideLength == -1) {  
            return lowerBound;  
        } else {  
            return upperBound;  
        }  
    }
    
    public static String formatTimeMinutes(int timeMinutes) {
		// Hours are not wrapped: 135 gives "02:15" and 1500 gives "25:00".
		return String.format(Locale.getDefault(), "%02d:%02d", timeMinutes/60, timeMinutes%60);
	} 
}
