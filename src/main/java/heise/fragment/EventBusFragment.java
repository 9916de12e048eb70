/*
 * Base for fragments that get EventBus events, delivered only between onStart and onStop.
 */
package heise.fragment;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers the fragment with the default EventBus while it is started. Subscribers touch bound
 * views, so registration ends before the view is destroyed.
 */
public abstract class EventBusFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when a registered class has no @Subscribe method, so every subclass
        // needs one.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
