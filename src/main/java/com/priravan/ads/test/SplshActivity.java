/*
 * Splash screen whose behaviour all comes from AdsSplshActivity; its azstartapp and azinit hooks
 * do nothing.
 */
package com.priravan.ads.test;

import android.os.Bundle;

import com.priravan.adssdk.ui.AdsSplshActivity;

public class SplshActivity extends AdsSplshActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void azstartapp() {
	}

	@Override
	public void azinit() {
	}

}
