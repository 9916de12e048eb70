package heise.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Preconditions;

import heise.adapter.PaneViewAdapter;

/**
 * Horizontal list of article panes that keeps the item closest to the center focused.
 */
public class PaneView extends RecyclerView {
    /**
     * Touch events less than this many milliseconds apart while a drag is still running count as
     * the user scrolling.
     */
    private static final int MINIMUM_SCROLL_EVENT_OFFSET_MS = 20;
    /**
     * Lower bound for the scale and dark alpha of panes away from the center; Math.max in
     * updateViews keeps every factor at or above it.
     */
    private static final float MIN_SCALE_FACTOR_OFF_CENTER = 0.80f;
    private boolean isUserScrolling = false;
    private boolean isScrolling = false;
    private int scrollState;
    private long lastScrollTime = 0;
    /**
     * Starts at -1 so the first centered position found by updateViews differs from it and gets
     * reported.
     */
    private int centeredChildPosition = -1;
    private OnItemScrollListener listener;
    private int articleWidth;

    public PaneView(Context context) {
        super(context);
        init();
    }

    public PaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addItemDecoration(new SpacesItemDecoration());
        addOnScrollListener(new OnPaneViewScrollListener());
        // a layout that moves the panes without a scroll event (scrollToPosition) updates them too
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateViews());
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // A null or other adapter throws IllegalArgumentException; the article width read here
        // drives all centering math below.
        Preconditions.checkArgument(adapter instanceof PaneViewAdapter);
        articleWidth = ((PaneViewAdapter) adapter).getArticleWidth();
    }

    @Override
    public void scrollToPosition(int position) {
        // Before layout getWidth() is 0 and the offset would be wrong, so the scroll waits for the
        // first completed layout and the listener then removes itself.
        if (ViewCompat.isLaidOut(this)) {
            executeScrollToPosition(position);
        } else {
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int
                        oldTop, int oldRight, int oldBottom) {
                    // isLaidOut turns true only after these listeners ran, and a layout requested
                    // from here is dropped: the width is known, the scroll follows this pass
                    if (right > left) {
                        removeOnLayoutChangeListener(this);
                        post(() -> executeScrollToPosition(position));
                    }
                }
            });
        }
    }

    private void executeScrollToPosition(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        // Offset that centers the pane, e.g. width 1080 and articleWidth 600 give (1080 - 600) / 2
        // = 240.
        layoutManager.scrollToPositionWithOffset(position, (getWidth() - articleWidth) / 2);
    }

    /**
     * Update the status of the views (scale). Additionally find the new view closest to the center to send an event if
     * necessary.
     */
    private void updateViews() {
        // Only panes with a percentage below 1 can win; with no children the reported position
        // stays 0.
        float closestValue = 1f;
        int newPosition = 0;

        for (int i = 0; i < getChildCount(); i++) {
            PaneArticleView pane = (PaneArticleView) getChildAt(i);
            float percentage = getPercentageFromCenter(pane);

            // determine scale, never below 80% (min scale factor)
            float factor = Math.max(MIN_SCALE_FACTOR_OFF_CENTER, 1 - 0.7f * percentage);

            // apply factor to view
            pane.setDarkAlpha(factor);
            pane.setScaleX(factor);
            pane.setScaleY(factor);

            // check for closest position
            if (percentage < closestValue) {
                closestValue = percentage;
                newPosition = pane.getPosition();
            }
        }

        // The listener is notified only when the centered position changes, not on every scroll
        // step.
        if (centeredChildPosition != newPosition) {
            centeredChildPosition = newPosition;
            fireOnItemScrollListener(centeredChildPosition);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        long newTime = System.currentTimeMillis();
        // Events arriving in quick succession during a drag mark the gesture as a user scroll,
        // which blocks the tap-to-center branch below and triggers the snap on idle.
        if (isScrolling && scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
            // scrolling is moving user needs to stop it
            if (newTime - lastScrollTime < MINIMUM_SCROLL_EVENT_OFFSET_MS) {
                isUserScrolling = true;
            }
        }
        lastScrollTime = newTime;

        // Null when there are no children; getCenterView() is then null too, so the branch below
        // is skipped.
        View target = getChildClosestToPosition((int) ev.getX());

        // intercept swipe if swipe target is not the centered view
        if ((!isUserScrolling && ev.getAction() == MotionEvent.ACTION_UP && target != getCenterView())) {
            scrollToView(target);
            return true; // consume the event
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // again intercept swipe if swipe target is not the centered view
        return getChildClosestToPosition((int) e.getX()) != getCenterView() || super.onInterceptTouchEvent(e);
    }

    private View getChildClosestToPosition(int xPosition) {
        if (getChildCount() <= 0) {
            return null;
        }

        View result = null;
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            // Uses articleWidth rather than the child's own width, e.g. child x 700 and
            // articleWidth 600 give a center of 1000.
            int distanceToX = Math.abs((((int) child.getX()) + articleWidth / 2 - xPosition));

            if (distanceToX < min) {
                result = child;
                min = distanceToX;
            }
        }

        return result;
    }

    public View getCenterView() {
        return getChildClosestToPosition(getCenter());
    }

    public int getCenter() {
        return getWidth() / 2;
    }

    private void scrollToView(View view) {
        if (view == null) {
            return;
        }
        // Stops any running fling so it does not fight the smooth scroll.
        stopScroll();
        int scrollBy = getScrollDistance(view);
        if (scrollBy != 0) {
            smoothScrollBy(scrollBy, 0);
        }
    }

    private int getScrollDistance(View view) {
        // Positive when the view lies right of center: x 700, articleWidth 600, width 1080 give
        // 1000 - 540 = 460.
        return ((int) view.getX() + articleWidth / 2) - getCenter();
    }

    private float getPercentageFromCenter(View view) {
        float viewX = view.getX() + articleWidth / 2;
        // Example: width 1080 and articleWidth 600 give a denominator of 1140; a pane centered at
        // 840 yields 300 / 1140 ≈ 0.26.
        return Math.abs(getCenter() - viewX) / (getCenter() + articleWidth);
    }


    private void fireOnItemScrollListener(final int index) {
        if (listener != null) {
            // Posted so the listener runs after the current scroll callback instead of inside it;
            // the Handler needs a Looper on the calling thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onItemScroll(index);
                }
            });
        }
    }

    public void setOnItemScrollListener(OnItemScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Listener for getting notified when the items of this RecyclerView change.
     */
    public interface OnItemScrollListener {
        void onItemScroll(int position);
    }

    /**
     * Listener to update the items based on their state and regarding to their position compared to the center.
     */
    private class OnPaneViewScrollListener extends OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            updateViews();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // A drag that starts while settling is not counted here; dispatchTouchEvent
                // decides that case.
                if (!isScrolling) { // if dragging? -> dont scroll
                    isUserScrolling = true;
                }
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) { // if idle? -> scroll
                // Snaps the nearest pane to center after a user drag; the snap ends idle with
                // isUserScrolling false, so it does not repeat.
                if (isUserScrolling) {
                    scrollToView(getCenterView());
                }
                isUserScrolling = false;
                isScrolling = false;
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                isScrolling = true;
            }
            scrollState = newState;
        }
    }

    /**
     * {@linkplain ItemDecoration} that adds margins of half the free width to the start and end,
     * so that the first and last element can be centered.
     */
    public class SpacesItemDecoration extends ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
			int position = parent.getChildLayoutPosition(view);

			// we want to support margins on the left and the right
            int margin = (getWidth() - articleWidth) / 2;
            // Only the first and last items get the margin, letting them reach the center.
            outRect.left = position == 0 ? margin : 0;
            outRect.right = position == parent.getAdapter().getItemCount() - 1 ? margin : 0;
			
			// top, bottom are not important
			outRect.bottom = 0;
			outRect.top = 0;
        }

    }
}
