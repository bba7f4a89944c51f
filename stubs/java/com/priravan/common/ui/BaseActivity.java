// Stand-in for the ad SDK's missing com.priravan.common.ui.BaseActivity: an Activity with a main-thread Handler.
package com.priravan.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public abstract class BaseActivity extends Activity {
	private int mUIThreadId;
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onHandleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Linux thread id of the UI thread; callers compare it with Process.myTid().
		mUIThreadId = Process.myTid();
	}

	public int getUIThreadId() {
		return mUIThreadId;
	}

	public void post(Runnable r) {
		mHandler.post(r);
	}

	public void postDelayed(Runnable r, long delayMillis) {
		mHandler.postDelayed(r, delayMillis);
	}

	public void sendMessage(int what) {
		mHandler.sendEmptyMessage(what);
	}

	protected void onHandleMessage(Message msg) {
	}

	public static int dip2px(Context context, float dipValue) {
		return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public int getDimensionPixel(int resId) {
		return getResources().getDimensionPixelSize(resId);
	}

	public void showDialogSafe(int id) {
		showDialog(id);
	}

	public void showDialogSafe(Dialog dialog) {
		dialog.show();
	}

	public void dismissDialogSafe(int id) {
		dismissDialog(id);
	}

	public void dismissDialogSafe(Dialog dialog) {
		dialog.dismiss();
	}
}
