/*
 * Builds a JSON request, posts it through HttpEngine and parses the JSON reply for a subclass.
 * request puts KEY from getkey, ED, DATA, a timestamp in seconds and VR into one object. ED is the
 * RSA-encrypted device description from getEdString. request then passes the object to
 * executePost, which stores the reply's CODE in mCode and, on CODE_OK, gives the DATA string to
 * onResponse. mCode and mData are instance state that request, executePost and the getters share,
 * so the getters report the last completed exchange.
 */
package com.priravan.adssdk.net.protocol;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.priravan.adssdk.net.HttpEngine;
import com.priravan.adssdk.utils.RSACryption;
import com.priravan.adssdk.utils.SizeUtil;
import com.priravan.common.util.LogUtils;
import com.priravan.common.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonProtocol<T> {

	protected static final String TAG = JsonProtocol.class.getSimpleName();
    private final String version="1";
	public static final String CODE = "CODE";
	public static final String DATA = "DATA";
	public static final String TIME_STAMP = "TIME_STAMP";
	public static final String KEY = "KEY";
	public static final String VR = "VR";
	public static final String ED = "ED";
	public static final String APP_TYPE = "APP_TYPE";
	public static final String PACKAGENAME = "APP_PACKAGE";
	public final String RESOLUTION = "RESOLUTION";
	public final String DEVICEID = "DEVICEID";
	public final String MODEL_NO = "MODEL_NO";
	public final String SUPPLIERS = "SUPPLIERS";
	public final String ABI = "ABI";
	public final String IMSI = "IMSI";
	public final String IMEI = "IMEI";
	public final String MAC = "MAC";
	public final String DI = "DI";

	
	/**
	 * The reply's CODE is compared against this; only an equal value leads to onResponse.
	 */
	public static final int CODE_OK = 200;

	/**
	 * Set when the reply text is not valid JSON.
	 */
	public static final int CODE_NONE = -1;

	private String mCodeDesc = "";
	/**
	 * Stays -1 until a response is parsed. A failed or empty response leaves the previous value in
	 * place; a malformed one sets it back to -1.
	 */
	public int mCode=-1;
	public Context mContext;
	protected JSONObject mResponse;
	private T mData;
	private String mTime;
	
	
	public String getCodeDesc() {
		return mCodeDesc;
	}
	
	public int getCode() {
		return mCode;
	}
	
	public String getTime() {
		return mTime;
	}
	
	public T getData() {
		return mData;
	}
	
	public abstract T onResponse(String data);

	public JsonProtocol(Context context) {
		mContext = context;
	}
	public int request() {

		// Any exception while building or posting is logged, and the current mCode is returned
		// unchanged: the previous exchange's code, or -1.
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put(KEY, getkey());
			jsonRequest.put(ED, edString());
			// getData() is the value parsed from the previous successful reply, so this is null on
			// the first call; org.json's put with a null value removes the key.
			jsonRequest.put(DATA, getData());
			// Whole seconds: for example, 12345678 ms becomes 12345.
			jsonRequest.put(TIME_STAMP, System.currentTimeMillis()/1000);
			jsonRequest.put(VR, getVersion());
			mCode = executePost(jsonRequest);
		} catch (Exception e) {
			LogUtils.e(e);
		}
			return mCode;
	}

	protected abstract String getkey();
	
	public String edString(){
		return RSACryption.rsaEncrypt(getEdString());
	}

	/**
	 * onResponse runs only for CODE_OK, and its return value is kept for getData. If CODE is
	 * missing, optInt yields 0.
	 */
	protected int executePost(JSONObject jsonRequest) {
		JSONObject jsonobject=null;
		// A null or empty reply skips parsing, so mCode keeps its earlier value.
		String data = HttpEngine.getInstance(mContext).executePost(jsonRequest.toString());
		if(!TextUtils.isEmpty(data)){
			try {
				jsonobject=new JSONObject(data);
				mCode=jsonobject.optInt(CODE);
				if(CODE_OK==mCode){
					mData=onResponse(jsonobject.optString(DATA));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mCode=CODE_NONE;
			}
		}
		return mCode;
	}

	protected String getVersion() {
		return version;
	}

	
	/**
	 * Each identifier that comes back empty is stored as "" so every key is present; the IMEI
	 * value fills both IMEI and DEVICEID. Returns null if a put throws.
	 */
	protected String getEdString() {
		JSONObject jsonobject=new JSONObject();
		try {
			jsonobject.put(RESOLUTION, SystemUtils.getResolution(mContext));
			jsonobject.put(IMEI, TextUtils.isEmpty(SystemUtils.getIMEI(mContext))?"":SystemUtils.getIMEI(mContext));
			jsonobject.put(DEVICEID, TextUtils.isEmpty(SystemUtils.getIMEI(mContext))?"":SystemUtils.getIMEI(mContext));
			jsonobject.put(MODEL_NO,TextUtils.isEmpty(Build.MODEL)?"":Build.MODEL);
			jsonobject.put(SUPPLIERS, TextUtils.isEmpty(SizeUtil.getAppkey(mContext))?"":SizeUtil.getAppkey(mContext));
			jsonobject.put(ABI, SystemUtils.getABI());
			jsonobject.put(PACKAGENAME, TextUtils.isEmpty(mContext.getPackageName())?"":mContext.getPackageName());
			// APP_TYPE is fixed at 1.
			jsonobject.put(APP_TYPE, 1);
			jsonobject.put(IMSI, TextUtils.isEmpty(SystemUtils.getIMSI(mContext))?"":SystemUtils.getIMSI(mContext));
			jsonobject.put(MAC, TextUtils.isEmpty(SystemUtils.getMacAddress(mContext))?"":SystemUtils.getMacAddress(mContext));
			jsonobject.put(DI, getDeviceInfo());
			return jsonobject.toString();		
		} catch (JSONException e) {
			LogUtils.e(""+e );
			e.printStackTrace();
		}
		return null;
	}

	

	/**
	 * The receiver must read this array by position, in this order: platform property, core count,
	 * CPU frequency, RAM, density as text, and tablet flag.
	 */
	public JSONArray getDeviceInfo() {
		String cpuModel = SystemUtils.getSystemProperty("ro.board.platform");

		int cpuNum = SystemUtils.getNumCores();
		String freq = SystemUtils.getCpuFreq();
		String cpuFreq = freq == null ? "" : freq;
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		boolean xLarge = ((mContext.getResources().getConfiguration().screenLayout & 
		        Configuration.SCREENLAYOUT_SIZE_MASK) == 
		                     Configuration.SCREENLAYOUT_SIZE_XLARGE); 
		boolean large = ((mContext.getResources().getConfiguration().screenLayout & 
			        Configuration.SCREENLAYOUT_SIZE_MASK) == 
			                     Configuration.SCREENLAYOUT_SIZE_LARGE); 
		// Only the large and xlarge screen-size classes count as a tablet; small and normal give
		// false.
		boolean isPad = (xLarge || large);  
		JSONArray deviceInfo = new JSONArray();
		cpuModel = cpuModel == null ? "" : cpuModel;
		deviceInfo.put(cpuModel);
		deviceInfo.put(cpuNum);
		deviceInfo.put(cpuFreq);
		deviceInfo.put(SystemUtils.getRAM());
		// Density is sent as text, so 2.0f becomes "2.0".
		deviceInfo.put(String.valueOf(dm.density));
		deviceInfo.put(isPad);
		return deviceInfo;
	}
}
