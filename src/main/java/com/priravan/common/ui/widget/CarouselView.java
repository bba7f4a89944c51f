/*
 * Horizontal carousel container: subclasses supply the layout, slot snapping and child-to-position
 * mapping through the abstract methods, while this class turns touch, D-pad and timer input into
 * horizontal offsets. Touches go through a GestureDetector whose callbacks move the layout
 * directly. On release the content is snapped into slots, using the lift-off velocity or not.
 * Animated moves run in FlingRunnable, which feeds per-frame deltas to scrollLayout and snaps when
 * done. AutoPlayRunnable posts slot jumps on a timer that touches and scrolls stop and that is
 * restarted when they end. Adapter changes set mNeedInit, so the next onLayout rebuilds the layout
 * and then runs actions queued with doAfterLayout.
 */
package com.priravan.common.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import com.priravan.common.util.LogUtils;

import java.util.LinkedList;
import java.util.List;

public abstract class CarouselView extends ViewGroup implements GestureDetector.OnGestureListener {

	/**
	 * Returned for "no item", for example by calculatePosition with an empty adapter or when a
	 * touch misses every child.
	 */
	protected static final int POSITION_NONE = -1;

	/**
	 * Milliseconds between auto-play jumps until setAutoPlayInterval changes it.
	 */
	private static final int DEFAULT_AUTO_PLAY_INTERVAL = 5000;

	public static final int PLAY_RIGHT = 1;
	public static final int PLAY_LEFT = 0;

	private OnItemClickListener mOnItemClickListener;
	private OnScrollListener mOnScrollListener;

	private AdapterDataSetObserver mDataSetObserver;
	protected BaseAdapter mAdapter;

	private boolean mScrollEnabled;
	private boolean mFlingEnabled;
	private boolean mScrollOnTapEnabled;

	private boolean mAutoPlayEnabled;
	private int mAutoPlayInterval;
	private int mAutoPlayOrientation;
	/**
	 * Slots moved per auto-play tick; setAutoPlayJumpAmount keeps it at 1 or more.
	 */
	private int mAutoPlayJumpAmount;

	/**
	 * Position and child captured on touch down or D-pad centre/enter down, and read again on
	 * tap-up or key-up to report the click.
	 */
	private int mDownTouchPosition;
	private View mDownTouchView;

	/**
	 * Duration in milliseconds of every distance-based animation started by
	 * FlingRunnable.startUsingDistance.
	 */
	private int mAnimationDuration = 400;
	private FlingRunnable mFlingRunnable = new FlingRunnable();
	private AutoPlayRunnable mAutoPlayRunnable = new AutoPlayRunnable();

	/**
	 * The UI thread's kernel id (Process.myTid), compared with the caller's in resetLayout.
	 */
	private long mUiThreadId;

	private GestureDetector mGestureDetector;

	/**
	 * True until onLayout has run layoutOnInitial; while it is true, doAfterLayout queues its
	 * actions instead of running them.
	 */
	private boolean mNeedInit = true;
	/**
	 * The first and second distinct measured widths passed to getOrientation; 0 marks a slot not
	 * yet filled.
	 */
	private int[] mSeenWidths = new int[2];
	
	/**
	 * Actions deferred by doAfterLayout; each runs once, after the next onLayout, and the list is
	 * then cleared.
	 */
	private List<Runnable> mPendingRunnablesAfterLayout = new LinkedList<Runnable>();

	protected int mItemWidth;
	protected int mItemHeight;

	/**
	 * Private copy of the previous down or move event, taken with MotionEvent.obtain and recycled
	 * before it is replaced.
	 */
	private MotionEvent mLastMotionEvent = null;
	/**
	 * Horizontal speed in pixels per millisecond between the last two touch events, used on
	 * ACTION_UP to pick the snapping mode.
	 */
	private float mVelocityX = 0;

	protected SelectionIndicator mSelectionIndicator;
	protected View mFocusedView;
	/**
	 * Adapter position of mFocusedView, or POSITION_NONE once releaseFocus runs or focus is
	 * cleared.
	 */
	protected int mFocusedPosition;

	/**
	 * Chooses how focus is shown: true moves real view focus, false only toggles the selected
	 * state.
	 */
	private boolean mChildrenFocusable = true;

	private Recycler mRecycler;

	private EdgeEffect mLeftEdge;

	private EdgeEffect mRightEdge;

	private boolean mSoundEnabled = false;

	private boolean mShowEdge = false;

	public CarouselView(Context context) {
		super(context);
		init();
	}

	public CarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CarouselView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	public int getAutoPlayInterval() {
		return mAutoPlayInterval;
	}

	public boolean isAutoPlayEnabled() {
		return mAutoPlayEnabled;
	}

	public int getAutoPlayOrientation() {
		return mAutoPlayOrientation;
	}

	public int getAutoPlayJumpAmount() {
		return mAutoPlayJumpAmount;
	}

	public boolean isFlingEnabled() {
		return mFlingEnabled;
	}

	public boolean isScrollEnabled() {
		return mScrollEnabled;
	}

	public boolean isScrollOnTapEnabled() {
		return mScrollOnTapEnabled;
	}

	public SelectionIndicator getSelectionIndicator() {
		return mSelectionIndicator;
	}

	@SuppressWarnings("unused")
	public boolean isChildrenFocusable() {
		return mChildrenFocusable;
	}

	public boolean iShowEdge() {
		return mShowEdge;
	}

	/**
	 * Moves the observer from the old adapter to the new one, so only the current adapter's
	 * changes trigger resetLayout; it does not itself reset the layout.
	 */
	public void setAdapter(BaseAdapter adapter) {
		// Clear old DataSetObserver if it's already set
		if (mAdapter != null && mDataSetObserver != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}

		mAdapter = adapter;

		// Register new DataSetObserver
		if (this.mAdapter != null) {
			mDataSetObserver = new AdapterDataSetObserver();
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
	}

	public void setAutoPlayInterval(int autoPlayInterval) {
		this.mAutoPlayInterval = autoPlayInterval;
	}

	/**
	 * Starting or stopping here is idempotent because AutoPlayRunnable guards with its own flag,
	 * so repeated calls never post two timers.
	 */
	public void setAutoPlayEnabled(boolean autoPlayEnabled) {
		this.mAutoPlayEnabled = autoPlayEnabled;

		if (mAutoPlayEnabled) {
			mAutoPlayRunnable.start();
		} else {
			mAutoPlayRunnable.stop();
		}
	}

	public void setAutoPlayOrientation(int autoPlayOrientation) {
		this.mAutoPlayOrientation = autoPlayOrientation;
	}

	public void setAutoPlayJumpAmount(int autoPlayJumpAmount) {
		this.mAutoPlayJumpAmount = autoPlayJumpAmount <= 1 ? 1 : autoPlayJumpAmount;
	}

	public void setFlingEnabled(boolean flingEnabled) {
		this.mFlingEnabled = flingEnabled;
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		this.mScrollEnabled = scrollEnabled;
	}

	public void setScrollOnTapEnabled(boolean scrollOnTapEnabled) {
		this.mScrollOnTapEnabled = scrollOnTapEnabled;
	}

	@SuppressWarnings("unused")
	public void setSelectionIndicator(SelectionIndicator selectionIndicator) {
		this.mSelectionIndicator = selectionIndicator;

		if (mSelectionIndicator != null && mAdapter != null) {
			mSelectionIndicator.setCount(mAdapter.getCount());
		}
	}

	@SuppressWarnings("unused")
	public void setOnItemClickListener(OnItemClickListener l) {
		this.mOnItemClickListener = l;
	}

	@SuppressWarnings("unused")
	public void setOnScrollListener(OnScrollListener l) {
		this.mOnScrollListener = l;
	}

	@SuppressWarnings("unused")
	public void setChildrenFocusable(boolean childrenFocusable) {
		this.mChildrenFocusable = childrenFocusable;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.mSoundEnabled = soundEnabled;
	}

	/**
	 * mShowEdge turns true only when at least one EdgeEffect exists after the null checks;
	 * setWillNotDraw(false) is needed so draw() runs and paints the glow. Disabling keeps both
	 * instances for later reuse.
	 */
	public void setEdgeEffectEnabled(boolean showEdgeEffect) {
		if (showEdgeEffect) {
			if (mLeftEdge == null) {
				mLeftEdge = EdgeEffect.createInstance(getContext());
			}
			if (mRightEdge == null) {
				mRightEdge = EdgeEffect.createInstance(getContext());
			}
			mShowEdge = mLeftEdge != null || mRightEdge != null;
			setWillNotDraw(false);
		} else {
			mShowEdge = false;
		}
	}

	private void init() {
		// Records the constructing thread's id so resetLayout can tell whether it may touch the
		// view directly.
		this.mUiThreadId = Process.myTid();
		this.mAutoPlayEnabled = false;
		this.mAutoPlayInterval = DEFAULT_AUTO_PLAY_INTERVAL;
		this.mAutoPlayOrientation = PLAY_RIGHT;
		this.mAutoPlayJumpAmount = 1;
		this.mDownTouchPosition = POSITION_NONE;
		this.mFlingEnabled = true;
		this.mScrollEnabled = true;
		this.mScrollOnTapEnabled = true;
		this.mRecycler = new Recycler();

		// This view is its own gesture listener, so onDown, onScroll, onFling and onSingleTapUp
		// below are driven from onTouchEvent.
		this.mGestureDetector = new GestureDetector(getContext(), this);
	}

	/**
	 * Guesses orientation from measured widths. The first call records the width and trusts the
	 * Configuration. A second call with a new width records it and compares. After that every
	 * width is compared with the wider of the two. For example, 1080 then 1920 make 1920 landscape
	 * and 1080 portrait.
	 */
	protected int getOrientation(int measwidth) {
		int orientation = Configuration.ORIENTATION_UNDEFINED;
		if (mSeenWidths[0] == 0) {
			Configuration config = getContext().getResources().getConfiguration();
			orientation = config.orientation;
			mSeenWidths[0] = measwidth;
		} else if (mSeenWidths[1] == 0) {
			if (mSeenWidths[0] != measwidth) {
				mSeenWidths[1] = measwidth;
				orientation = calculateOrientation(measwidth);
			} else {
				Configuration config = getContext().getResources().getConfiguration();
				orientation = config.orientation;
			}
		} else {
			orientation = calculateOrientation(measwidth);
		}

		return orientation;
	}

	private int calculateOrientation(int measwidth) {
		int orientation;
		// The wider of the two recorded widths counts as landscape; any other width counts as
		// portrait.
		int max = Math.max(mSeenWidths[0], mSeenWidths[1]);
		if (max == measwidth) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		} else {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}
		return orientation;
	}

	public static float getCenterXOf(View child) {
		return child.getLeft() + child.getWidth() / 2.0f;
	}

	public static float getCenterYOf(View child) {
		return child.getTop() + child.getHeight() / 2.0f;
	}

	protected int getContentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	protected int getContentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	protected int getContentLeft() {
		return getPaddingLeft();
	}

	protected int getContentRight() {
		return getWidth() - getPaddingRight();
	}

	protected int getContentTop() {
		return getPaddingTop();
	}

	protected int getContentBottom() {
		return getHeight() - getPaddingBottom();
	}

	protected float getContentCenterX() {
		return getContentLeft() + getContentWidth() / 2.0f;
	}

	protected float getContentCenterY() {
		return getContentTop() + getContentHeight() / 2.0f;
	}

	protected abstract void layoutOnInitial(int left, int top, int right, int bottom);

	protected abstract void layoutOnMotion(int dx);

	/**
	 * Walks children from last to first in drawing order, so where children overlap, the one drawn
	 * on top wins; returns null when no hit rect contains the point.
	 */
	protected View getTouchedView(int xTouch, int yTouch) {
		View target = null;
		int childCount = getChildCount();
		for (int i = childCount - 1; i >= 0; i--) {
			int index = getChildDrawingOrder(childCount, i);
			View child = getChildAt(index);
			Rect hitRect = getChildHitRect(index);

			if (hitRect.contains(xTouch, yTouch)) {
				target = child;
				break;
			}
		}

		return target;
	}

	/**
	 * Uses the child's layout bounds in this view's coordinates and returns null when the index
	 * has no child; subclasses may override it to shrink or grow the touch area.
	 */
	protected Rect getChildHitRect(int index) {

		Rect hitRect = null;
		View child = getChildAt(index);
		if (child != null) {
			hitRect = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
		}

		return hitRect;
	}

	protected abstract int getPositionOfChild(View child);

	/**
	 * Wraps an offset position into 0..count-1, for example count 5, current 3 and offset 4 give 7
	 * % 5 = 2. A single item always maps to 0 and an empty adapter to POSITION_NONE.
	 */
	protected int calculatePosition(int currentPosition, int offset) {
		int returnPosition = POSITION_NONE;
		int count = getItemCount();

		if (count == 0) {
			returnPosition = POSITION_NONE;
		} else if (count == 1) {
			returnPosition = 0;
		} else {
			int position = currentPosition + offset;

			if (position >= 0) {
				returnPosition = position % count;
			} else {
				// Adds whole multiples of count to lift a negative index, then wraps: count 5 and
				// position -7 give quotient 2 and a result of -7 + 10 = 3; position -5 gives 0.
				final int quotient = (-position / count) + 1;
				returnPosition = (position + (quotient * count)) % count;
			}
		}

		return returnPosition;
	}

	/**
	 * Recycled views are kept last-in first-out, so reuse hands back the most recently recycled
	 * view, or null when none is stored.
	 */
	protected void recycle(View recycledChild) {
		mRecycler.push(recycledChild);
	}

	protected View reuse() {
		return mRecycler.pull();
	}

	public abstract int getItemCount();

	protected abstract int getDistanceOnScrollIntoSlots();

	protected abstract int getDistanceOnScrollIntoSlots(float velocity);

	protected abstract int getDistanceOnScrollSlots(int slotCount);

	/**
	 * Any explicit scroll stops auto-play. The animated path gets it restarted in endFling, while
	 * the immediate path leaves it stopped.
	 */
	public void scrollUsingDistance(int dx, boolean animate) {
		if (isAutoPlayEnabled()) {
			mAutoPlayRunnable.stop();
		}

		if (animate) {
			mFlingRunnable.startUsingDistance(dx);
		} else {
			scrollLayout(dx);
		}
	}

	public void scrollIntoSlots(boolean animate) {
		if (getChildCount() == 0)
			return;

		int dx = getDistanceOnScrollIntoSlots();
		scrollUsingDistance(dx, animate);
	}

	public void scrollIntoSlots(float velocity, boolean animate) {
		if (getChildCount() == 0)
			return;

		final int distance = getDistanceOnScrollIntoSlots(velocity);
		scrollUsingDistance(distance, animate);
	}

	@SuppressWarnings("UnusedReturnValue")
	public boolean scrollToChild(View child, boolean animate) {
		if (child == null)
			return false;

		// Offset that brings the child's centre to the content centre; a child centred at 700 with
		// a content centre at 540 gives dx = -160.
		int dx = (int) (getContentCenterX() - getCenterXOf(child));
		scrollUsingDistance(dx, animate);

		return true;
	}

	public void scrollSlots(final int slotCount, boolean animate) {
		int dx = getDistanceOnScrollSlots(slotCount);
		scrollUsingDistance(dx, animate);
	}

	public void stopScroll() {
		if (mFlingRunnable != null) {
			mFlingRunnable.endFling(false);
		}
	}

	/**
	 * Forces the next onLayout to run layoutOnInitial. Off the constructing thread, the relayout
	 * is posted to the view's message queue rather than called directly.
	 */
	public void resetLayout() {
		mNeedInit = true;

		// Invalidate
		if (Process.myTid() == mUiThreadId) {
			requestLayout();
			invalidate();
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
					invalidate();
				}
			});
		}
	}

	protected void releaseFocus() {
		if (mFocusedView != null) {
			mFocusedView.setFocusable(false);
		}
		mFocusedPosition = POSITION_NONE;
	}

	public void resetAutoplay() {
		if (mAutoPlayEnabled) {
			mAutoPlayRunnable.reset();
		}
	}

	/**
	 * Before the first layout, or after resetLayout, the action waits for onLayout; otherwise it
	 * runs at once on the calling thread.
	 */
	protected void doAfterLayout(Runnable action) {
		if (mNeedInit) {
			mPendingRunnablesAfterLayout.add(action);
		} else {
			action.run();
		}
	}
	
	protected void runLayoutPendingRunnables() {		
		for (Runnable action : mPendingRunnablesAfterLayout) {
			action.run();
		}
		mPendingRunnablesAfterLayout.clear();
	}

	protected void notifyItemClick(int downTouchPosition, View downTouchView, MotionEvent motionEvent) {
		// 播放点击音效
		if (downTouchView != null && mSoundEnabled) {
			downTouchView.playSoundEffect(SoundEffectConstants.CLICK);
		}
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(downTouchPosition, downTouchView, motionEvent);
		}
	}

	protected void notifyScrollUpdate(int dx) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollUpdate(dx);
		}
	}

	protected void notifyScrollEnd() {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollEnd();
		}
	}

	private void dispatchUnpress() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).setPressed(false);
		}
		setPressed(false);
	}

	/**
	 * Scrolls by default: needScroll true also refreshes mFocusedPosition from the child.
	 */
	protected void focusChild(View view, int direction) {
		focusChild(view, direction, true);
	}

	/**
	 * Clears the old child's focus or selected state first, so at most one child shows it. With
	 * needScroll false, mFocusedPosition keeps its old value, and a null view clears both fields.
	 * Each focus change also pushes back the next auto-play jump.
	 */
	protected void focusChild(View view, int direction, boolean needScroll) {
		if (mFocusedView != null) {
			if (mChildrenFocusable) {
				mFocusedView.setFocusable(false);
			} else {
				mFocusedView.setSelected(false);
			}
		}

		if (view != null) {
			mFocusedView = view;
			if (needScroll) {
				mFocusedPosition = getPositionOfChild(mFocusedView);
			}

			resetAutoplay();

			if (mChildrenFocusable) {
				mFocusedView.setFocusable(true);
				mFocusedView.requestFocus(direction);
			} else {
				mFocusedView.setSelected(true);
			}
		} else {
			mFocusedView = null;
			mFocusedPosition = POSITION_NONE;
		}

		LogUtils.d("Focus " + mFocusedPosition);
	}

	protected abstract boolean focusNextChild();

	protected abstract boolean focusPreviousChild();

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// DPAD left/right return whatever the subclass's focus step reports. Centre/enter down and
		// up are always consumed. Up and down go straight to the superclass.
		boolean consumed = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (KeyEvent.KEYCODE_DPAD_RIGHT == event.getKeyCode()) {
				if (mSoundEnabled) {
					playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
				}
				consumed = focusNextChild();
			} else if (KeyEvent.KEYCODE_DPAD_LEFT == event.getKeyCode()) {
				if (mSoundEnabled) {
					playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
				}
				consumed = focusPreviousChild();
			} else if (KeyEvent.KEYCODE_DPAD_CENTER == event.getKeyCode() || KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {

				if (mFocusedView != null) {

					// Halts any running animation without snapping, so the pressed child stays
					// where it is until the key is released.
					mFlingRunnable.stop(false);

					mDownTouchView = mFocusedView;
					mDownTouchPosition = getPositionOfChild(mDownTouchView);
					mDownTouchView.setPressed(true);
				}

			} else if (KeyEvent.KEYCODE_DPAD_UP == event.getKeyCode()) {

				consumed = super.dispatchKeyEvent(event);
				return consumed;

			} else if (KeyEvent.KEYCODE_DPAD_DOWN == event.getKeyCode()) {
				consumed = super.dispatchKeyEvent(event);
				return consumed;
			}

			else {
				consumed = super.dispatchKeyEvent(event);
			}
		}

		else if (KeyEvent.ACTION_UP == event.getAction()) {
			if (KeyEvent.KEYCODE_DPAD_CENTER == event.getKeyCode() || KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
				// On key release the pressed child is scrolled to the centre and reported with a
				// null MotionEvent, since no touch produced the click.
				if (mDownTouchView != null) {
					mDownTouchView.setPressed(false);
					scrollToChild(mDownTouchView, true);
					notifyItemClick(mDownTouchPosition, mDownTouchView, null);
				}
				consumed = true;
			} else {
				consumed = super.dispatchKeyEvent(event);
			}
		}

		else {
			consumed = super.dispatchKeyEvent(event);
		}

		return consumed;
	}

	/**
	 * The single point where offsets reach the subclass; touch scrolls, fling frames and
	 * non-animated scrolls all pass through here and notify the scroll listener.
	 */
	protected void scrollLayout(int dx) {
		layoutOnMotion(dx);

		notifyScrollUpdate(dx);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = 0;
		int measuredHeight = 0;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Width
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			measuredWidth = 0;
		} else {
			measuredWidth = widthSize;
		}

		// Height
		if (heightMode == MeasureSpec.EXACTLY) {
			measuredHeight = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			measuredHeight = heightSize;
		}

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A change in bounds also forces a full layout, so rotation or resizing rebuilds the
		// children even without resetLayout.
		mNeedInit |= changed;
		if (mNeedInit) {
			layoutOnInitial(l, t, r, b);
			mNeedInit = false;
		}
		// Runs after layoutOnInitial, so queued actions see the rebuilt children; it also runs,
		// with an empty queue, on layouts that skip initialisation.
		runLayoutPendingRunnables();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Re-registers the observer removed in onDetachedFromWindow, so a view that is detached
		// and attached again still reacts to adapter changes.
		if (mAdapter != null && mDataSetObserver == null) {
			mDataSetObserver = new AdapterDataSetObserver();
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mAdapter != null && mDataSetObserver != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
			mDataSetObserver = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The detector runs first, so onDown, onScroll, onFling and onSingleTapUp have already
		// acted on this event before the bookkeeping below.
		boolean retValue = mGestureDetector.onTouchEvent(event);

		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {

			if (isAutoPlayEnabled()) {
				mAutoPlayRunnable.stop();
			}

			if (mLastMotionEvent != null) {
				mLastMotionEvent.recycle();
			}
			// The framework may reuse the incoming event, so a copy is kept to compute velocity
			// and over-scroll on the next move.
			mLastMotionEvent = MotionEvent.obtain(event);
			mVelocityX = 0;

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (mLastMotionEvent != null) {
				// Pixels per millisecond between this move and the previous event; for example, 30
				// px in 10 ms gives 3.0.
				mVelocityX = (event.getX() - mLastMotionEvent.getX()) / (float) (event.getEventTime() - mLastMotionEvent.getEventTime());
			} else {
				mVelocityX = 0;
			}

			if (mShowEdge && getChildCount() > 0) {
				float overScrollDeltaX = 0;
				if (mLastMotionEvent != null) {
					overScrollDeltaX = mLastMotionEvent.getX() - event.getX();
				}

				// A negative delta means the finger moved right. The pull amount is the delta as a
				// fraction of the content width, so 54 px on 1080 px gives 0.05.
				if (overScrollDeltaX < 0) {
					if (getChildAt(0).getLeft() - getPaddingLeft() > overScrollDeltaX) {
						mLeftEdge.onPull(Math.abs(overScrollDeltaX) / getContentWidth());
						postInvalidate();
					}
				} else if (overScrollDeltaX > 0) {
					if (Math.abs(getContentRight() - (getChildAt(getChildCount() - 1).getRight() + getPaddingRight())) <= overScrollDeltaX) {
						mRightEdge.onPull(Math.abs(overScrollDeltaX) / getContentWidth());
						postInvalidate();
					}
				}
			}

			if (mLastMotionEvent != null) {
				mLastMotionEvent.recycle();
			}
			mLastMotionEvent = MotionEvent.obtain(event);
		} else if (action == MotionEvent.ACTION_UP) {

			// Time from the last down or move event to lift-off; it stays at Long.MAX_VALUE if no
			// earlier event was kept, which rules out velocity snapping.
			long touchTime = Long.MAX_VALUE;
			if (mLastMotionEvent != null) {
				touchTime = event.getEventTime() - mLastMotionEvent.getEventTime();
				mLastMotionEvent.recycle();
				mLastMotionEvent = null;
			}

			// The detector has already handled this ACTION_UP, so a fling started in onFling
			// leaves the scroller running and the fling snaps itself when it ends; this branch
			// only snaps plain drags.
			if (mFlingRunnable.mScroller.isFinished()) {
				// A quick release (under 500 ms since the last move and faster than 0.2 px/ms,
				// that is 200 px/s) snaps using the velocity; slower releases snap to the nearest
				// slot.
				if (touchTime < 500 && Math.abs(mVelocityX) > 0.2f) {
					scrollIntoSlots(mVelocityX, true);
				} else {
					scrollIntoSlots(true);
				}
			}
			mVelocityX = 0;
			dispatchUnpress();

			if (isAutoPlayEnabled()) {
				mAutoPlayRunnable.start();
			}

			if (mShowEdge) {
				mLeftEdge.onRelease();
				mRightEdge.onRelease();
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			if (mLastMotionEvent != null) {
				mLastMotionEvent.recycle();
			}
			mLastMotionEvent = null;
			mVelocityX = 0;
			// A cancelled gesture snaps without velocity and restores pressed state and auto-play
			// the same way as a normal release.
			if (mFlingRunnable.mScroller.isFinished()) {
				scrollIntoSlots(true);
			}
			dispatchUnpress();

			if (isAutoPlayEnabled()) {
				mAutoPlayRunnable.start();
			}

			if (mShowEdge) {
				mLeftEdge.onRelease();
				mRightEdge.onRelease();
			}
		}

		return retValue;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// A new touch halts any running animation without snapping, so the finger takes over from
		// the current offset.
		mFlingRunnable.stop(false);

		mDownTouchView = getTouchedView((int) e.getX(), (int) e.getY());
		if (mDownTouchView != null) {
			mDownTouchPosition = getPositionOfChild(mDownTouchView);
			mDownTouchView.setPressed(true);
		} else {
			mDownTouchPosition = POSITION_NONE;
		}

		// Returning true makes the detector report the down as handled, so onTouchEvent returns
		// true and this view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		boolean consumed = false;

		if (mFlingEnabled) {
			// Velocity is negated because FlingRunnable later turns the scroller's movement back
			// into layout deltas with mLastFlingX - x.
			mFlingRunnable.startUsingVelocity((int) -velocityX);
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		boolean consumed = false;

		if (mScrollEnabled) {
			// distanceX is the previous x minus the current x, so its negation follows the finger;
			// the cast truncates before negating, dropping fractions of a pixel.
			scrollLayout((int) distanceX * -1);
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Returns false when the touch began outside every child, so no click is reported.
		boolean consumed = true;

		if (mDownTouchView != null) {
			if (this.mScrollOnTapEnabled) {
				scrollToChild(mDownTouchView, true);
			}
			notifyItemClick(mDownTouchPosition, mDownTouchView, e);
		} else {
			consumed = false;
		}
		return consumed;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (mShowEdge) {
			boolean needsInvalidate = false;
			// Rotating 270 degrees and translating draws the glow along the left edge; the size is
			// given as (content height, full width) because the canvas axes are swapped.
			if (!mLeftEdge.isFinished()) {
				final int restoreCount = canvas.save();
				final int height = getHeight() - getPaddingTop() - getPaddingBottom();
				final int width = getWidth();

				canvas.rotate(270);
				canvas.translate(-height + getPaddingTop(), 0);
				mLeftEdge.setSize(height, width);
				needsInvalidate |= mLeftEdge.draw(canvas);
				canvas.restoreToCount(restoreCount);
			}
			if (!mRightEdge.isFinished()) {
				final int restoreCount = canvas.save();
				final int width = getWidth();
				final int height = getHeight() - getPaddingTop() - getPaddingBottom();

				canvas.rotate(90);
				canvas.translate(-getPaddingTop(), -width);
				mRightEdge.setSize(height, width);
				needsInvalidate |= mRightEdge.draw(canvas);
				canvas.restoreToCount(restoreCount);
			}
			// While either glow is still animating, another frame is requested so it can fade out.
			if (needsInvalidate) {
				postInvalidate();
			}
		}
	}

	/**
	 * Both callbacks only call resetLayout, so any data change rebuilds the layout on the next
	 * pass.
	 */
	class AdapterDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			resetLayout();
		}

		@Override
		public void onInvalidated() {
			resetLayout();
		}
	}

	/**
	 * Carries the auto-play flag across state saving as a single byte after the superclass state;
	 * the byte order must match between the constructor and writeToParcel.
	 */
	static class SavedState extends BaseSavedState {
		boolean autoPlayEnabled;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public SavedState(Parcel in) {
			super(in);
			autoPlayEnabled = in.readByte() != 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeByte((byte) (autoPlayEnabled ? 1 : 0));
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * Drives animated scrolls frame by frame. Each run() asks the Scroller for the current x and
	 * passes the change since the previous frame to scrollLayout, until the Scroller finishes and
	 * endFling snaps into slots.
	 */
	private class FlingRunnable implements Runnable {

		private Scroller mScroller;
		/**
		 * Scroller x at the previous frame; run() turns the difference into a layout delta.
		 */
		private int mLastFlingX;

		public FlingRunnable() {
			mScroller = new Scroller(getContext());
		}

		/**
		 * Removing posted frames first keeps two animations from stepping the layout at once.
		 */
		private void startCommon() {
			removeCallbacks(this);
		}

		public void startUsingVelocity(int initialVelocity) {
			if (initialVelocity == 0)
				return;

			startCommon();

			// A negative velocity starts at Integer.MAX_VALUE so x can fall without hitting the
			// minimum of 0; a positive one starts at 0 with room up to Integer.MAX_VALUE.
			int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
			mLastFlingX = initialX;
			mScroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
			post(this);
		}

		public void startUsingDistance(int distance) {
			startCommon();

			mLastFlingX = 0;

			if (distance == 0)
				return;

			// The scroller runs from 0 to -distance, so the deltas mLastFlingX - x add up to
			// +distance; for example, 120 gives x ending at -120 and 120 pixels of layout motion.
			mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);
			post(this);
		}

		public void stop(boolean scrollToSlots) {
			removeCallbacks(this);
			endFling(scrollToSlots);
		}

		/**
		 * Snapping, when asked for, starts a fresh distance animation before auto-play is
		 * restarted and the scroll-end listener is told.
		 */
		private void endFling(boolean scrollToSlots) {
			mScroller.forceFinished(true);

			if (scrollToSlots) {
				scrollIntoSlots(true);
			}

			if (isAutoPlayEnabled()) {
				mAutoPlayRunnable.start();
			}

			notifyScrollEnd();
		}

		@Override
		public void run() {

			// With no items there is nothing to move, so the animation ends at once and falls back
			// to snapping.
			if (getItemCount() == 0) {
				endFling(true);
				return;
			}

			Scroller scroller = mScroller;
			boolean more = scroller.computeScrollOffset();
			int x = scroller.getCurrX();

			// Flip sign to convert finger direction to list items direction
			int delta = mLastFlingX - x;

			scrollLayout(delta);

			if (more) {
				mLastFlingX = x;
				post(this);
			} else {
				endFling(true);
			}
		}
	}

	/**
	 * Posts itself every mAutoPlayInterval ms while mShouldAutoPlay is set; the flag keeps start
	 * and stop idempotent and lets a tick already queued do nothing after stop.
	 */
	private class AutoPlayRunnable implements Runnable {

		private boolean mShouldAutoPlay = false;

		public AutoPlayRunnable() {
		}

		public void start() {
			if (!mShouldAutoPlay) {
				mShouldAutoPlay = true;
				postDelayed(this, mAutoPlayInterval);
			}
		}

		public void stop() {
			if (mShouldAutoPlay) {
				removeCallbacks(this);
				mShouldAutoPlay = false;
			}
		}

		/**
		 * Only reschedules while running, pushing the next jump a full interval away from now.
		 */
		public void reset() {
			if (mShouldAutoPlay) {
				removeCallbacks(this);
				postDelayed(this, mAutoPlayInterval);
			}
		}

		@Override
		public void run() {
			if (mShouldAutoPlay) {

				releaseFocus();

				// PLAY_RIGHT passes a negative slot count and PLAY_LEFT a positive one; any other
				// orientation value skips the jump but keeps the timer going.
				if (mAutoPlayOrientation == PLAY_RIGHT) {
					scrollSlots(-mAutoPlayJumpAmount, true);
				} else if (mAutoPlayOrientation == PLAY_LEFT) {
					scrollSlots(mAutoPlayJumpAmount, true);
				}

				postDelayed(this, mAutoPlayInterval);
			}
		}
	}

	@SuppressWarnings({"EmptyMethod", "unused"})
	public interface OnItemClickListener {
		void onItemClick(int downTouchPosition, View downTouchView, MotionEvent motionEvent);
	}

	@SuppressWarnings({"EmptyMethod", "unused"})
	public interface OnScrollListener {
		void onScrollUpdate(int dx);

		void onScrollEnd();
	}

	/**
	 * Holds detached child views for reuse; null views are ignored, so pull returning null always
	 * means the stack is empty.
	 */
	private static class Recycler {

		private List<View> mRecycledViews = new LinkedList<View>();

		Recycler() {
		}

		public void push(View recycledView) {
			if (recycledView != null) {
				mRecycledViews.add(0, recycledView);
			}
		}

		public View pull() {
			return mRecycledViews.size() > 0 ? mRecycledViews.remove(0) : null;
		}
	}
}
