/*
 * A ListView that draws a section header pinned over its top rows and can be dragged past its
 * first or last row with an elastic spring-back. Layout and scroll callbacks call
 * configurePinnedHeader, which finds the first row not covered by the top overlay and asks a
 * SectionIndexer-driven state check whether the header is hidden, shown or pushed up by the next
 * section. It then positions the header and reports the row and an alpha to a listener, and
 * dispatchDraw paints it above the rows. When header or footer overscroll is enabled, onTouchEvent
 * turns finger motion into the view's own scroll offset, and on release a Scroller animation
 * returns that offset to zero. Touches that start on a visible pinned header are intercepted and
 * turned into header clicks.
 */
package com.priravan.common.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.SectionIndexer;

import com.priravan.common.util.LogUtils;

public class SectionListView extends ListView {
    /**
     * Values returned by getPinnedHeaderState and switched on in configurePinnedHeader.
     */
    public static final int PINNED_HEADER_GONE = 0;
    public static final int PINNED_HEADER_VISIBLE = 1;
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    private View mPinnedHeaderView;
    /**
     * The specs last passed to onMeasure, kept so measurePinnedHeader can measure the header
     * against them later; -1 until the first measure.
     */
    private int mWidthMeasureSpec = -1;
    private int mHeightMeasureSpec = -1;
    /**
     * Set by configurePinnedHeader and read by dispatchDraw and onInterceptTouchEvent, so the
     * header is drawn and clickable only after a configure pass found it shown.
     */
    private boolean mPinnedHeaderViewVisible;
    private int mPinnedHeaderViewWidth;
    private int mPinnedHeaderViewHeight;
    private SectionIndexer mSectionIndexer;
    /**
     * When true the pinned header sits just below the top overlay's measured height instead of at
     * the view's top edge.
     */
    private boolean mPinnedBelowOverlay = true;
    private View mTopOverlay;
    private View mBottomOverlay;
    /**
     * Fallback height used by getBottomOverlayHeight when no bottom overlay is measured or it
     * measures zero.
     */
    private int mBottomOverlayHeight;
    private OnPinnedHeaderChangeListener mOnPinnedHeaderChangeListener;
    private boolean mHeaderOverscrollable = false;
    private boolean mFooterOverscrollable = false;
    private Scroller mOverScroller;
    private int mTouchSlop;
    /**
     * SCROLL until a move passes the touch slop after DOWN, then OVERSCROLL for the rest of the
     * gesture.
     */
    private TouchState mTouchState = TouchState.SCROLL;
    /**
     * mMotionY is the DOWN y used for the slop test; mLastMotionY is the last applied y, kept as a
     * float so sub-pixel remainders carry over.
     */
    private int mMotionY;
    private float mLastMotionY;
    /**
     * One-shot flags set when a gesture enters OVERSCROLL; they make the next header or footer
     * overscroll first snap the rows flush with the edge.
     */
    private boolean mClearHeaderOffset = false;
    private boolean mClearFooterOffset = false;
    /**
     * Gates onScroll so the header is not configured before the first layout.
     */
    private boolean mEverLayouted = false;

    private OnScrollHidePopupListener mScrollHidePopupListener;

    /**
     * Runs the spring-back frames on the looper of the thread that constructed the view.
     */
    private final Handler mHandler = new Handler();

    /**
     * Per-edge flags for canNotScrollDown and canNotScrollUp remembering that the previous move
     * already met the edge condition; mLastEdgeY is the y of the last move that was not passed on
     * through scrollOffset.
     */
    private boolean mLastIsJointedAtHeader = false;
    private boolean mLastIsJointedAtFooter = false;
    private int mLastEdgeY = 0;

    public SectionListView(Context context) {
        super(context);
        initSectionListView();
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSectionListView();
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSectionListView();
    }

    public interface OnPinnedHeaderChangeListener {
        void onConfigurePinnedHeader(View header, int position, int alpha);
    }

    public interface OnScrollHidePopupListener {
        void onScrollChange();
    }

    /**
     * Zero when no top overlay is set; otherwise the height from its last measure, which onLayout
     * refreshes through measureOverlay.
     */
    public int getTopOverlayHeight() {
        int height = 0;
        if (mTopOverlay != null) {
            height = mTopOverlay.getMeasuredHeight();
        }
        return height;
    }

    /**
     * A measured height wins over the fallback; e.g. an unset overlay with
     * setBottomOverlayHeight(60) reports 60.
     */
    public int getBottomOverlayHeight() {
        int height = 0;
        if (mBottomOverlay != null) {
            height = mBottomOverlay.getMeasuredHeight();
        }
        if (height == 0 && mBottomOverlayHeight != 0) {
            height = mBottomOverlayHeight;
        }

        return height;
    }

    /**
     * Negative while pulled past the top and positive while pulled past the bottom, since
     * overscroll moves the view's own scroll offset.
     */
    public int getOverScrollY() {
        return getScrollY();
    }

    /**
     * Counts what getAdapter returns, so header and footer views added to the list are included;
     * zero with no adapter.
     */
    private int getItemCount() {
        int itemCount = 0;
        final ListAdapter adapter = getAdapter();
        if (adapter != null) {
            itemCount = adapter.getCount();
        }
        return itemCount;
    }

    public void setPinnedBelowOverlay(boolean b) {
        mPinnedBelowOverlay = b;
    }

    /**
     * With this and footer overscroll both off, onTouchEvent leaves all touch scrolling to
     * ListView.
     */
    public void setHeaderOverscrollable(boolean b) {
        mHeaderOverscrollable = b;
    }

    public void setTopOverlay(View topOverlay) {
        mTopOverlay = topOverlay;
    }

    public void setFooterOverscrollable(boolean b) {
        mFooterOverscrollable = b;
    }

    public void setBottomOverlay(View bottomOverlay) {
        mBottomOverlay = bottomOverlay;
    }

    public void setBottomOverlayHeight(int height) {
        mBottomOverlayHeight = height;
    }

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        mSectionIndexer = sectionIndexer;
    }

    public void setOnPinnedHeaderChangeListener(OnPinnedHeaderChangeListener l) {
        mOnPinnedHeaderChangeListener = l;
    }

    public void setOnPinnedHeaderClickListener(OnPinnedHeaderClickListener l) {
        mOnPinnedHeaderClickListener = l;
    }

    /**
     * Wraps a non-null listener so the popup-hide listener fires when the user begins a touch
     * scroll, before forwarding each callback unchanged; null clears the listener.
     */
    @Override
    public void setOnScrollListener(final OnScrollListener listener) {
        if (listener == null) {
            super.setOnScrollListener(null);
        } else {
            super.setOnScrollListener(new OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        notifyHidePopup();
                    }
                    listener.onScrollStateChanged(view, scrollState);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {

                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            });

        }
    }

    public void setOnScrollHidePopupListener(OnScrollHidePopupListener listener) {
        mScrollHidePopupListener = listener;
    }

    private void initSectionListView() {
        // The Scroller drives spring-back; the touch slop sets how far a finger must move before
        // overscroll starts.
        mOverScroller = new Scroller(getContext(), new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * Fading edges are turned off while a header is set, and requestLayout makes onMeasure and
     * onLayout measure and place the new header.
     */
    public void setPinnedHeaderView(View view) {
        mPinnedHeaderView = view;

        if (mPinnedHeaderView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /**
     * Decides the header state for a content position, that is, a list position minus header
     * views. Returns GONE with no header, no indexer, an empty list or a position outside the
     * content range, which loses its last slot when a bottom overlay has height.
     */
    private int getPinnedHeaderState(int position) {
        int res = PINNED_HEADER_GONE;
        if (mPinnedHeaderView == null) {
            return res;
        }
        int minPosition = 0;
        int maxPosition = getContentItemCount() - 1;
        if (getBottomOverlayHeight() != 0) {
            maxPosition = maxPosition - 1;
        }
        if (position < minPosition || position > maxPosition) {
            return res;
        }
        if (getCount() == 0 || mSectionIndexer == null) {
            return res;
        }
        // Index of this position among the attached child views; e.g. 1 header view, first visible
        // list position 3 and position 5 give child 3.
        final int childIndex = position + getHeaderViewsCount() - getFirstVisiblePosition();
        int pinnedHeaderTop = getPinnedHeaderTop();
        // A first content row whose on-screen top is at or below the header top means nothing is
        // pinned yet.
        if (position == minPosition) {
            final View firstView = getChildAt(childIndex);
            if (firstView != null
                    && firstView.getBottom() - getScrollY() >= firstView.getHeight()
                            + pinnedHeaderTop) {
                return res;
            }
        }
        // The last content row pushes the header up once its bottom reaches the header's bottom.
        if (position == maxPosition) {
            final View lastView = getChildAt(childIndex);
            if (lastView != null
                    && lastView.getBottom() - getScrollY() <= mPinnedHeaderView.getMeasuredHeight()
                            + pinnedHeaderTop) {
                return PINNED_HEADER_PUSHED_UP;
            }
        }
        // The row just before the next section's first position is the last of its section; e.g. a
        // next section starting at 12 makes position 11 PUSHED_UP. A -1 from getPositionForSection
        // skips this test.
        int section = mSectionIndexer.getSectionForPosition(position);
        int nextSectionPosition = mSectionIndexer.getPositionForSection(section + 1);
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return PINNED_HEADER_PUSHED_UP;
        }

        // A row that opens a new section hides the header while its top is still below the header
        // top.
        int prevSection = mSectionIndexer.getSectionForPosition(position - 1);
        if (prevSection != -1 && section == prevSection + 1) {
            final View firstView = getChildAt(childIndex);
            if (firstView.getTop() - getScrollY() > pinnedHeaderTop) {
                return res;
            }
        }
        return PINNED_HEADER_VISIBLE;
    }

    /**
     * The specs are stored before measuring the header because measurePinnedHeader reuses them
     * outside this call.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidthMeasureSpec = widthMeasureSpec;
        mHeightMeasureSpec = heightMeasureSpec;
        measurePinnedHeader();
    }

    /**
     * Gives the header list layout params (full width, wrap height) if it has none, measures it as
     * a child against the stored specs and caches its size for layoutPinnedHeader. An
     * ArrayIndexOutOfBoundsException from measuring is logged and the header's last measured size
     * is cached instead.
     */
    private void measurePinnedHeader() {
        if (mPinnedHeaderView == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = mPinnedHeaderView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        mPinnedHeaderView.setLayoutParams(layoutParams);
        try {
            measureChild(mPinnedHeaderView, mWidthMeasureSpec, mHeightMeasureSpec);
        } catch (ArrayIndexOutOfBoundsException e) {
            LogUtils.e(e);
        }
        mPinnedHeaderViewWidth = mPinnedHeaderView.getMeasuredWidth();
        mPinnedHeaderViewHeight = mPinnedHeaderView.getMeasuredHeight();
    }

    /**
     * Remeasures the header and lays it out again at its current bounds, so changed header content
     * is re-laid without moving it.
     */
    public void layoutPinnedHeader() {
        measurePinnedHeader();
        if (mPinnedHeaderView != null) {
            mPinnedHeaderView.layout(mPinnedHeaderView.getLeft(), mPinnedHeaderView.getTop(),
                    mPinnedHeaderView.getRight(), mPinnedHeaderView.getBottom());
        }
    }

    /**
     * On-screen top of the resting header: below the top overlay when mPinnedBelowOverlay is set,
     * else zero.
     */
    private int getPinnedHeaderTop() {
        return mPinnedBelowOverlay ? getTopOverlayHeight() : 0;
    }

    /**
     * Callers pass getScrollY() plus any push-up shift, because child bounds are in scrolled
     * coordinates and the header must stay put on screen while the view is overscrolled; e.g. top
     * overlay 50 and scrollY -30 give a layout top of 20, which shows at 50.
     */
    private void layoutPinnedHeader(int offset) {
        if (mPinnedHeaderView == null) {
            return;
        }

        mPinnedHeaderView.layout(0, getPinnedHeaderTop() + offset, mPinnedHeaderViewWidth,
                getPinnedHeaderTop() + offset + mPinnedHeaderViewHeight);
    }

    /**
     * Recomputes header visibility and position from the current children. It runs after layout,
     * from onScroll and on every overscroll or spring-back step, each time relaying the header
     * only when its on-screen top differs from the wanted one.
     */
    public void configurePinnedHeader() {
        if (mPinnedHeaderView == null) {
            return;
        }
        int firstVisiblePosition = getFirstVisiblePosition();
        int pushUpOffset;
        // Converts to a content position and, below, advances it by the number of rows hidden
        // behind the top overlay; e.g. first visible 3 with 1 header view and two covered rows
        // gives 4.
        firstVisiblePosition = getAdjustPosition(firstVisiblePosition);
        int index = 0;
        int childCount = getChildCount();
        int topOverlayHeight = mPinnedBelowOverlay ? getTopOverlayHeight() : 0;
        boolean foundTopItem = false;
        // find the first child that is not hidden by the top overlay
        for (; index < childCount; index++) {
            View child = getChildAt(index);
            if (child.getBottom() - getScrollY() > topOverlayHeight) {
                foundTopItem = true;
                break;
            }
        }
        // No child reaches below the overlay, so there is no row to label and the header is
        // hidden.
        if (!foundTopItem) {
            mPinnedHeaderViewVisible = false;
            return;
        }
        firstVisiblePosition += index;
        int state = getPinnedHeaderState(firstVisiblePosition);
        switch (state) {
            case PINNED_HEADER_GONE:
                mPinnedHeaderViewVisible = false;
                break;

            // VISIBLE draws the header opaque at its resting place.
            case PINNED_HEADER_VISIBLE:
                measurePinnedHeader();
                if (mPinnedHeaderView.getTop() - getScrollY() != getPinnedHeaderTop()) {
                    layoutPinnedHeader(getScrollY());
                }
                mPinnedHeaderViewVisible = true;
                mOnPinnedHeaderChangeListener.onConfigurePinnedHeader(mPinnedHeaderView,
                        firstVisiblePosition, 255);
                break;

            case PINNED_HEADER_PUSHED_UP:
                // index is the first uncovered child, the same row whose state was computed.
                View firstView = getChildAt(index);
                if (firstView != null) {
                    int bottom = firstView.getBottom() - getScrollY();
                    int pinnedHeaderTop = getPinnedHeaderTop();
                    int pinnedHeaderBottom = pinnedHeaderTop + mPinnedHeaderView.getHeight();
                    // While the row's bottom is above the header's bottom, the header is shifted
                    // up by the overlap and faded in proportion to what remains; otherwise it
                    // stays in place and opaque.
                    if (bottom < pinnedHeaderBottom) {
                        // pushUpOffset is a pixel shift, always negative.
                        // For example, header top 0, height 40, row bottom 30 gives -10, and alpha
                        // 30 * 255 / 40 = 191.
                        pushUpOffset = bottom - pinnedHeaderBottom;
                        int headerAlpha = (bottom - pinnedHeaderTop) * 255
                                / mPinnedHeaderView.getHeight();
                        if (mPinnedHeaderView.getTop() - getScrollY() != pinnedHeaderTop + pushUpOffset) {
                            layoutPinnedHeader(getScrollY() + pushUpOffset);
                        }
                        mPinnedHeaderViewVisible = true;
                        mOnPinnedHeaderChangeListener.onConfigurePinnedHeader(mPinnedHeaderView,
                                firstVisiblePosition, headerAlpha);

                    } else {
                        if (mPinnedHeaderView.getTop() - getScrollY() != pinnedHeaderTop) {
                            layoutPinnedHeader(getScrollY());
                        }
                        mPinnedHeaderViewVisible = true;
                        mOnPinnedHeaderChangeListener.onConfigurePinnedHeader(mPinnedHeaderView,
                                firstVisiblePosition, 255);
                    }
                }
                break;
        }

    }

    /**
     * The header is placed at its resting top first so configurePinnedHeader compares against
     * fresh bounds. Overlays are measured afterwards, so the configure pass here uses overlay
     * heights from the previous layout.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mPinnedHeaderView != null) {
            layoutPinnedHeader(0);
            configurePinnedHeader();
        }

        if (mTopOverlay != null) {
            measureOverlay(mTopOverlay);
        }
        if (mBottomOverlay != null) {
            measureOverlay(mBottomOverlay);
        }

        if (!mEverLayouted) {
            mEverLayouted = true;
        }
    }

    /**
     * Measures an overlay against this list's size without laying it out; only its measured height
     * is used. Width is at most the list width, and height is exact for MATCH_PARENT or a pixel
     * value (e.g. 48 gives EXACTLY 48) and unspecified for WRAP_CONTENT.
     */
    private void measureOverlay(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                MeasureSpec.AT_MOST);
        int heightMeasureSpec;
        int height = layoutParams.height;
        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
                    MeasureSpec.EXACTLY);
        } else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            heightMeasureSpec = MeasureSpec
                    .makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
        } else {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        view.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Subtracting header views turns a list position into a content position; the result is
     * negative while a header view is the first visible row.
     */
    public int getAdjustPosition(int position) {

        return position - getHeaderViewsCount();
    }

    /**
     * Reconfigures the header on each call after the first layout; the counts are not used.
     */
    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mEverLayouted) {
            configurePinnedHeader();
        }
    }

    /**
     * The pinned header is drawn after the children, so it covers the rows beneath it. Any
     * Throwable from drawing is logged rather than thrown; only a StackOverflowError triggers the
     * posted retry, and an overflow in that retry becomes a RuntimeException.
     */
    protected void dispatchDraw(final Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
            if (mPinnedHeaderViewVisible && mPinnedHeaderView != null) {
                drawChild(canvas, mPinnedHeaderView, getDrawingTime());
            }
        } catch (Throwable e) {
            LogUtils.e(e);
            if (e instanceof StackOverflowError) {
                // retry once the current draw pass has unwound
                post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            SectionListView.super.dispatchDraw(canvas);
                            if (mPinnedHeaderViewVisible && mPinnedHeaderView != null) {
                                drawChild(canvas, mPinnedHeaderView, getDrawingTime());
                            }
                        } catch (Throwable t) {
                            LogUtils.e(t);
                            if (t instanceof StackOverflowError) {
                                throw new RuntimeException("Still StackOverflowError after post!");
                            }
                        }
                    }
                });
            }

        }
    }

    private OnPinnedHeaderClickListener mOnPinnedHeaderClickListener;

    public interface OnPinnedHeaderClickListener {
        void onPinnedHeaderClick(View view, int position);
    }

    /**
     * Compares event coordinates with the header's layout bounds, edges excluded; false with no
     * header.
     */
    private boolean isInHeaderArea(MotionEvent ev) {
        boolean ret = false;
        if (mPinnedHeaderView == null) {
            return ret;
        }
        if (ev.getX() > mPinnedHeaderView.getLeft() && ev.getX() < mPinnedHeaderView.getRight()
                && ev.getY() > mPinnedHeaderView.getTop() && ev.getY() < mPinnedHeaderView.getBottom()) {
            ret = true;
        }
        return ret;
    }

    /**
     * True from a DOWN inside the visible pinned header until the finger leaves it or the gesture
     * ends; it routes the gesture into the click handling in onTouchEvent.
     */
    boolean isTrackPinnedHeaderClick = false;

    /**
     * With a visible header and a click listener, a DOWN inside the header is intercepted so the
     * gesture comes to onTouchEvent instead of a row; later events only drop tracking when outside
     * the header, then fall to ListView's own interception.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mPinnedHeaderView != null && mOnPinnedHeaderClickListener != null
                && mPinnedHeaderViewVisible) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isTrackPinnedHeaderClick = isInHeaderArea(ev);
                    if (isTrackPinnedHeaderClick) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!isInHeaderArea(ev)) {
                        isTrackPinnedHeaderClick = false;
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * First finishes a pinned-header click gesture, then handles the touch either as plain
     * ListView scrolling or, when header or footer overscroll is on, through the overscroll state
     * machine.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = true;

        if (mPinnedHeaderView != null && mOnPinnedHeaderClickListener != null
                && isTrackPinnedHeaderClick) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Leaving the header ends click tracking and the event continues as an
                    // ordinary list touch.
                    if (!isInHeaderArea(ev)) {
                        isTrackPinnedHeaderClick = false;
                    } else {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A click fires on UP inside the header, and the gesture's tracking ends. It
                    // reports the same first uncovered row that configurePinnedHeader uses.
                    isTrackPinnedHeaderClick = false;
                    if (ev.getAction() == MotionEvent.ACTION_UP && isInHeaderArea(ev)) {
                        int firstVisiblePosition = getFirstVisiblePosition();
                        firstVisiblePosition = getAdjustPosition(firstVisiblePosition);
                        int index = 0;
                        int childCount = getChildCount();
                        int topOverlayHeight = mPinnedBelowOverlay ? getTopOverlayHeight() : 0;
                        boolean foundTopItem = false;
                        for (; index < childCount; index++) {
                            View child = getChildAt(index);
                            if (child.getBottom() - getScrollY() > topOverlayHeight) {
                                foundTopItem = true;
                                break;
                            }
                        }
                        if (foundTopItem) {
                            firstVisiblePosition += index;
                            mOnPinnedHeaderClickListener.onPinnedHeaderClick(mPinnedHeaderView,
                                    firstVisiblePosition);
                            return true;
                        }
                    }
                    break;
            }
        }

        if (!mHeaderOverscrollable && !mFooterOverscrollable) {
            handled = super.onTouchEvent(ev);
        } else {
            int y = (int) ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // DOWN restarts the state machine and stops any spring-back; UP and CANCEL
                    // start one when the view is still offset.
                    resetOverScrollParams(y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    springBackIfNeeded();
                    break;
                case MotionEvent.ACTION_MOVE:
                    switch (mTouchState) {
                        case SCROLL:
                            int deltaY = y - mMotionY;
                            // Movement must exceed slop plus one pixel from the DOWN point; e.g.
                            // slop 8 needs more than 9 px. Moving the finger up arms header-offset
                            // clearing, moving it down arms footer-offset clearing.
                            if (Math.abs(deltaY) > (mTouchSlop + 1)) {
                                mLastMotionY = y;
                                mTouchState = TouchState.OVERSCROLL;
                                if (deltaY < 0) {
                                    mClearHeaderOffset = true;
                                } else {
                                    mClearFooterOffset = true;
                                }
                            }
                            break;
                        case OVERSCROLL:
                            // An adapter of only header or footer views, at both edges at once,
                            // swallows the move so nothing scrolls.
                            if (onlyHeaderOrFooterView()) {
                                return true;
                            }
                            // An overscroll step consumes the move and hides popups; otherwise the
                            // move falls through to the edge checks and normal scrolling.
                            if (overScrollIfNeeded(ev.getY())) {
                                notifyHidePopup();
                                return true;
                            }
                            break;
                    }
                    break;
            }
            // canNotScrollUp is only evaluated when canNotScrollDown is false, so its flag is not
            // updated on a move the first check already claimed. On a claimed move the event goes
            // to ListView shifted by the finger travel since mLastEdgeY, and mLastEdgeY is left
            // unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (canNotScrollDown(y) || canNotScrollUp(y)) {
                    int moveOffset = y - mLastEdgeY;
                    return scrollOffset(ev, moveOffset);
                }
                mLastEdgeY = y;
            }
            // Other events reach ListView shifted by the current scroll offset, matching the child
            // bounds that the offset moved.
            handled = updateMotionY(ev, getScrollY());
        }

        return handled;
    }

    /**
     * A zero offset passes the event through; otherwise an offset copy is sent and then recycled.
     */
    private boolean updateMotionY(MotionEvent ev, int offsetY) {
        boolean returnValue;
        if (offsetY != 0) {
            MotionEvent obtainEvent = MotionEvent.obtain(ev);
            obtainEvent.offsetLocation(0, offsetY);
            returnValue = super.onTouchEvent(obtainEvent);
            obtainEvent.recycle();
        } else {
            returnValue = super.onTouchEvent(ev);
        }
        return returnValue;
    }

    // true on the second consecutive downward move while the last child is jointed to the bottom
    private boolean canNotScrollDown(int y) {
        // The flag alternates: consecutive qualifying moves return false, true, false, true, and
        // any move that is not downward, not at the bottom edge or not flush with the bottom
        // clears it.
        boolean atBottomEdge = atBottomEdge();
        View child = this.getChildAt(this.getChildCount() - 1);
        // With no rows there is no child, and atBottomEdge is false.
        int childBottom = child == null ? 0 : child.getBottom() - getScrollY();
        // Flush means the last child's on-screen bottom equals the view height; padding is not
        // considered.
        boolean hasTouchFooter = childBottom == getHeight();
        int deltaY = y - mLastEdgeY;

        if (deltaY > 0 && atBottomEdge && hasTouchFooter) {
            if (mLastIsJointedAtFooter) {
                mLastIsJointedAtFooter = false;
                return true;
            } else {
                mLastIsJointedAtFooter = true;
            }
        } else {
            mLastIsJointedAtFooter = false;
        }
        return false;
    }

    // true on the second consecutive upward move while the first child is jointed to the top
    private boolean canNotScrollUp(int y) {
        // Mirrors canNotScrollDown for upward moves while the first child's on-screen top is at
        // zero.
        boolean atTopEdge = atTopEdge();
        View child = this.getChildAt(0);
        // With no rows there is no child, and atTopEdge is false.
        int childTop = child == null ? 0 : child.getTop() - getScrollY();
        boolean hasTouchHeader = childTop == 0;
        int deltaY = y - mLastEdgeY;

        if (deltaY < 0 && atTopEdge && hasTouchHeader) {
            if (mLastIsJointedAtHeader) {
                mLastIsJointedAtHeader = false;
                return true;
            } else {
                mLastIsJointedAtHeader = true;
            }
        } else {
            mLastIsJointedAtHeader = false;
        }

        return false;
    }

    private boolean scrollOffset(MotionEvent ev, int offsetY) {
        boolean returnValue;
        MotionEvent obtainEvent = MotionEvent.obtain(ev);
        obtainEvent.offsetLocation(0, offsetY);
        returnValue = super.onTouchEvent(obtainEvent);
        obtainEvent.recycle();
        return returnValue;
    }

    /**
     * Stopping a running spring-back and its pending frame lets a new gesture start from the
     * current offset.
     */
    private void resetOverScrollParams(int y) {
        mTouchState = TouchState.SCROLL;
        mMotionY = y;
        mLastMotionY = y;
        mClearHeaderOffset = false;
        mClearFooterOffset = false;
        if (!mOverScroller.isFinished()) {
            mOverScroller.forceFinished(true);
            mHandler.removeCallbacks(mSpringBackRunnable);
        }
    }

    /**
     * Animates from the current offset to zero; e.g. scrollY -120 starts at -120 with a change of
     * +120.
     */
    private void springBackIfNeeded() {
        if (getScrollY() == 0) {
            return;
        }
        mOverScroller.startScroll(0, getScrollY(), 0, -getScrollY());
        mHandler.post(mSpringBackRunnable);
        invalidate();
    }

    // animates the scroll offset back to zero, one step per frame
    private Runnable mSpringBackRunnable = new Runnable() {

        @Override
        public void run() {
            final Scroller scroller = mOverScroller;

            // Each frame applies the Scroller's current position and reposts itself; once the
            // Scroller reports finished, no further frame is posted.
            if (!scroller.isFinished()) {
                scroller.computeScrollOffset();
                scrollUpdate(scroller.getCurrX(), scroller.getCurrY());
                mHandler.postDelayed(this, FRAME_INTERVAL);
            }
        }

        // Besides scrolling, it invalidates the parent and reconfigures the pinned header so the
        // header follows the moving offset.
        private void scrollUpdate(int x, int y) {
            invalidate();
            scrollTo(x, y);
            invalidateParentIfNeededSection();
            configurePinnedHeader();
        }
    };
    /**
     * Delay between spring-back frames, in milliseconds.
     */
    private static final int FRAME_INTERVAL = 16;

    /**
     * Turns the finger travel since the last move into a new scroll offset, applies it when the
     * list sits at an edge in a direction that overscrolls, and returns whether it did. The
     * fraction carries into mLastMotionY the sub-pixel part dropped by the int scroll: finger 100
     * to 110.4 from offset 0 gives -10.4, scrolled to -10, last y 110.0; a move to 111 then gives
     * -11, matching the 11 px travelled.
     */
    private boolean overScrollIfNeeded(float currentY) {
        boolean returnValue = false;

        float offset = currentY - mLastMotionY;
        float newScrollY = getScrollY() - offset;
        mLastMotionY = currentY;

        float fraction = newScrollY - (int) newScrollY;
        mLastMotionY += fraction;

        if (atTopOverScroll(offset)) {
            returnValue = true;
            configureHeaderOnOverscroll(newScrollY);
        } else if (atBottomOverScroll(offset)) {
            returnValue = true;
            configureFooterOnOverscroll(newScrollY);
        }
        handleOverScrollLoadMore();

        return returnValue;
    }

    /**
     * At the bottom edge, an upward finger move overscrolls while the last child is flush with or
     * above the bottom, and a downward move only while it is still above, so the offset can be
     * pulled back toward zero.
     */
    private boolean atBottomOverScroll(float offset) {
        boolean returnValue = false;
        boolean atBottomEdge = atBottomEdge();
        View child = this.getChildAt(this.getChildCount() - 1);
        // With no rows there is no child, and atBottomEdge is false.
        int childBottom = child == null ? 0 : child.getBottom() - getScrollY();
        boolean hasTouchFooter = childBottom == getHeight();
        boolean isOverScrolledFooter = childBottom < getHeight();
        if (atBottomEdge) {
            if (offset < 0) {
                if (hasTouchFooter || isOverScrolledFooter) {
                    returnValue = true;
                }
            } else if (offset > 0) {
                if (isOverScrolledFooter) {
                    returnValue = true;
                }
            }
        }
        return returnValue;
    }

    /**
     * Mirror for the top edge: a downward move overscrolls while the first child is flush with or
     * below the top, an upward move only while it is still below.
     */
    private boolean atTopOverScroll(float offset) {
        boolean returnValue = false;
        boolean atTopEdge = atTopEdge();
        View child = this.getChildAt(0);
        // With no rows there is no child, and atTopEdge is false.
        int childTop = child == null ? 0 : child.getTop() - getScrollY();
        boolean hasTouchHeader = childTop == 0;
        boolean isOverScrolledHeader = childTop > 0;

        if (atTopEdge) {
            if (offset < 0) {
                if (isOverScrolledHeader) {
                    returnValue = true;
                }
            } else if (offset > 0) {
                if (hasTouchHeader || isOverScrolledHeader) {
                    returnValue = true;
                }
            }
        }
        return returnValue;
    }

    /**
     * True when both edges are reached and the adapter holds nothing besides header and footer
     * views.
     */
    private boolean onlyHeaderOrFooterView() {
        boolean atEdge = atTopEdge() && atBottomEdge();
        int contentItemCount = getAdapter().getCount() - getHeaderViewsCount()
                - getFooterViewsCount();
        return atEdge && contentItemCount == 0;
    }

    /**
     * Content rows only: header and footer views are subtracted when the adapter is a
     * HeaderViewListAdapter; zero with no adapter.
     */
    private int getContentItemCount() {
        int contentItemCount = 0;
        ListAdapter adapter = getAdapter();

        if (adapter instanceof HeaderViewListAdapter) {
            contentItemCount = adapter.getCount() - getHeaderViewsCount() - getFooterViewsCount();
        } else {
            if (adapter != null) {
                contentItemCount = adapter.getCount();
            }
        }
        return contentItemCount;
    }

    /**
     * Clamped so a header overscroll never moves into a positive offset; e.g. a newScrollY of 5
     * becomes 0.
     */
    private void configureHeaderOnOverscroll(float newScrollY) {
        if (mHeaderOverscrollable) {
            handleHeaderOverScrollOffset();
            float y = Math.min(newScrollY, 0);
            overScrollTo(y);
            configurePinnedHeader();
        }
    }

    /**
     * Mirror for the footer; e.g. a newScrollY of -5 becomes 0.
     */
    private void configureFooterOnOverscroll(float newScrollY) {
        if (mFooterOverscrollable) {
            handleFooterOverScrollOffset();
            float y = Math.max(newScrollY, 0);
            overScrollTo(y);
            configurePinnedHeader();
        }
    }

    /**
     * Truncates to whole pixels, which overScrollIfNeeded compensates for through mLastMotionY.
     */
    private void overScrollTo(float y) {
        scrollTo(0, (int) y);
        invalidateParentIfNeededSection();
    }

    /**
     * Once per armed gesture, shifts every child so the first one's top lands at zero; e.g. a top
     * of 12 moves each child up 12 px.
     */
    private void handleHeaderOverScrollOffset() {
        if (mClearHeaderOffset) {
            if (getChildCount() > 0) {
                View child = getChildAt(0);
                if (child != null) {
                    int top = child.getTop();
                    for (int i = 0; i < getChildCount(); i++) {
                        child = getChildAt(i);
                        child.offsetTopAndBottom(-top);
                    }
                    requestLayout();
                }
            }
            mClearHeaderOffset = false;
        }
    }

    /**
     * Once per armed gesture, shifts every child so the last one's bottom meets the view height;
     * e.g. a bottom of 1030 in a 1000 px view moves each child up 30 px.
     */
    private void handleFooterOverScrollOffset() {
        if (mClearFooterOffset) {
            if (getChildCount() > 0) {
                View child = getChildAt(getChildCount() - 1);
                if (child != null) {
                    int bottom = child.getBottom();
                    int overHeight = bottom - getHeight();
                    for (int i = 0; i < getChildCount(); i++) {
                        child = getChildAt(i);
                        child.offsetTopAndBottom(-overHeight);
                    }
                    requestLayout();
                }
            }
            mClearFooterOffset = false;
        }
    }

    /**
     * When scrolled past the bottom but the list is no longer at its bottom edge, moves the offset
     * into the children's positions and resets the scroll to zero, so rows keep their on-screen
     * places.
     */
    private void handleOverScrollLoadMore() {
        if (getScrollY() > 0 && !atBottomEdge()) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.offsetTopAndBottom(-getScrollY());
            }
            requestLayout();
            scrollTo(0, 0);
            invalidate();
        }
    }

    /**
     * True when list position 0 is the first child and its top is at or below the top padding;
     * false with no children.
     */
    private boolean atTopEdge() {
        boolean result = false;
        int childCount = getChildCount();
        if (childCount == 0) {
            result = false;
        } else {
            int firstChildTop = getChildAt(0).getTop();
            int firstVisibleItemPosition = getFirstVisiblePosition();
            if (firstVisibleItemPosition == 0 && firstChildTop >= getListPaddingTop()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True when the children reach the last adapter item and the last child's bottom is within the
     * bottom padding; e.g. first visible 17 with 3 children of 20 items meets the first part.
     */
    private boolean atBottomEdge() {
        boolean result = false;
        final int childCount = getChildCount();
        if (childCount == 0) {
            result = false;
        } else {
            int itemCount = getItemCount();
            final View lastChild = getChildAt(childCount - 1);
            final int lastChildBottom = lastChild.getBottom();
            final int listBottom = getHeight() - getPaddingBottom();

            int lastVisibleItemPosition = getFirstVisiblePosition() + childCount;

            if ((lastVisibleItemPosition >= itemCount) && (lastChildBottom <= listBottom)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Makes the parent redraw after the scroll offset changes.
     */
    private void invalidateParentIfNeededSection() {
        ViewParent parent = getParent();
        if (parent != null && parent instanceof View) {
            ((View) parent).invalidate();
        }
    }

    /**
     * Modes of the overscroll state machine in onTouchEvent.
     */
    private enum TouchState {
        SCROLL, OVERSCROLL,
    }

    /**
     * Does nothing when no popup-hide listener is set.
     */
    private void notifyHidePopup() {
        if (mScrollHidePopupListener != null) {
            mScrollHidePopupListener.onScrollChange();
        }
    }

}
