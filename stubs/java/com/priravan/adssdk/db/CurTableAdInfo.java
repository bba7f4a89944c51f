// Stand-in for the ad SDK's missing com.priravan.adssdk.db.CurTableAdInfo: the ads fetched this launch, shown from the next.
package com.priravan.adssdk.db;

import android.content.Context;

public class CurTableAdInfo extends TableAdInfo {
	static final String CUR_TABLE = "cur_adinfo";
	private static CurTableAdInfo sInstance;

	private CurTableAdInfo(Context context) {
		super(context, CUR_TABLE);
	}

	public static synchronized CurTableAdInfo getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CurTableAdInfo(context);
		}
		return sInstance;
	}
}
