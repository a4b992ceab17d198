/*
 * Gallery that decides on each move whether to take the touch stream from its children. Small
 * moves stay with the children, larger mostly vertical ones defer to the base Gallery's decision,
 * and larger horizontal ones are intercepted. onInterceptTouchEvent records the down position and
 * sets a flag, and onScroll consumes that flag to zero the horizontal distance of the first scroll
 * after each down.
 */
package com.jalrabex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A custom gallery that leaves mostly vertical drags to its children and
 * ignores the horizontal offset of the first scroll after a touch down.
 */
public class HelpGallery extends Gallery {
    private boolean mNeedToRebase;
    private float mInitialX;
    private float mInitialY;
    private boolean mIgnore;

    public HelpGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HelpGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HelpGallery(Context context) {
        super(context);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        
        // Only the first scroll after a touch down loses its horizontal distance; clearing the
        // flag lets later scrolls pass distanceX through.
        if (mNeedToRebase) {
            mNeedToRebase = false;
            distanceX = 0;
        }
        
        return super.onScroll(e1, e2, distanceX, distanceY);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean res = true;
        
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mNeedToRebase = true;
                mInitialX = e.getX();
                mInitialY = e.getY();
                res = super.onInterceptTouchEvent(e);
            break;
            
            case MotionEvent.ACTION_MOVE:
                float deltaX = Math.abs(e.getX()-mInitialX);
                float deltaY = Math.abs(e.getY()-mInitialY);
                
                // The squared distance is compared with 30, which is about 5.5 pixels. For
                // example, dx 3 and dy 4 give 25, so the move stays with the children; dx 4 and dy
                // 4 give 32, and since dx is not less than dy the gesture counts as horizontal and
                // is intercepted.
                double dist = Math.pow(deltaX, 2) + Math.pow(deltaY, 2);
                boolean boolDist = dist > 30;
                // A tie between dx and dy counts as horizontal.
                mIgnore = deltaX < deltaY;
                
                if (boolDist && mIgnore) {
                    res = super.onInterceptTouchEvent(e);
                } else if (boolDist && !mIgnore) {
                    // horizontal drag: keep intercepting
                } else {
                    res = false;
                }
            break;
            
            default:
                res = super.onInterceptTouchEvent(e);
        }
        
        return res;
    }
}
