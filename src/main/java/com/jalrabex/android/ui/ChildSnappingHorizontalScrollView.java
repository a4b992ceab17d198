/*
 * Horizontal scroller that snaps to pages. After the user lifts a finger, or once a fling settles,
 * it smoothly scrolls to center the child group whose left edge is nearest the scroll position,
 * and it reports that child to an optional listener. onFinishInflate caches the first child, which
 * must be a ViewGroup holding the pages, so the view must be inflated from a layout before the
 * other methods run. On touch-up it snaps at once; after a fling, onScrollChanged keeps
 * rescheduling a 100 ms delayed snap until scrolling stops. Only ViewGroup children count as
 * pages.
 */
package com.jalrabex.android.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class ChildSnappingHorizontalScrollView extends HorizontalScrollView {

    private static final String LOG_TAG = ChildSnappingHorizontalScrollView.class.getSimpleName();

    public interface ViewFocusListener {
        public void onViewFocused(View v);
    }

    private ViewFocusListener focusListener;

    private DisplayMetrics displayMetrics;

    private Handler handler;

    private ViewGroup vContent;

    /**
     * Set on finger-up and cleared when a snap starts, so the smooth scroll that the snap triggers
     * does not schedule another one.
     */
    private boolean allowFocusChild;

    /**
     * Set by fling, so that touch-up leaves the fling running and the delayed snap takes over.
     */
    private boolean flinging;

    public ChildSnappingHorizontalScrollView(Context context) {
        super(context);
    }

    public ChildSnappingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildSnappingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFocusListener(ViewFocusListener _focusListener) {
        focusListener = _focusListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        allowFocusChild = false;
        flinging = false;
        handler = new Handler();
        vContent = (ViewGroup) getChildAt(0);
        displayMetrics = getContext().getResources().getDisplayMetrics();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // super runs first because on ACTION_UP it may call fling, which sets flinging before the
        // check below.
        boolean ret = super.onTouchEvent(ev);

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            allowFocusChild = true;
            if (!flinging) {
                scrollToClosestChild(false);
            }
        }

        return ret;
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        flinging = true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (allowFocusChild) {
            // Each scroll step replaces the pending snap, so the snap fires only after scrolling
            // has paused.
            handler.removeCallbacks(rScrollChild);
            // small delay before we jump... just in case
            handler.postDelayed(rScrollChild, 100L);
        }
    }

    public void scrollToClosestChild(boolean force) {
        if (allowFocusChild || force) {
            // Clearing both flags before scrolling stops the smooth scroll's own onScrollChanged
            // calls from scheduling another snap.
            allowFocusChild = false;
            flinging = false;

            View vClosest = findClosestChild();
            if (vClosest != null) {
                smoothScrollToChildView(vClosest);
            }
        }
    }

    private final Runnable rScrollChild = new Runnable() {
        @Override
        public void run() {
            scrollToClosestChild(false);
        }
    };

    /**
     * Compares each ViewGroup child's left edge with scrollX, and on a tie keeps the earlier
     * child. Example: scrollX 500 with lefts 0, 480 and 960 picks 480. Returns null when there are
     * no ViewGroup children.
     */
    private View findClosestChild() {
        int curX = getScrollX();
        View v;
        View vClosest = null;

        int c = vContent.getChildCount();
        for (int i = 0; i < c; i++) {
            v = vContent.getChildAt(i);

            if (v instanceof ViewGroup) {

                int diffX = v.getLeft() - curX;
                if (vClosest == null) {
                    vClosest = v;
                } else if (Math.abs(diffX) < Math.abs(vClosest.getLeft() - curX)) {
                    vClosest = v;
                }
            }

        }

        return vClosest;
    }

    /**
     * Runs on every scroll frame, so the listener may receive the same view many times.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if (focusListener != null) {
            View v = findClosestChild();
            if (v != null) {
                focusListener.onViewFocused(v);
            }
        }
    }

    public void smoothScrollToChildView(View v) {
        Rect rect = new Rect();

        Point offset = new Point();

        getChildVisibleRect(v, rect, offset);

        // This is negative when the child is narrower than the screen. For example, (600 - 720) /
        // 2 = -60 shifts the scroll so that the child is centered rather than left-aligned. It
        // uses the display size, not this view's size.
        int centerOffsetX = (v.getWidth() - displayMetrics.widthPixels) / 2;
        int centerOffsetY = (v.getHeight() - displayMetrics.heightPixels) / 2;

        smoothScrollBy(offset.x + centerOffsetX, offset.y + centerOffsetY);

        if (focusListener != null) {
            focusListener.onViewFocused(v);
        }
    }

    public void addContentView(View child) {
        // Inserts right after the first child, then renumbers the tags.
        vContent.addView(child, 1);
        updateContentChildTags();
    }

    public void removeContentView(View child) {
        vContent.removeView(child);
        updateContentChildTags();
    }

    private void updateContentChildTags() {
        int index = 0;
        int count = vContent.getChildCount();
        View v;
        for (int i = 0; i < count; i++) {
            v = vContent.getChildAt(i);
            if (v instanceof ViewGroup) {
                // Tags number only the ViewGroup children, from 0, so a tag is the position among
                // those children, not the child index.
                v.setTag(Integer.valueOf(index));
                index++;
            }
        }
    }

    public int getContentChildCount() {
        // Leaves two children of the content group out of the count; with five children this
        // returns 3.
        return vContent.getChildCount() - 2;
    }

}
