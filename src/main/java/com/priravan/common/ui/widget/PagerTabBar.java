/*
 * A tab strip built on CoverFlow that keeps its tabs and a ViewPager scrolling together in both
 * directions. With repeat on, most overrides defer to the superclass carousel; with repeat off,
 * the bar lays out one child per adapter item in equal-width slots. It then tracks the selector's
 * left edge in mSelectorCurrentLocation, which drives selection, scroll distances and selector
 * drawing. Pager scrolls arrive in onPageScrolled and scroll the bar, while the bar's own scrolls
 * arrive in onScrollUpdate and onScrollEnd and move the pager. mIsActionFromPager and
 * mIsActionFromTab are set around each forwarded call so the callback it triggers is not sent
 * back.
 */
package com.priravan.common.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;

import com.priravan.common.util.LogUtils;

public class PagerTabBar extends CoverFlow implements 
		CarouselView.OnScrollListener,
		ViewPager.OnPageScrollListener {
	
	public interface OnTabSelectListener {
		void onTabSelected(int position);
	}

	private boolean mShouldRepeat = true;
	private Drawable mSelector;
	private ViewPager mViewPager;
	private boolean mIsActionFromPager = false;
	private boolean mIsActionFromTab = false;
	private OnTabSelectListener mOnTabSelectListener;
	/**
	 * Left edge of the selector in content pixels when repeat is off; layoutOnMotion keeps it
	 * between minus half a slot and the content width minus half a slot.
	 */
	private int mSelectorCurrentLocation;
	/**
	 * Forces a full non-repeat rebuild on the first layout; after that, onLayout rebuilds only
	 * when the bounds change.
	 */
	private boolean mLayoutNeedInit = true;
	private boolean mScaleSelector = true;
	
	public PagerTabBar(Context context) {
		super(context);
	}
	
	public boolean isRepeat() {
		return mShouldRepeat;
	}
	
	public void setRepeat(boolean shouldRepeat) {
		mShouldRepeat = shouldRepeat;
		requestLayout();
	}
	
	public void setSelector(Drawable drawable) {
		mSelector = drawable;
		invalidate();
	}
	
	/**
	 * The old pager is detached only when its listener is this bar, so a listener installed by
	 * someone else on that pager stays in place.
	 */
	public void setViewPager(ViewPager pager) {
		if ((mViewPager != null) && 
				(mViewPager.getOnPageScrollListener() == this)) {
			mViewPager.setOnPageScrollListener(null);
			this.setOnScrollListener(null);
		}
		
		mViewPager = pager;
		
		if (mViewPager != null) {
			mViewPager.setOnPageScrollListener(this);
			this.setOnScrollListener(this);
		}
	}
	
	public void setOnTabSelectListener(OnTabSelectListener l) {
		mOnTabSelectListener = l;
	}
	
	public void setScaleSelector(boolean shouldScale) {
		mScaleSelector = shouldScale;
	}
	
	/**
	 * Deferred so the scroll uses laid-out slot widths; in non-repeat mode onLayout runs the
	 * queued runnables after building the children.
	 */
	public void selectTab(final int tabIndex, final boolean notifyListener) {
		doAfterLayout(new Runnable() {
			public void run() {
				scrollToPosition(tabIndex, true);
				if (notifyListener && mOnTabSelectListener != null) {
					mOnTabSelectListener.onTabSelected(tabIndex);
				}
			}
		});
	}
	
	/**
	 * Rounds the selector location to the nearest slot and treats the child index as the item
	 * position, since non-repeat layout adds one child per item. With 4 items and width 400,
	 * location 160 gives 1.6+0.5, so slot 2; location 360 gives 4.1, and modulo 4 wraps to slot 0.
	 */
	private void refreshSelection() {
		int count = getItemCount();
		if (count > 0) {
			int newSelection = (int) (
					(float)count * mSelectorCurrentLocation / getContentWidth() + 0.5f) % count;
			selectChild(newSelection, getChildAt(newSelection));
		} else {
			selectChild(-1, null);
		}
	}
	
	@Override
	protected void notifyItemClick(int position, View view, MotionEvent event) {
		super.notifyItemClick(position, view, event);
		if (mOnTabSelectListener != null) {
			mOnTabSelectListener.onTabSelected(position);
		}
	}
	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// In non-repeat mode the superclass transformation is skipped and t is left as passed in.
		return mShouldRepeat ? super.getChildStaticTransformation(child, t) : true ;
	}
	
	@Override
	protected Rect getChildHitRect(int childIndex) {
		// Non-repeat children sit in plain slots, so the child's own hit rect is enough.
		if (mShouldRepeat) {
			return super.getChildHitRect(childIndex);
		} else {
			Rect hitRect = new Rect();
			View child = getChildAt(childIndex);
			child.getHitRect(hitRect);
			return hitRect;
		}
	}
	
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		return mShouldRepeat ? super.getChildDrawingOrder(childCount, i) : i;
	}
	
	@Override
	public boolean scrollToChild(View child, boolean smoothScroll) {
		if (mShouldRepeat) {
			return super.scrollToChild(child, smoothScroll);
		} else {
			if (child != null) {
				int scrollDistance = child.getLeft() - mSelectorCurrentLocation;
				scrollUsingDistance(scrollDistance, smoothScroll);
			} else {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void scrollToPosition(float position, boolean smoothScroll) {
		if (mShouldRepeat) {
			super.scrollToPosition(position, smoothScroll);
		} else {
			int count = getItemCount();
			if (count != 0) {
				int scrollDistance = - mSelectorCurrentLocation + 
						(int) (getContentWidth() * position / count);
				scrollUsingDistance(scrollDistance, smoothScroll);
			}
		}
	}
	
	@Override
	protected int getDistanceOnScrollIntoSlots() {
		return mShouldRepeat ?
				super.getDistanceOnScrollIntoSlots() :
				mSelectedView == null ?
						0 : mSelectedView.getLeft() - mSelectorCurrentLocation;
	}
	
	@Override
	protected int getDistanceOnScrollIntoSlots(float initialVelocity) {
		return mShouldRepeat ?
				super.getDistanceOnScrollIntoSlots(initialVelocity) :
				mSelectedView == null ?
						0 : mSelectedView.getLeft() - mSelectorCurrentLocation;
	}

	@Override
	protected int getDistanceOnScrollSlots(int amount) {
		int distanceOnScrollSlots = 0;
		if (mShouldRepeat) {
			distanceOnScrollSlots = super.getDistanceOnScrollSlots(amount);
		} else {
			int count = getItemCount();
			if (count > 0) {
				distanceOnScrollSlots = amount * getContentWidth() / count;
			}
		}
		return distanceOnScrollSlots;
	}
	
	@Override
	protected int getPositionOfChild(View child) {
		return mShouldRepeat ?
				super.getPositionOfChild(child) :
				this.getItemCount() > 0 ?
						(child.getLeft() / (getContentWidth() / getItemCount())) :
						-1;
	}
	
	/**
	 * Recycles every child, then measures each adapter view to exactly w wide and places the views
	 * side by side from x 0. Integer division leaves a remainder, which the last slot absorbs:
	 * width 403 with 4 items gives slots of 100, and the last one spans 300 to 403.
	 */
	private void layoutNonRepeat(int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = count - 1; i >= 0; i--) {
			recycle(getChildAt(i));
		}
		if (mSelectedView != null) {
			mSelectedView.setSelected(false);
		}
		removeAllViewsInLayout();

		count = getItemCount();
		if (count > 0) {
			int contentW = r - getPaddingRight() - l - getPaddingLeft();
			int contentH = b - getPaddingBottom() - t - getPaddingTop();
			mLeftEdgePosition = 0;
			mRightEdgePosition = count - 1;

			int w = count > 0 ? (contentW / count) : 0;
			LogUtils.e("w = " + w);
			int h = 0;
			for (int i = 0 ; i < count ; i++) {
				View reuseView = reuse();
				View child = mAdapter.getView(i, reuseView, this);
				if (child != null) {
					// A view the adapter did not reuse goes back to the recycler.
					if (child != reuseView) {
						recycle(reuseView);
					}

					LayoutParams lp = (LayoutParams) child.getLayoutParams();
					if (lp == null) {
						lp = (LayoutParams) generateDefaultLayoutParams();
						child.setLayoutParams(lp);
					}

					int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
					int childHeightMeasureSpec;
					// Fixed heights and MATCH_PARENT are measured exactly, and any other negative
					// value gives a height of 0.
					if (lp.height >= 0) {
						h = lp.height;
						childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
					} else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
						h = contentH;
						childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
					} else if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
						// WRAP_CONTENT is capped at the bar's measured height, and the height
						// actually used is read back after measuring.
						childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
					} else {
						h = 0;
						childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
					}
					child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
					
					if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
						h = child.getMeasuredHeight();
					}

					int childL = i * w;
					int childR = i < count - 1 ? (i + 1) * w : contentW;
					int childT = getContentTop();
					int childB = childT + h;
					LogUtils.e(child + ": " + childL + ", " + childT + ", " + childR + ", " + childB);
					child.layout(childL, childT, childR, childB);
					addViewInLayout(child, -1, lp);
				}
			}
			// With no previous selection the first tab is selected; the selector then starts at
			// that slot's left edge.
			if (mSelectedPosition == -1) {
				mSelectedPosition = 0;
				mSelectedView = getChildAt(0);
			}
			mSelectorCurrentLocation = mSelectedPosition * w;
			mSelectedView = getChildAt(mSelectedPosition);
			mSelectedView.setSelected(true);
			invalidate();
		} else {
			mSelectedPosition = -1;
			mRightEdgePosition = -1;
			mLeftEdgePosition = -1;
			mSelectorCurrentLocation = 0;
			mSelectedView = null;
			invalidate();
		}
	}
	
	@Override
	protected void layoutOnMotion(int deltaX) {
		if (mShouldRepeat) {
			super.layoutOnMotion(deltaX);
		} else {
			// Wraps the moved selector location modulo the content width, shifted by half a slot
			// so the wrap happens at slot centres. With width 400 and 4 items (half 50), location
			// 350 moved +100 gives temp 500, so 100 and location 50. Location 0 moved -60 gives
			// temp -10, so 390 and location 340, which refreshSelection maps to slot 3.
			int contentW = getContentWidth();
			int halfItemWidth = contentW / (getItemCount() * 2);
			int temp = halfItemWidth + (mSelectorCurrentLocation + deltaX);
			if (temp >= 0) {
				temp = temp % getContentWidth();
			} else {
				temp = contentW - ((-temp) % contentW);
			}
			mSelectorCurrentLocation = temp - halfItemWidth;
			refreshSelection();
			invalidate();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mShouldRepeat) {
			super.onLayout(changed, l, t, r, b);
		} else {
			// A bounds change is OR-ed in so a rebuild requested earlier is not lost.
			mLayoutNeedInit |= changed;
			if (mLayoutNeedInit) {
				mLayoutNeedInit = false;
				layoutNonRepeat(l, t, r, b);
			}
			runLayoutPendingRunnables();
		}
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		// Drawn before the children, so the selector sits beneath them. Its width is the selected
		// child's width or the drawable's own, and its height is always intrinsic. It is centred
		// on the content in repeat mode and on the selector slot otherwise.
		if ((mSelector != null) && (mSelectedPosition != -1) && 
				(mSelectedView != null)) {
			int w, h;
			if (mScaleSelector) {
				w = mSelectedView.getWidth();
			} else {
				w = mSelector.getIntrinsicWidth();
			}
			h = mSelector.getIntrinsicHeight();
			int l;
			if (mShouldRepeat) {
				l = (int)(getContentCenterX() - w / 2.0f);
			} else {
				l = mSelectorCurrentLocation + 
						(int) ((mSelectedView.getWidth() - w) / 2.0f);
			}
			int t = getContentTop();
			int r = l + w;
			int b = t + h;
			mSelector.setBounds(l, t, r, b);
			mSelector.draw(canvas);
		}
		super.dispatchDraw(canvas);
	}
	
	@Override
	public void onPageScrolled(int currentPosition, int offsetPixels,
			int pageWidth) {
		// Skipped while the bar itself is driving the pager; the flag set here stops
		// onScrollUpdate from pushing this motion back into the pager.
		if (!mIsActionFromTab) {
			mIsActionFromPager = true;
			scrollToPosition(currentPosition + 
					(float) offsetPixels / pageWidth, false);
			mIsActionFromPager = false;
		}
	}

	@Override
	public void onScrollUpdate(int deltaX) {
		if (!mIsActionFromPager && mViewPager != null) {
			mIsActionFromTab = true;
			// Repeat mode moves the pager by -columnCount * deltaX. Otherwise one bar slot maps to
			// one page: with a pager width of 1080, 5 tabs, a bar width of 1080 and deltaX 20, the
			// pager moves 100 px.
			int pagerDx = isRepeat() ?
					(-(int) getColumnCount() * deltaX) :
					(mViewPager.getWidth() * getItemCount() * deltaX / getWidth());
			mViewPager.scrollBy(pagerDx, 0);
			mIsActionFromTab = false;
		}
	}

	@Override
	public void onScrollEnd() {
		if (!mIsActionFromPager && mViewPager != null) {
			mIsActionFromTab = true;
			// When the bar settles, the pager jumps to the selected tab without animation.
			mViewPager.selectPage(getSelection(), false);
			mIsActionFromTab = false;
		}
	}
	
	@Override
	protected boolean focusNextChild() {
		if (mShouldRepeat) {
			return super.focusNextChild();
		} else {
			boolean handled = true;
			// Returns false only when there is no focused view or it is already on the last item;
			// focusability moves with the focus so only one child is focusable.
			if (mFocusedView != null && mFocusedPosition < getItemCount() - 1) {
				mFocusedPosition = calculatePosition(mFocusedPosition, 1);
				int currentFocusedChildIndex = indexOfChild(mFocusedView);
				if (currentFocusedChildIndex < getChildCount() - 1) {
					View oldFocusedView = mFocusedView;
					mFocusedView = getChildAt(currentFocusedChildIndex + 1);
					mFocusedView.setFocusable(true);
					if (oldFocusedView != null) {
						oldFocusedView.setFocusable(false);
					}
					resetAutoplay();
					mFocusedView.requestFocus(FOCUS_RIGHT);
				}
			} else {
				handled = false;
			}
			return handled;
		}
	}
	
	@Override
	protected boolean focusPreviousChild() {
		if (mShouldRepeat) {
			return super.focusPreviousChild();
		} else {
			boolean handled = true;
			// Mirror of focusNextChild: returns false when there is no focused view or it is
			// already on the first item.
			if (mFocusedView != null && mFocusedPosition > 0) {
				mFocusedPosition = calculatePosition(mFocusedPosition, -1);
				int currentFocusedChildIndex = indexOfChild(mFocusedView);
				if (currentFocusedChildIndex > 0) {
					View oldFocusedView = mFocusedView;
					mFocusedView = getChildAt(currentFocusedChildIndex - 1);
					mFocusedView.setFocusable(true);
					if (oldFocusedView != null) {
						oldFocusedView.setFocusable(false);
					}
					resetAutoplay();
					mFocusedView.requestFocus(FOCUS_LEFT);
				}
			} else {
				handled = false;
			}
			return handled;
		}
	}
	
	@Override
	protected int calculatePosition(int currentPosition, int offset) {
		int dest;
		if (mShouldRepeat) {
			dest = super.calculatePosition(currentPosition, offset);
		} else {
			// Without wrap-around, the target is clamped to between 0 and itemCount inclusive.
			dest = currentPosition + offset;
			int itemCount = getItemCount();
			if (dest > itemCount) {
				dest = itemCount;
			} else if (dest < 0) {
				dest = 0;
			}
		}
		return dest;
	}
	
}
