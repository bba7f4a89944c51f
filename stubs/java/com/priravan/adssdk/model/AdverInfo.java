// Stand-in for the ad SDK's missing com.priravan.adssdk.model.AdverInfo: one ad record, read from and written to JSON.
package com.priravan.adssdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdverInfo {
	private JSONObject json;

	/** The record as the server sends it and the ad tables store it (keys named after the getters). */
	public static AdverInfo fromJson(JSONObject json) {
		AdverInfo info = new AdverInfo();
		info.json = json;
		return info;
	}

	public static AdverInfo fromJson(String json) throws JSONException {
		return fromJson(new JSONObject(json));
	}

	public String toJson() {
		return json.toString();
	}

	public long getAdId() { return json.optLong("adId", -1); }
	public int getAdType() { return json.optInt("adType"); }
	public int getAdOpenType() { return json.optInt("adOpenType"); }
	public int getAdOpenUrlType() { return json.optInt("adOpenUrlType"); }
	public String getAdOpenUrl() { return json.optString("adOpenUrl", null); }
	public String getAd_picture_1() { return json.optString("ad_picture_1", null); }
	public String getAd_picture_2() { return json.optString("ad_picture_2", null); }
	public String getAd_picture_3() { return json.optString("ad_picture_3", null); }
	public String getAd_picture_4() { return json.optString("ad_picture_4", null); }
	public int getBannerType() { return json.optInt("bannerType"); }
	public long getDownappID() { return json.optLong("downappID", -1); }
	public String getDownappName() { return json.optString("downappName", null); }
	public String getDownpckageNmne() { return json.optString("downpckageNmne", null); }
	public int getDownappVersionCode() { return json.optInt("downappVersionCode"); }
	public String getDownUrl() { return json.optString("downUrl", null); }
	public long getDownSize() { return json.optLong("downSize"); }
	public int getDowntype() { return json.optInt("downtype"); }
	/** Seconds. */
	public long getStarttime() { return json.optLong("starttime"); }
	/** Seconds. */
	public long getEndtime() { return json.optLong("endtime"); }
	public int getShowTpye() { return json.optInt("showTpye"); }
	/** -1 = no delay. */
	public int getShowDelayedtimes() { return json.optInt("showDelayedtimes", -1); }
}
