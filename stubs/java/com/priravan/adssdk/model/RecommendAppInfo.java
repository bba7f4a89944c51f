// Stand-in for the ad SDK's missing com.priravan.adssdk.model.RecommendAppInfo: an app in a recommend pop-up, as JSON.
package com.priravan.adssdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendAppInfo {
	private JSONObject json;

	public static RecommendAppInfo fromJson(JSONObject json) {
		RecommendAppInfo info = new RecommendAppInfo();
		info.json = json;
		return info;
	}

	public static RecommendAppInfo fromJson(String json) throws JSONException {
		return fromJson(new JSONObject(json));
	}

	public String toJson() {
		return json.toString();
	}

	/** The pop-up ad this app belongs to. */
	public long getAdId() { return json.optLong("adId", -1); }
	public long getAppid() { return json.optLong("appid", -1); }
	public String getAppname() { return json.optString("appname", null); }
	public String getAppPackageName() { return json.optString("appPackageName", null); }
	public String getAppdownUrl() { return json.optString("appdownUrl", null); }
	public long getAppsize() { return json.optLong("appsize"); }
	public int getAppVersion() { return json.optInt("appVersion"); }
	public String getAppIconUrl() { return json.optString("appIconUrl", null); }
	public int getAppEvaluate() { return json.optInt("appEvaluate"); }
}
