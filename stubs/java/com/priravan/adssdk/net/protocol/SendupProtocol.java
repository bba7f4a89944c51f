// Stand-in for the ad SDK's missing com.priravan.adssdk.net.protocol.SendupProtocol: reports an ad operation.
package com.priravan.adssdk.net.protocol;

import android.content.Context;

import com.priravan.common.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KEY "SENDUP", DATA {"TYPE","AD_ID","APP_ID","OP"}; OP 1 shown, 2 clicked, 5 installed, 6/7
 * downloaded after being shown / not shown.
 */
public class SendupProtocol extends JsonProtocol<JSONObject> {
	private final JSONObject mReport = new JSONObject();

	public SendupProtocol(Context context, int adType, long adId, long downAppId, int op) {
		super(context);
		try {
			mReport.put("TYPE", adType).put("AD_ID", adId).put("APP_ID", downAppId).put("OP", op);
		} catch (JSONException e) {
			LogUtils.e(e);
		}
	}

	@Override
	public JSONObject getData() {
		return mReport;
	}

	@Override
	protected String getkey() {
		return "SENDUP";
	}

	@Override
	public JSONObject onResponse(String data) {
		try {
			return new JSONObject(data);
		} catch (JSONException e) {
			return null;
		}
	}
}
