package com.priravan.ads.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravan.adssdk.control.AzadveriseControl;

import it.brivivik.volumeace.R;

/**
 * Test screen that starts the text-link, banner and pop-up ads; its Next button moves on to
 * SecActivity and its Close button closes it.
 */
public class FirstActivity extends Activity {
	private LinearLayout layout;
	private TextView mTextView;
	private ImageView mImageView;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dndlistview);

		layout = (LinearLayout) findViewById(R.id.anzhiadslayout);
		mTextView = (TextView) findViewById(R.id.anzhiview);
		mImageView = (ImageView) findViewById(R.id.anzhiimage);

		// Hidden before being handed to azInitTextLink, so it stays out of view unless that call
		// shows it.
		layout.setVisibility(View.GONE);
		// The shared layout hides Next for the app's profile list; the demo shows it.
		findViewById(R.id.next).setVisibility(View.VISIBLE);

		AzadveriseControl.getInstance().azInitTextLink(this, layout, mTextView,
				mImageView);

		// The banner gets the live orientation here; SecActivity always passes portrait.
		AzadveriseControl
				.getInstance()
				.azInitBanner(this, getResources().getConfiguration().orientation);
		AzadveriseControl.getInstance().azInitPopad(this);
	}

	public void onClick(View view) {

		startActivity(new Intent(this, SecActivity.class));
	}

	public void closeActivity(View view) {
		finish();
	}
}
