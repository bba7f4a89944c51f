/*
 * Base for activities shown as dialogs, each given a MarketDialogView, with a process-wide count
 * of live dialog activities in sShowingDialogActivitys. onCreate adds one and finish removes one.
 * When that count plus getShowingDialogCount reaches zero, the pending dismiss runnables run on
 * the UI thread, either directly or through post.
 */
package com.priravan.adssdk.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.priravan.adssdk.wiget.MarketDialogView;

public abstract class DialogActivity extends MarketBaseActivity {

    public static int sShowingDialogActivitys;

    private MarketDialogView mDialogView;

    public MarketDialogView getDialogView() {
        return mDialogView;
    }

    @Override
    protected void onHandleMessage(Message msg) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDialogView = new MarketDialogView(this);
        sShowingDialogActivitys++;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed without finish, as on rotation: the new instance counts itself in onCreate.
        if (!isFinishing()) {
            sShowingDialogActivitys--;
        }
    }

    /**
     * Resolves the string resource and hands over to the CharSequence version.
     */
    protected View getTitleView(int titleRes, String... infos) {
        return getTitleView(getText(titleRes), infos);
    }

    protected View getTitleView(CharSequence title, String... infos) {
        // Returns an empty layout and ignores title and infos; subclasses can override it.
        return new RelativeLayout(this);
    }

    @Override
    public void finish() {
        super.finish();
        sShowingDialogActivitys--;
        if (getShowingDialogCount() + getShowingDialogActivityCount() == 0) {
            // Runs at once when already on the UI thread and posts otherwise, so the runnables
            // always run on that thread.
            if (android.os.Process.myTid() == getUIThreadId()) {
                runDialogDismissPendingRunnables();
            } else {
                post(new Runnable() {
                    public void run() {
                        runDialogDismissPendingRunnables();
                    }
                });
            }
        }
    }

    /**
     * Never reports a negative count.
     */
    public static int getShowingDialogActivityCount() {
        return sShowingDialogActivitys < 0 ? 0 : sShowingDialogActivitys;
    }
}
