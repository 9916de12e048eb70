/*
 * Hides or shows the host activity's action bar in response to vertical touch movement on the
 * scrolling child, without taking over the scroll. The constructor resolves the theme's action bar
 * height once. Two checks scale their thresholds by that height: a drag check in
 * onInterceptTouchEvent and a fling check in the nested listener. Every event also goes to the
 * GestureDetector, and false is always returned, so the coordinator keeps dispatching to the
 * scrolling view.
 */
package heise.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.activity.HtmlContentActivity;

public class HtmlContentBehavior extends AppBarLayout.ScrollingViewBehavior {

    private HtmlContentActivity activity;
    private int actionBarHeight;
    private GestureDetector gestureDetector;
    private float eventDownY;

    public HtmlContentBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // This behavior only works when inflated inside HtmlContentActivity, because the hide and
        // show calls go to it; any other context throws IllegalStateException.
        Preconditions.checkState(context instanceof HtmlContentActivity);
        activity = (HtmlContentActivity) context;
        actionBarHeight = getActionBarHeight(context);

        gestureDetector = new GestureDetector(context, new HtmlGestureListener());
    }

    /**
     * Returns 0 when the theme cannot resolve actionBarSize, which makes every drag and fling
     * threshold zero.
     */
    private int getActionBarHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        boolean success = context.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        if (success) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        } else {
            return 0;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                eventDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Distance is measured from the last ACTION_DOWN. With a 56 px bar, an upward drag
                // of more than 84 px hides the bar and a downward drag of more than 84 px shows
                // it.
                if (ev.getY() - eventDownY < actionBarHeight * -1.5) {
                    activity.hideActionBar();
                } else if (ev.getY() - eventDownY > actionBarHeight * 1.5) {
                    activity.showActionBar();
                }
                break;
        }

        // pass events to gesturedetector as well
        gestureDetector.onTouchEvent(ev);

        // allow scroller to go on
        return false;
    }

    private class HtmlGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Negative velocityY means an upward fling. With a 56 px bar the limit is 840 px per
            // second either way.
            if (velocityY < actionBarHeight * -15) {
                activity.hideActionBar();
            } else if (velocityY > actionBarHeight * 15) {
                activity.showActionBar();
            }
            // onInterceptTouchEvent ignores the detector's result, so this return value has no
            // effect on dispatch.
            return false;
        }

    }

}
