/*
 * Counts nested holds and reports the first hold and the last release to one listener. The count
 * changes under the object's monitor, and the listener is called after the synchronized block
 * ends.
 */
package heise.utils;

/**
 * A counted lock: each increase needs a matching decrease. The listener hears onLock when the
 * count goes from 0 to 1 and onUnlock when it returns to 0. A decrease at 0 is ignored, so an
 * unmatched "done" cannot push the count below zero.
 */
public class Lock {

    public interface OnLockChangedListener {
        void onLock();

        void onUnlock();
    }

    private int count;
    private OnLockChangedListener listener;

    public void setOnLockChangedListener(OnLockChangedListener listener) {
        this.listener = listener;
    }

    public void increase() {
        boolean locked;
        synchronized (this) {
            count++;
            locked = count == 1;
        }
        // Calling outside the monitor means other threads do not wait on the lock while the
        // listener runs.
        if (locked && listener != null) {
            listener.onLock();
        }
    }

    public void decrease() {
        boolean unlocked;
        synchronized (this) {
            if (count == 0) {
                return;
            }
            count--;
            unlocked = count == 0;
        }
        if (unlocked && listener != null) {
            listener.onUnlock();
        }
    }

    public synchronized int get() {
        return count;
    }

    public synchronized boolean isLocked() {
        return count > 0;
    }
}
