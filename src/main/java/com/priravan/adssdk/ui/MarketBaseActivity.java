/*
 * Base activity that keeps shared bookkeeping for every subclass in static fields: live
 * activities, the activity last resumed, and all showing dialogs keyed by an int id. Each instance
 * also tracks the dialogs it showed itself. Showing or dismissing a dialog runs at once when
 * Process.myTid() equals getUIThreadId; otherwise it is wrapped in a Runnable passed to post.
 * onDismiss prunes both maps and runs queued work once nothing is showing. A cover view, while
 * set, swallows key and touch input. The class also launches other packages, caches ad images on
 * disk, and looks up resources by name.
 */
package com.priravan.adssdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager.OnActivityResultListener;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.priravan.adssdk.control.AppManager;
import com.priravan.adssdk.model.AdverInfo;
import com.priravan.adssdk.net.HttpEngine;
import com.priravan.adssdk.utils.StorageUtils;
import com.priravan.adssdk.wiget.MarketDialog;
import com.priravan.common.ui.ThemeBasedActivity;
import com.priravan.common.util.AnimUtils;
import com.priravan.common.util.LogUtils;
import com.priravan.common.util.ReflectUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 所有的Activity都继承此类 不要在构造函数中有调用静态变量的方法
 */
@SuppressLint("NewApi")
public abstract class MarketBaseActivity extends ThemeBasedActivity implements DialogInterface.OnDismissListener {

    /**
     * Dialog ids are the keys of sShowingDialogs and mSelfShowingDialogs. Showing a second dialog
     * under an id already present replaces the stored entry, so only the newer dialog can then be
     * dismissed by that id.
     */
    public static final int DIALOG_NO_CONNECTIVITY = 0;
    public static final int DIALOG_EXIT = 1;
    public static final int DIALOG_PROCESSING = 2;
    public static final int DIALOG_SERVICE_ERROR = 3;
    public static final int DIALOG_APK_NOT_FOUND = 4;
    public static final int DIALOG_SHARE = 5;
    public static final int DIALOG_COMMON_CONFIRM = 6;
    public static final int DIALOG_APP_INCOMPATIBLE = 7;
    public static final int DIALOG_DIFFERENT_SIGNATURE = 8;
    public static final int DIALOG_NO_SDCARD = 9;
    public static final int DIALOG_ABNORMAL_FILE_MAY_CAUSE_INSTALL_FAIL = 10;
    public static final int DIALOG_EBOOK_SHOTCUT_TIPS = 11;
    public static final int DIALOG_SLIENT_UPDATE_TIPS = 12;
    public static final int DIALOG_LAST_ID = 13;
    /**
     * Works out to 13 + 1 = 14, and DIALOG_REGISTER_PROGRESS below to 14 + 1 = 15.
     */
    public static final int DIALOG_SDK_VERSION_UNMATCH = DIALOG_LAST_ID + 1;
    public static final int DIALOG_REGISTER_PROGRESS = DIALOG_SDK_VERSION_UNMATCH + 1;
    public static final int DIALOG_LOGIN_PROGRESS = DIALOG_LAST_ID + 1;
    public static final int DIALOG_MOBILE_NETWORK_CONTINUE_ALL = DIALOG_LOGIN_PROGRESS + 1;
    public static final int DIALOG_PROGRESS = 16;
    /**
     * Bundle keys with no reader in this class. A subclass's onCreateDialog can read them from the
     * args given to showDialogSafe(int, Bundle).
     */
    public static final String DIALOG_TITLE = "TITLE";
    public static final String DIALOG_MSG = "MSG";
    public static final String DIALOG_NEGATIVE_TEXT = "CANCEL_TXT";
    public static final String DIALOG_POSITIVE_TEXT = "OK_TXT";
    public static final String DIALOG_NEGATIVE_LISTENER = "CANCEL_LISTENER";
    public static final String DIALOG_POSITIVE_LISTENER = "OK_LISTENER";

    /**
     * Set in onResume and cleared in onPause, so it is null while no MarketBaseActivity is
     * resumed. showToastInForeground does nothing in that state.
     */
    private static MarketBaseActivity sForegroundActivity = null;// 前台活动
    /**
     * Like sForegroundActivity, but DialogActivity subclasses neither set nor clear it. A resumed
     * dialog-style activity therefore leaves the activity beneath it in this slot.
     */
    private static MarketBaseActivity sForegroundActivityExceptDialog = null;// 前台活动(排除对话框)
    /**
     * Live activities in creation order: appended in onCreate and removed in onDestroy.
     * getCurrentActivity treats the last entry as the newest.
     */
    private static List<MarketBaseActivity> sActivities = new LinkedList<MarketBaseActivity>();// 所有Activity
    /**
     * Maps dialog id to every dialog shown through showDialogSafe, by any activity. Entries leave
     * through dismissDialogSafe, onDismiss or the dismiss-all methods.
     */
    private static SparseArray<DialogInterface> sShowingDialogs = new SparseArray<DialogInterface>();// 正在显示的对话框
    private static boolean sShowingConnectionDialog = false;
    /**
     * Runnables that wait until no dialog and no DialogActivity is showing. They are drained by
     * runDialogDismissPendingRunnables.
     */
    private static List<Runnable> sToDoAfterDialogDismiss = new LinkedList<Runnable>();
    /**
     * Next automatic id for showDialogSafe(Dialog). It starts above the fixed DIALOG_* ids, which
     * end at 16, and grows by one per call: the first two unkeyed dialogs get 100 and 101.
     */
    private static int sDialogID = 100;// 初始值
    /**
     * The window's android.R.id.content frame. Cover views are added to it, on top of the layout.
     */
    private FrameLayout mContentFrame;
    /**
     * Current overlay. While it is non-null, dispatchKeyEvent and dispatchTouchEvent consume all
     * input instead of passing it on.
     */
    private View mCoverView;
    /**
     * Dialogs this instance showed, under the same ids as in sShowingDialogs, so onDestroy can
     * dismiss only its own.
     */
    private SparseArray<DialogInterface> mSelfShowingDialogs = new SparseArray<DialogInterface>();// 自己显示出来的对话框
    /**
     * Folder for cached ad images, set by getDir during onCreate and null before that.
     */
    protected String adDir;


    /**
     * No code here assigns this anything but null, so getThemeResources returns null.
     */
    private Resources mThemeResources = null;// 主题下的所有资源

    /**
     * Returns the shared static list itself, so callers see later adds and removes.
     */
    public List<MarketBaseActivity> getAllActivity() {
        return sActivities;
    }

    /** 当前引导tab */
    public int getGuideTab() {
        return mGuideTab;
    }

    /** 当前引导页 */
    public int getGuidePage() {
        return mGuidePage;
    }

    /**
     * Back-key tracking flag for API levels below ECLAIR only. It is set on back down and consumed
     * on back up.
     */
    private boolean mIsTrackingKeyEvent = false;
    /**
     * Set by any non-up key event while a cover is shown. The next up event then hides the cover,
     * so an up whose down came before the cover appeared leaves it in place.
     */
    private boolean mKeyDownOnCoverView = false;
    /**
     * Listeners offered each onActivityResult in registration order. Every access is synchronized
     * on the list itself.
     */
    private List<OnActivityResultListener> onActivityResultObs = new ArrayList<OnActivityResultListener>();
    /**
     * Guide tab and page passed to showCover. -1 means no cover is showing.
     */
    private int mGuideTab = -1;
    private int mGuidePage = -1;

    /** 以下是主题的资料Hook */
    @Override
    public Resources getThemeResources() {
        return mThemeResources;
    }

    @Override
    public int getThemeResourcesId(int resId, String type) {
        // Identity mapping: theme lookups get back the same resource id they asked for, whatever
        // the type.
        return resId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first thing after the superclass; onDestroy is the only place that removes
        // it.
        sActivities.add(this);
        // The window feature must be requested before content is set, so subclasses call
        // setContentView only after super.onCreate. Looking up the content frame, which covers
        // are added to, sets up the window, so it comes after.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 请求不加载关于窗口标题
        mContentFrame = (FrameLayout) findViewById(android.R.id.content);
        // Picks the ad image folder and creates it if absent, so adDir is set once super.onCreate
        // returns.
        getDir(); // 获得目录
    }

    /**
     * 重写这个方法 处理Message
     * 
     * @param msg
     */
    @Override
    protected void onHandleMessage(Message msg) {
        // 空
    }

    @Override
    protected void onResume() {
        // Each resume claims the foreground slot before super.onResume, so anything it triggers
        // already sees this activity.
        sForegroundActivity = this;
        if (!(this instanceof DialogActivity)) {// 如果不是对话框的子类
            sForegroundActivityExceptDialog = this;
        }
        // Reapplied on every resume from getOrientation, which subclasses override; the default
        // leaves the choice to the system.
        setRequestedOrientation(getOrientation());// 设置屏幕方向
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Android pauses the outgoing activity before it resumes the incoming one, so clearing
        // here does not erase the next activity's claim.
        sForegroundActivity = null;
        if (!(this instanceof DialogActivity)) {// 如果不是对话框的子类
            sForegroundActivityExceptDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        sActivities.remove(this);
        sActivities.size();
        // Dismisses only this activity's dialogs and drops them from the shared map, so no dialog
        // of a destroyed activity stays registered.
        dismissAllSelfDialogSafe();
        // Releases references held by this instance before the framework's own teardown.
        mThemeResources = null;
        mContentFrame = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reasserts the requested orientation on every configuration change, such as rotation,
        // before the superclass handles it.
        setRequestedOrientation(getOrientation());
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 获取正在显示的对话框数目
     * 
     * @return
     */
    public static int getShowingDialogCount() {
        // Counts dialogs across all activities, not just this one.
        return sShowingDialogs.size();
    }

    /**
     * 在所有对话框都消失以后才执行的任务
     * 
     * @param r
     */
    public void doAfterAllDialogDismiss(Runnable r) {
        // Plain dialogs and DialogActivity instances both count. With one dialog showing and no
        // DialogActivity the sum is 1, so r is queued and runs from onDismiss once the sum reaches
        // 0.
        if ((getShowingDialogCount() + DialogActivity.getShowingDialogActivityCount()) > 0) {
            sToDoAfterDialogDismiss.add(r);
        } else {
            // With nothing showing, r is handed to post rather than run inline.
            post(r);
        }
    }

    /**
     * 运行对话框全部消失后等待执行的任务
     */
    public void runDialogDismissPendingRunnables() {
        // Runs a copy and clears the shared list first. A runnable that shows a dialog and queues
        // more work does not disturb this loop; that work waits until every dialog is gone again.
        List<Runnable> pending = new ArrayList<Runnable>(sToDoAfterDialogDismiss);
        sToDoAfterDialogDismiss.clear();
        for (Runnable r : pending) {
            r.run();
        }
    }

    /**
     * 显示覆盖层
     * 
     * @param cover
     *            视图
     * @param guidetab
     *            当前引导tab
     * @param guidepage
     *            当前引导页
     */
    public void showCover(View cover, int guidetab, int guidepage) {
        // Passing the content frame itself does nothing.
        if (cover != mContentFrame) {// 当前ContentFrame不等于给定的
            // A null cover clears the overlay and resets the guide position to -1, as hideCover
            // does.
            if (cover == null) {// 如果给定的为空，则 覆盖层为空
                mContentFrame.removeView(mCoverView);
                mCoverView = null;
                mGuideTab = -1;
                mGuidePage = -1;
            } else {
                mContentFrame.removeView(mCoverView);// 不能放在下面，因为安卓API不允许添加一个存在的视图
                mContentFrame.addView(cover, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);// 添加视图
                mCoverView = cover;
                // Reset so that a key pressed before this cover appeared cannot hide it on
                // release.
                mKeyDownOnCoverView = false;
                mCoverView.startAnimation(AnimUtils.makeFadeInAnim());
                mGuideTab = guidetab;// 获取正在活动的引导--当前所在位置
                mGuidePage = guidepage;

            }
        }
    }

    /**
     * 隐藏覆盖层
     */
    public void hideCover() {
        if (mCoverView != null) {// 覆盖层不为空
            // Removes the cover and resets the fields only when the cover is found among the
            // frame's current children.
            int count = mContentFrame.getChildCount();// 得到子类总数目

            // count is read once, before any removal. After the cover is removed, a later index
            // can pass the end of the children; a null child or a thrown index error is then
            // skipped.
            for (int i = 0; i < count; i++) {
                View child = null;
                try {
                    child = mContentFrame.getChildAt(i);
                } catch (ArrayIndexOutOfBoundsException e) {
                    LogUtils.e(e);
                }

                if (child != null && child.equals(mCoverView)) {
                    mContentFrame.removeView(mCoverView);
                    mGuideTab = -1;
                    mGuidePage = -1;
                    mCoverView = null;
                }
            }
        }
    }

    /** 默认不指定屏幕方向 */
    public int getOrientation() {
        // Subclasses override this to fix the orientation. onResume and onConfigurationChanged
        // apply whatever it returns.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * 显示Toast
     * 
     * @param resId
     *            资源Id
     * @param duration
     *            时长
     */
    public static void showToastInForeground(int resId, int duration) {
        // Without a resumed MarketBaseActivity the toast is dropped, not queued.
        if (sForegroundActivity != null) {
            sForegroundActivity.showToastSafe(resId, duration);
        }
    }

    /**
     * 显示Toast
     * 
     * @param text
     *            文本
     * @param duration
     *            时长
     */
    public static void showToastInForeground(CharSequence text, int duration) {
        if (sForegroundActivity != null) {
            sForegroundActivity.showToastSafe(text, duration);
        }
    }

    /**
     * 显示普通的确认框
     * 
     * @param titleResId
     *            标题
     * @param msgResId
     *            消息
     * @param positiveTextResId
     *            确定
     * @param positiveListener
     *            确定监听
     * @param negativeTextResId
     *            否定
     * @param negativeListener
     *            否定监听
     */
    public void showCommonConfirmDialog(Integer titleResId, Integer msgResId, Integer positiveTextResId,
            DialogInterface.OnClickListener positiveListener, Integer negativeTextResId,
            DialogInterface.OnClickListener negativeListener) {
        // Uses the shared DIALOG_COMMON_CONFIRM id, so a second such dialog shown before the first
        // closes takes its map slot.
        showCommonConfirmDialog(DIALOG_COMMON_CONFIRM, titleResId, msgResId, positiveTextResId, positiveListener,
                negativeTextResId, negativeListener);
    }

    public void showCommonConfirmDialog(final int id, Integer titleResId, Integer msgResId, Integer positiveTextResId,
            final DialogInterface.OnClickListener positiveListener, Integer negativeTextResId,
            final DialogInterface.OnClickListener negativeListener) {
        // Null resource ids stay null, so the matching builder setter below is skipped.
        // getThemeString is called only for non-null ids.
        final String title = (titleResId == null) ? null : getThemeString(titleResId);
        final String msg = (msgResId == null) ? null : getThemeString(msgResId);
        final String positiveText = (positiveTextResId == null) ? null : getThemeString(positiveTextResId);
        final String negativeText = (negativeTextResId == null) ? null : getThemeString(negativeTextResId);
        showCommonConfirmDialog(id, title, msg, positiveText, positiveListener, negativeText, negativeListener);
    }

    public void showCommonConfirmDialog(final int id, final String title, final String msg, final String positiveText,
            final DialogInterface.OnClickListener positiveListener, final String negativeText,
            final DialogInterface.OnClickListener negativeListener) {
        // The dialog is built and shown inside a Runnable given to post, even when the caller is
        // already on the UI thread. showDialogSafe then registers it under id.
        post(new Runnable() {

            @Override
            public void run() {
                MarketDialog.Builder builder = new MarketDialog.Builder(MarketBaseActivity.this);

                // Each text part and listener is set only when it was supplied.
                if (title != null) {
                    builder.setTitle(title);
                }
                if (msg != null) {
                    builder.setTextContent(msg);
                }
                if (positiveText != null) {
                    builder.setPositiveButtonText(positiveText);
                }
                if (negativeText != null) {
                    builder.setNegativeButtonText(negativeText);
                }
                if (positiveListener != null) {
                    builder.setPositiveButtonListener(positiveListener);
                }
                if (negativeListener != null) {
                    builder.setNegativeButtonListener(negativeListener);
                }
                MarketDialog md = builder.create();

                showDialogSafe(id, md);
            }
        });
    }

    @Override
    public void showDialogSafe(int id) {
        // With no args, the subclass's onCreateDialog(id, null) decides what to show.
        showDialogSafe(id, (Bundle) null);
    }

    @Override
    public void showDialogSafe(Dialog dialog) {
        // An unkeyed dialog gets a fresh id from sDialogID, so callers close it with
        // dismissDialogSafe(Dialog) rather than by id.
        showDialogSafe(sDialogID++, dialog);
    }

    public void showDialogSafe(final int id, final Bundle args) {
        // On the UI thread the dialog is created and shown at once; otherwise the same steps run
        // in a Runnable passed to post. A null from onCreateDialog means nothing is shown.
        if (Process.myTid() == getUIThreadId()) {// 当前在UI线程
            Dialog dialog = onCreateDialog(id, args);// 创建对话框
            if (dialog != null) {
                showDialogSafe(id, dialog);
            }
        } else {

            post(new Runnable() {

                @Override
                public void run() {
                    Dialog dialog = onCreateDialog(id, args);
                    if (dialog != null) {
                        showDialogSafe(id, dialog);// 显示对话框
                    }
                }
            });
        }
    }

    /**
     * is this MarketBaseActivity has any dialog showing.
     * 
     * @return
     */
    public boolean containsDialog() {

        // A dialog counts when its context's class is this activity's class or one of its
        // superclasses. The check is by class, not instance, so a dialog from another activity of
        // the same class also matches.
        for (int i = 0; i < sShowingDialogs.size(); i++) {

            DialogInterface dialog = sShowingDialogs.valueAt(i);
            if (dialog instanceof Dialog) {

                Context c = ((Dialog) dialog).getContext();
                if (c.getClass().isAssignableFrom(getClass())) {
                    return true;
                }
            }
        }

        return false;
    }

    public void showDialogSafe(final int id, final Dialog dialog) {

        // Listeners are attached before the thread check, so they are set even when show happens
        // later through post.
        if (dialog != null) {
            // the search key dismisses the dialog and is passed on to the activity
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    boolean handled = false;
                    // The search key closes the dialog, then is replayed to this activity's
                    // onKeyUp, which routes it to onSearchKeyPressed. The key counts as handled
                    // even when the interface is not a Dialog.
                    if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                        if (dialog instanceof Dialog) {
                            dismissDialogSafe((Dialog) dialog);
                            MarketBaseActivity.this.onKeyUp(keyCode, event);
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
            // This activity's onDismiss keeps both maps in step when the user closes the dialog
            // directly.
            dialog.setOnDismissListener(this);
        }

        if (Process.myTid() == getUIThreadId()) {

            // A finishing activity neither shows nor registers the dialog. Both maps get the entry
            // before show, and an exception from show is only logged.
            if (dialog != null && !isFinishing()) {
                sShowingDialogs.put(id, dialog);
                mSelfShowingDialogs.put(id, dialog);
                try {
                    dialog.show();
                } catch (Exception e) {
                    LogUtils.e(e);
                }
            }
        } else {
            // Off the UI thread the same checks run inside post, so isFinishing is read at the
            // time the Runnable runs.
            post(new Runnable() {

                @Override
                public void run() {
                    if (dialog != null && !isFinishing()) {
                        sShowingDialogs.put(id, dialog);
                        mSelfShowingDialogs.put(id, dialog);
                        try {
                            dialog.show();
                        } catch (Exception e) {
                            LogUtils.e(e);
                        }
                    }
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        return null;
    }

    /**
     * Reports whether dismissing would touch a dead window. A MarketDialog counts when its owner
     * is missing or finishing. Any other Dialog counts when its context is null or is a finishing
     * Activity. A non-Activity context makes the cast throw, which is logged and treated as not
     * finishing.
     */
    private boolean dialogOwnerActivityIsFinishing(DialogInterface dialog) {
        if (dialog instanceof MarketDialog) {
            MarketBaseActivity mba = ((MarketDialog) dialog).getActivity();
            if (mba == null || mba.isFinishing()) {
                return true;
            }
        } else if (dialog instanceof Dialog) {
            Context context = ((Dialog) dialog).getContext();
            if (context == null) {
                return true;
            }
            try {
                if (((Activity) context).isFinishing()) {
                    return true;
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
        return false;
    }

    @Override
    public void dismissDialogSafe(final int id) {
        if (Process.myTid() == getUIThreadId()) {

            // Looks up the id in the shared map, so any activity can dismiss a dialog another one
            // showed. When the owner is finishing, the entry stays in both maps.
            DialogInterface dialog = sShowingDialogs.get(id);

            if (dialog != null && !dialogOwnerActivityIsFinishing(dialog)) {

                try {
                    // The onDismiss listener set in showDialogSafe also removes this dialog.
                    // Removing an id or value already gone changes nothing, so the double cleanup
                    // has no effect.
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtils.e(e);
                }

                sShowingDialogs.remove(id);
                mSelfShowingDialogs.remove(id);
            }
        } else {
            post(new Runnable() {

                @Override
                public void run() {
                    DialogInterface dialog = sShowingDialogs.get(id);
                    if (dialog != null && !dialogOwnerActivityIsFinishing(dialog)) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            LogUtils.e(e);
                        }
                        sShowingDialogs.remove(id);
                        mSelfShowingDialogs.remove(id);
                    }
                }
            });
        }
    }

    @Override
    public void dismissDialogSafe(final Dialog dialog) {
        if (Process.myTid() == getUIThreadId()) {

            if (dialog != null && !dialogOwnerActivityIsFinishing(dialog)) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtils.e(e);
                }
                // Removes by value: indexOfValue compares references, so it finds this exact
                // dialog under whatever id it was stored.
                int index = sShowingDialogs.indexOfValue(dialog);
                if (index >= 0) {
                    sShowingDialogs.remove(sShowingDialogs.keyAt(index));
                }
                index = mSelfShowingDialogs.indexOfValue(dialog);
                if (index >= 0) {
                    mSelfShowingDialogs.remove(mSelfShowingDialogs.keyAt(index));
                }
            }

        } else {
            post(new Runnable() {

                @Override
                public void run() {
                    if (dialog != null && !dialogOwnerActivityIsFinishing(dialog)) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            LogUtils.e(e);
                        }
                        int index = sShowingDialogs.indexOfValue(dialog);
                        if (index >= 0) {
                            sShowingDialogs.remove(sShowingDialogs.keyAt(index));
                        }
                        index = mSelfShowingDialogs.indexOfValue(dialog);
                        if (index >= 0) {
                            mSelfShowingDialogs.remove(mSelfShowingDialogs.keyAt(index));
                        }
                    }

                }
            });
        }
    }

    /**
     * Dismisses every registered dialog from any activity, skipping those whose owner is
     * finishing, then empties this instance's two maps. Other activities' mSelfShowingDialogs keep
     * their entries.
     */
    public void dismissAllDialogSafe() {
        if (Process.myTid() == getUIThreadId()) {

            for (int i = 0; i < sShowingDialogs.size(); i++) {
                DialogInterface dialog = sShowingDialogs.valueAt(i);
                if (dialog != null && !dialogOwnerActivityIsFinishing(dialog)) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        LogUtils.e(e);
                    }
                }
            }
            // Cleared even for skipped dialogs, so a dialog whose owner is finishing leaves
            // tracking without being dismissed.
            sShowingDialogs.clear();
            mSelfShowingDialogs.clear();
        } else {
            post(new Runnable() {

                @Override
                public void run() {
                    for (int i = 0; i < sShowingDialogs.size(); i++) {
                        DialogInterface dialog = sShowingDialogs.valueAt(i);
                        if (dialog != null && !dialogOwnerActivityIsFinishing(dialog)) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                LogUtils.e(e);
                            }
                        }
                    }
                    sShowingDialogs.clear();
                    mSelfShowingDialogs.clear();
                }
            });
        }
    }

    /**
     * There is no owner-finishing check here, so in onDestroy a finishing activity still dismisses
     * its own dialogs.
     */
    public void dismissAllSelfDialogSafe() {
        if (Process.myTid() == getUIThreadId()) {
            for (int i = 0; i < mSelfShowingDialogs.size(); i++) {
                DialogInterface dialog = mSelfShowingDialogs.valueAt(i);
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        LogUtils.e(e);
                    }
                }
                // Each own dialog is also removed from the shared map by reference, leaving other
                // activities' entries in place.
                int index = sShowingDialogs.indexOfValue(dialog);
                if (index >= 0) {
                    sShowingDialogs.remove(sShowingDialogs.keyAt(index));
                }
            }
            mSelfShowingDialogs.clear();
        } else {
            post(new Runnable() {

                @Override
                public void run() {
                    for (int i = 0; i < mSelfShowingDialogs.size(); i++) {
                        DialogInterface dialog = mSelfShowingDialogs.valueAt(i);
                        if (dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                LogUtils.e(e);
                            }
                        }
                        int index = sShowingDialogs.indexOfValue(dialog);
                        if (index >= 0) {
                            sShowingDialogs.remove(sShowingDialogs.keyAt(index));
                        }
                    }
                    mSelfShowingDialogs.clear();
                }
            });
        }
    }

    /**
     * True while any activity has a dialog registered under id.
     */
    public boolean containDialog(int id) {
        boolean res = true;
        if (sShowingDialogs.get(id) == null) {
            res = false;
        }
        return res;
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;

        // While a cover is shown, every key event is consumed. A key pressed after the cover
        // appeared hides it on release: back down then back up removes the cover without finishing
        // the activity.
        if (mCoverView != null) {
            if (event.getAction() != KeyEvent.ACTION_UP) {
                mKeyDownOnCoverView = true;
            } else {
                if (mKeyDownOnCoverView) {
                    hideCover();
                }
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = true;

        if (mCoverView != null) {

            // Touches are consumed too, and the cover goes away on the first finger lift wherever
            // the press began.
            if (ev.getAction() == MotionEvent.ACTION_UP) {

                hideCover();
            }
        } else {
            result = super.dispatchTouchEvent(ev);
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back is only marked on down; the action waits for up so a cancelled press can be
        // ignored. From ECLAIR on, KeyEvent.startTracking is called through ReflectUtils; earlier,
        // mIsTrackingKeyEvent records the down.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                ReflectUtils.invoke(void.class, KeyEvent.class, "startTracking", new Class<?>[] {}, event,
                        new Object[] {});
            } else {
                mIsTrackingKeyEvent = true;
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                boolean isTracking = ReflectUtils.invoke(boolean.class, KeyEvent.class, "isTracking",
                        new Class<?>[] {}, event, new Object[] {});
                boolean isCanceled = ReflectUtils.invoke(boolean.class, KeyEvent.class, "isCanceled",
                        new Class<?>[] {}, event, new Object[] {});
                // onBackKeyPressed runs only when the up event was tracked from its down and not
                // cancelled. Otherwise handled stays false, and the superclass never sees the back
                // up.
                if (!isCanceled && isTracking) {
                    handled = onBackKeyPressed();
                }
            } else {
                if (mIsTrackingKeyEvent) {
                    mIsTrackingKeyEvent = false;
                    handled = onBackKeyPressed();
                }
            }
        } else if (KeyEvent.KEYCODE_SEARCH == keyCode) {
            // Search is handled entirely by onSearchKeyPressed, which by default does nothing and
            // returns true.
            handled = onSearchKeyPressed();
        } else {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /**
     * The default back action finishes the activity; subclasses override it to intercept.
     */
    protected boolean onBackKeyPressed() {
        finish();
        return true;
    }

    /**
     * Lets a gesture trigger the same action as the back key; the return value is ignored.
     */
    public void onBackMotion() {
        onBackKeyPressed();
    }

    protected void onStop() {
        super.onStop();

    }

    /**
     * 判断给定包名的软件是否为最顶层软件
     * 
     * @param packageName
     *            包名
     * @param context
     *            上下文
     * @return
     */
    public static boolean isTopActivy(String packageName, Context context) {

        // Compares packageName with the top activity's package in the most recent task;
        // getRunningTasks(1) asks for just that one task. A null packageName yields false.
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        String topPackageName = runningTaskInfos.get(0).topActivity.getPackageName();

        if (topPackageName != null && topPackageName.equals(packageName)) {
            return true;
        } else {
            return false;
        }

    }

    protected boolean onSearchKeyPressed() {

        return true;
    }

    @Override
    public void startActivity(Intent intent) {
        // Launch failures, such as no activity matching the intent, are logged and swallowed, so
        // callers get no signal that nothing started.
        try {
            super.startActivity(intent);
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    static public void startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    /**
     * start application with packageName; if its launch intent cannot be started, the first launcher activity of
     * that package is started instead.
     * 
     * @param packageName
     * @param appId
     * @return
     */
    public boolean startActivityForBackupLauncher(String packageName, long appId) {
        return startActivityForBackupLauncher(packageName);
    }

    public boolean startActivityForBackupLauncher(String packageName) {

        boolean result = false;

        try {

            // Tries the package's launch intent first. If that start throws and the intent was
            // non-null, the package's ACTION_MAIN/CATEGORY_LAUNCHER activities are queried and the
            // first is started. result becomes true only after a start call returns.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            try {
                super.startActivity(intent);
                result = true;
            } catch (Exception e) {
                LogUtils.e("Start Activity failed !");

                if (intent != null) {
                    Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
                    resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    resolveIntent.setPackage(packageName);

                    List<ResolveInfo> apps = getPackageManager().queryIntentActivities(resolveIntent, 0);

                    if (apps.size() > 0) {
                        // set one backup application if available.
                        ResolveInfo ri = apps.get(0);
                        if (ri != null) {
                            ComponentName comp = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);

                            resolveIntent.setComponent(comp);
                            // FLAG_ACTIVITY_NEW_TASK opens the other app in its own task.
                            resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            super.startActivity(resolveIntent);
                            result = true;
                            LogUtils.w("Start Activity for backup launcher!");
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogUtils.e(e);
        }
        return result;
    }

    // 获取屏幕的唯一 的宽
    public int getMywith() {
        // Smaller of the two display sides, so the value is the same in either orientation: 1080 x
        // 1920 and 1920 x 1080 both give 1080.
        Display display = getWindowManager().getDefaultDisplay();
        int vwidth = display.getWidth();
        int vHeight = display.getHeight();
        if (vwidth > vHeight) {
            vwidth = vHeight;
        }
        return vwidth;
    }

    // 获取屏幕的唯一 的长

    public int getMyhigth() {
        // Larger of the two sides, independent of orientation; the same example gives 1920.
        Display display = getWindowManager().getDefaultDisplay();
        int vwidth = display.getWidth();
        int vHeight = display.getHeight();
        if (vwidth > vHeight) {
            vHeight = vwidth;
        }
        return vHeight;
    }

    public static void finishAll() {
        // Works on a copy so the shared list can change during the loop; activities are finished
        // newest first.
        List<MarketBaseActivity> copied = new ArrayList<MarketBaseActivity>(sActivities);
        int size = copied.size();
        for (int i = size - 1; i >= 0; i--) {
            Activity activity = copied.get(i);
            activity.finish();
        }
        copied.clear();
        sActivities.removeAll(copied);
    }

    /**
     * Finishes every live activity except the given one, in creation order. Each leaves
     * sActivities only when its onDestroy runs.
     */
    public static void finishAll(MarketBaseActivity except) {
        List<MarketBaseActivity> copied = new ArrayList<MarketBaseActivity>(sActivities);
        for (MarketBaseActivity activity : copied) {
            if (activity == except) {
                continue;
            }
            activity.finish();
        }
        copied.clear();
    }

    public static boolean hasUILaunched() {
        // True from the first onCreate until the last onDestroy.
        return sActivities.size() > 0;
    }

    public static MarketBaseActivity getForegroundActivity() {
        return getForegroundActivity(false);
    }

    public static MarketBaseActivity getForegroundActivity(boolean exceptDialogActivity) {
        // Returns either the last resumed activity or the last resumed non-DialogActivity. Each
        // slot is null after its activity paused.
        return exceptDialogActivity ? sForegroundActivityExceptDialog : sForegroundActivity;
    }

    public static MarketBaseActivity getCurrentActivity() {
        return getCurrentActivity(false);
    }

    /**
     * Walks a copy from newest to oldest. With exceptDialogActivity the first non-DialogActivity
     * wins; if all are DialogActivity, the loop empties the copy and null comes back. Without the
     * flag, the newest entry is returned, or null when none are alive.
     */
    public static MarketBaseActivity getCurrentActivity(boolean exceptDialogActivity) {
        MarketBaseActivity activity = null;
        LinkedList<MarketBaseActivity> copied = new LinkedList<MarketBaseActivity>(sActivities);
        while (exceptDialogActivity && copied.size() > 0) {
            activity = copied.removeLast();
            if (!(activity instanceof DialogActivity)) {
                return activity;
            }
        }

        if (copied.size() > 0) {
            activity = copied.removeLast();
            copied.clear();
        } else {
            activity = null;
        }

        return activity;
    }

    public void onThemeChanged() {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dialog shown through showDialogSafe, however it closed. Entries are found
        // by reference, so a dialog already removed by dismissDialogSafe leaves both maps
        // unchanged.
        int index = sShowingDialogs.indexOfValue(dialog);
        if (index >= 0) {
            sShowingDialogs.remove(sShowingDialogs.keyAt(index));
        }

        index = mSelfShowingDialogs.indexOfValue(dialog);
        if (index >= 0) {
            mSelfShowingDialogs.remove(mSelfShowingDialogs.keyAt(index));
        }

        // Queued work runs only when no plain dialog and no DialogActivity remains, on whichever
        // activity received this dismiss.
        if ((getShowingDialogCount() + DialogActivity.getShowingDialogActivityCount()) == 0) {
            // all dialog is dismissed!
            runDialogDismissPendingRunnables();
        }
    }

    @Override
    public void finish() {
        // Hides the soft keyboard before finishing, while the focused view still has its window
        // token.
        hideInputMethodManagerKeyStore();
        super.finish();
    }

    public boolean hideInputMethodManagerKeyStore() {

        // Returns what hideSoftInputFromWindow reports. It returns false when there is no input
        // service, focused view or window token, or when a call throws.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    IBinder windowToken = focusedView.getWindowToken();
                    if (windowToken != null) {
                        try {
                            return imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                        } catch (RuntimeException e) {
                            LogUtils.e(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(e);
        }

        return false;
    }

    public void exitMarket() {
        exitMarket(false);
    }

    public void exitMarket(boolean isForce) {
        // Exiting finishes every live activity, including this one.
        finishAll();
    }

    /**
     * Folder name appended to the external storage root, or to the app cache folder when no SD
     * card is available.
     */
    private final String AZCOMMONAD = "/azcommonad";
    private AtomicBoolean mIsAnimating = new AtomicBoolean(false); // 是否显示动画
    private LinkedList<Runnable> mQueue = new LinkedList<Runnable>();

    public void cancelDownloadAnimation() {
        // Drops queued runnables without running them.
        mQueue.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Listeners are asked in registration order, and the first to return true ends the chain,
        // so later ones never see that result.
        synchronized (onActivityResultObs) {
            for (OnActivityResultListener ob : onActivityResultObs) {
                if (ob.onActivityResult(requestCode, resultCode, data))
                    break;
            }
        }
    }

    public void registerOnActivityResultObserver(OnActivityResultListener ob) {
        synchronized (onActivityResultObs) {
            // Null and duplicate listeners are ignored, so each listener is called at most once
            // per result.
            if (ob != null && !onActivityResultObs.contains(ob))
                onActivityResultObs.add(ob);
        }
    }

    public void unregisterOnActivityResultObserver(OnActivityResultListener ob) {
        synchronized (onActivityResultObs) {
            onActivityResultObs.remove(ob);
        }
    }

    protected void getDir() {// 获取目录

        // StorageUtils decides between external storage and the internal cache folder. mkdir
        // creates only the last path level, and a failure there is not reported.
        if (StorageUtils.isSDCardAvailable()) {
            adDir = Environment.getExternalStorageDirectory() + AZCOMMONAD;

        } else {
            adDir = getCacheDir() + AZCOMMONAD;

        }
        File logoDir = new File(adDir);
        if (!logoDir.exists()) {// 目录不存在则创建目录
            logoDir.mkdir();
        }
        LogUtils.e("adDir:" + adDir);
    }

    protected Bitmap getSplashImage(AdverInfo adInfo) {// 获取背景图片
        Bitmap image = null;
        // An image is returned only for an ad whose end time, in seconds, has not passed and whose
        // package is not installed. With getEndtime 1000 and the clock at 999500 ms, 999 <= 1000,
        // so the ad qualifies.
        if (adInfo != null && adInfo.getEndtime() >= System.currentTimeMillis() / 1000 // 结束时间>=当前时间
                && !AppManager.getInstance(this).isInstalled(adInfo.getDownpckageNmne())) {// 如果没有安装该程序
            boolean isPortrait = true;
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                isPortrait = false;
            }
            String splashImg = null;
            // Portrait, or any ad type other than 1, uses picture 1; only a type-1 ad in landscape
            // uses picture 2.
            if (isPortrait || adInfo.getAdType() != 1) {
                splashImg = adInfo.getAd_picture_1();
            } else {
                splashImg = adInfo.getAd_picture_2();
            }

            if (splashImg != null) {
                // The cached file name is the decimal hashCode of the image URL, matching the name
                // downloadLogoImage writes; a URL hashing to -42 is stored as "-42".
                File imageFile = new File(adDir, String.valueOf(splashImg.hashCode()));// 初始化图片文件

                if (imageFile != null && imageFile.exists()) {
                    try {
                        // A file that fails to decode gives null and falls through to the final
                        // return. Out-of-memory is only logged; other exceptions also delete the
                        // file.
                        image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        if (image != null) {
                            return image;
                        }
                    } catch (OutOfMemoryError e) {
                        LogUtils.e(e);

                    } catch (Exception e) {
                        imageFile.delete();
                        LogUtils.e(e);
                    }
                }
            }
        }
        return image;
    }

    protected void downloadLogoImage(final AdverInfo adInfo, int key) {// 找到对应图片并下载
        if (adInfo != null) {
            String splashImg = null;
            // key picks which of the four picture URLs to fetch. Any other value leaves splashImg
            // null, and nothing is downloaded.
            switch (key) {
            case 1:
                splashImg = adInfo.getAd_picture_1();
                break;
            case 2:
                splashImg = adInfo.getAd_picture_2();
                break;
            case 3:
                splashImg = adInfo.getAd_picture_3();
                break;
            case 4:
                splashImg = adInfo.getAd_picture_4();
                break;
            default:

                break;

            }

            if (!TextUtils.isEmpty(splashImg)) {// 如果图片链接不为空
                String imageRootUrlStr = null;
                InputStream is = null;
                try {
                    File tmpFile = new File(imageRootUrlStr, String.valueOf(splashImg.hashCode()) + ".tmp");
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    // The first element of the array from HttpEngine.downloadGet is read as the
                    // response stream. A null array or null stream means nothing is written.
                    Object[] response = HttpEngine.downloadGet(this, splashImg);// 下载图片，得数据流
                    if (response != null) {
                        is = (InputStream) response[0];
                    }
                    if (is != null) {

                        // Reads the whole body into memory in 1024-byte chunks before touching
                        // disk.
                        byte[] buffer = new byte[1024];
                        int count = 0;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        while ((count = is.read(buffer)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                        // Writes to the name plus .tmp first, then renames to the final name, so
                        // the final name appears only after the bytes were written.
                        String path = adDir + "/" + splashImg.hashCode();
                        tmpFile = new File(path + ".tmp");
                        tmpFile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(tmpFile);
                        try {
                            fos.write(bos.toByteArray(), 0, bos.size());
                            File downloadFile = new File(path);
                            tmpFile.renameTo(downloadFile);
                        } finally {
                            fos.close();
                        }
                        LogUtils.e("write splash to file " + splashImg.hashCode());
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            LogUtils.e(e);
                        }
                    }
                }
            }
        }
    }

    public int getPortScreenWidth() {
        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();
        // Shorter display side, which is the device's width in portrait.
        return Math.min(width, height);
    }

    public boolean isHeightDensity() {
        // Threshold of 480 pixels on the shorter side: 480 x 800 qualifies, 320 x 480 does not.
        return getPortScreenWidth() >= 480;
    }

    public int getScreenWidth() {
        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();
        // Width in the current orientation, unlike getPortScreenWidth.
        return d.getWidth();
    }

    public int getBackMotionDistance() {
        // A quarter of the shorter side: 1080 gives 270.
        return getPortScreenWidth() / 4;
    }

    public int getStringId(String resName) {
        return getResourceId("string", resName);
    }

    /**
     * Looks the string up by resource name in this package. A name with no match gives id 0, for
     * which getString throws Resources.NotFoundException.
     */
    protected String getString(String resName) {
        return getResources().getString(getStringId(resName));
    }

    protected String getString(String resName, Object... formatArgs) {
        return getResources().getString(getStringId(resName), formatArgs);
    }

    public int getDimenId(String resName) {
        return getResourceId("dimen", resName);
    }

    protected int getColorId(String resName) {
        return getResourceId("color", resName);
    }

    protected int getDrawableId(String resName) {
        return getResourceId("drawable", resName);
    }

    /**
     * Same lookup as getStyle; both resolve names of type style.
     */
    protected int getThemeId(String resName) {
        return getResourceId("style", resName);
    }

    public int getLayoutId(String resName) {
        return getResourceId("layout", resName);
    }

    protected int getStyle(String resName) {
        return getResourceId("style", resName);
    }

    protected View findViewByName(View v, String name) {
        return v.findViewById(getResourceId("id", name));
    }

    /**
     * getIdentifier resolves the name at run time in this app's package and returns 0 when nothing
     * matches. Every name-based getter above goes through here.
     */
    protected int getResourceId(String type, String resName) {
        return getResources().getIdentifier(resName, type, getPackageName());
    }
}
