/*
 * Lets an anonymous listener override only onLock or only onUnlock; any callback not overridden
 * does nothing.
 */
package heise.convenient;

import heise.utils.Lock;

/**
 * Lock.OnLockChangedListener with empty callbacks; subclasses override what they need.
 */
public class SimpleOnLockChangedListener implements Lock.OnLockChangedListener {
    @Override
    public void onLock() {
    }

    @Override
    public void onUnlock() {
    }
}
