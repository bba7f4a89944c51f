/*
 * Last demo screen: it shows the list-item layout and starts the pop-up ad.
 */
package com.priravan.ads.test;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.priravan.adssdk.control.AzadveriseControl;

import it.brivivik.volumeace.R;

public class ThrActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, which window features require.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Log.e("xugh", "----------ll");
		setContentView(R.layout.list_item);
		AzadveriseControl.getInstance().azInitPopad(this);
	}
}
