// Stand-in for the ad SDK's missing com.priravan.adssdk.net.protocol.AdvertiseProtocol: fetches the ad configuration.
package com.priravan.adssdk.net.protocol;

import android.content.Context;

import com.priravan.adssdk.db.CurTableAdInfo;
import com.priravan.adssdk.db.TableRecommend;
import com.priravan.adssdk.model.AdverInfo;
import com.priravan.adssdk.model.RecommendAppInfo;
import com.priravan.common.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * KEY "ADVERTISE". The answer's DATA is {"ADS":[ad...], "RECOMMEND":[app...]}; the ads go to
 * CurTableAdInfo (shown from the next launch), the apps to TableRecommend.
 */
public class AdvertiseProtocol extends JsonProtocol<List<AdverInfo>> {
	public AdvertiseProtocol(Context context) {
		super(context);
	}

	@Override
	protected String getkey() {
		return "ADVERTISE";
	}

	@Override
	public List<AdverInfo> onResponse(String data) {
		List<AdverInfo> ads = new ArrayList<AdverInfo>();
		try {
			JSONObject json = new JSONObject(data);
			JSONArray arr = json.optJSONArray("ADS");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				ads.add(AdverInfo.fromJson(arr.getJSONObject(i)));
			}
			List<RecommendAppInfo> recs = new ArrayList<RecommendAppInfo>();
			arr = json.optJSONArray("RECOMMEND");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				recs.add(RecommendAppInfo.fromJson(arr.getJSONObject(i)));
			}
			CurTableAdInfo.getInstance(mContext).insertAll(ads);
			TableRecommend.getInstance(mContext).insertAll(recs);
		} catch (Exception e) {
			LogUtils.e(e);
		}
		return ads;
	}
}
