/*
 * Base class for an overlay that covers its area while something loads, counting concurrent users
 * with a Lock. Callers pair setLoading(true) with setLoading(false). The Lock reports changes
 * through onLock and onUnlock, which show or hide the overlay and pass the change on to an
 * optional outside listener. Subclasses build their UI in createUI and toggle their error display
 * in showErrorMessage. createUI runs inside the superclass constructor, so field initializers of
 * the subclass have not run yet at that point.
 */
package heise.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import heise.utils.Lock;

import timber.log.Timber;

/*
 * Shows a "loading" window over the whole view.
 *
 * Show error, when loading failed.
 * Loading lock can be increased with multiple users.
 */

public abstract class LoadingView extends FrameLayout implements Lock.OnLockChangedListener {

    private Lock loadingLock;

    private Lock.OnLockChangedListener listener;
    private boolean isIndeterminate = true;
    private int progress = 0;

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.loadingLock = new Lock();
        this.loadingLock.setOnLockChangedListener(this);
        this.createUI();
        // The overlay starts hidden; it becomes visible through onLock or setLoadingError.
        setVisibility(GONE);

        // Allow animations on layout changes
        setLayoutTransition(new LayoutTransition());
    }

    /**
     * If loading, show the loading window
     */
    public void setLoading(boolean loading) {
        // Each true must later be matched by a false. For example, two true calls and then one
        // false leave the logged counter at 1.
        if (loading) {
            this.loadingLock.increase();
        } else {
            this.loadingLock.decrease();
        }
        Timber.d("Loading lock counter: %d", this.loadingLock.get());
    }

    public void setOnLoadingLockChangedListener(Lock.OnLockChangedListener lockChangedListener) {
        this.listener = lockChangedListener;
    }

    /**
     * Returns whether the loading window is displayed
     */
    public boolean isLoading() {
        return this.loadingLock.isLocked();
    }

    @Override
    public void onLock() {
        Timber.d("onLock");

        // When locking show loading window
        setVisibility(VISIBLE);
        // A new lock hides any error that an earlier setLoadingError showed.
        showErrorMessage(false);
        if (this.listener != null) {
            this.listener.onLock();
        }
    }

    @Override
    public void onUnlock() {
        Timber.d("onUnlock");

        // When unlocking hide loading window
        setVisibility(GONE);
        if (this.listener != null) {
            this.listener.onUnlock();
        }
    }

    // Definitions should be provided by custom implementation
    protected abstract void createUI();
    protected abstract void showErrorMessage(boolean show);
    /**
     * Empty by default; subclasses may override it to show the text.
     */
    public void setLoadingMessage(String msg) {
    }

    public void setLoadingError(String msg, OnClickListener listener) {
        // From here on, the overlay consumes every touch it receives, so taps do not reach the
        // views beneath it while the error shows.
        catchClicks();
        setVisibility(VISIBLE);
        showErrorMessage(true);
    }

    public boolean isIndeterminate() {
        return isIndeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        isIndeterminate = indeterminate;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    private void catchClicks() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

}
