/*
 * Shows a full-screen loading view while the application initializes, then opens MainActivity and
 * closes itself. Initialization is picked up either right away in onCreate or later through the
 * OnAppInitialized event. A failed initialization keeps the splash screen open.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;

import de.heise.ct.magazin.R;

import heise.utils.Event;
import heise.view.HeiseLoadingView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashScreenActivity extends AbstractLoadingActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, SplashScreenActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        addLoadingView();
        ((HeiseLoadingView) loadingView).enableSplashScreenMode();
        ButterKnife.bind(this);

        // If the app is not ready yet, onEvent continues once initialization succeeds.
        if (application.isInitialized()) {
            onAppInitialized();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
        super.onEvent(event);

        if (event.isSuccess()) {
            onAppInitialized();
        }
    }

    private void onAppInitialized() {
        startActivity(MainActivity.createIntent(this));
        // Finishing removes the splash screen from the back stack, so back does not return to it.
        finish();
    }

}
