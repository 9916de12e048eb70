/*
 * This is the base activity that lays a full-screen loading view over the content and runs app
 * initialization behind it. Each onStart adds the overlay if it is missing. It then starts the
 * shared Initializer or follows its state, first asking for external storage write permission
 * unless that is granted or was asked for before. The outcome of initialization arrives as an
 * EventBus event and either hides the overlay or puts it into an error state whose retry button
 * runs a new Initializer. Failed issue loads that used an account are reported in a toast, and
 * public helpers give subclasses access to the overlay.
 */
package heise.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.heise.ct.magazin.R;

import heise.model.json.ResponseStatus;
import heise.utils.Event;
import heise.utils.Initializer;
import heise.utils.NetworkStatus;
import heise.utils.Preferences;
import heise.view.HeiseLoadingView;
import heise.view.LoadingView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public abstract class AbstractLoadingActivity extends BasicActivity {

    protected LoadingView loadingView;
    /**
     * onRequestPermissionsResult compares against this code, so only the answer to the storage
     * request made in onStart starts initialization.
     */
    private static final int PERMISSION_REQUEST_CODE = 1234;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Timber.d("%s: onCreate", getLocalClassName());
        super.onCreate(savedInstanceState);
    }

    public void onStart() {
        Timber.d("%s: onStart", getLocalClassName());
        super.onStart();

        // This must run before setupInitializer, which writes to loadingView straight away.
        addLoadingView();

        // check for storage permission if needed
        final int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Once a request has been made it is never repeated, even if it was denied, and
        // initialization goes ahead either way.
        if (application.isPermissionRequested() || permissionCheck == PackageManager.PERMISSION_GRANTED) {
            setupInitializer();
        } else {
            // request permission
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    private void setupInitializer() {
        final Initializer initializer = Initializer.getInstance(this);

        // The Initializer is shared, so a second activity sees RUNNING or FINISHED here instead of
        // starting it again.
        switch (initializer.getFullStatus()) {
            case PENDING:
                Timber.d("Initializer pending");
                loadingView.setLoadingMessage(getString(R.string.initializer_loading_progress));
                // The overlay shows progress, then the pending task runs on the thread pool and
                // its outcome comes back as Event.OnAppInitialized.
                loadingView.setLoading(true);

                //noinspection unchecked
                initializer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case RUNNING:
                Timber.d("Initializer running");
                if (!loadingView.isLoading()) {
                    loadingView.setLoading(true);
                }
                break;
            // A finished run that left the application uninitialized is shown as an error with
            // retry, while a successful run leaves the overlay as it is.
            case FINISHED:
                Timber.d("Initializer finished");
                if (!application.isInitialized()) {
                    loadingView.setLoading(true);
                    setLoadingError();
                }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // The toast appears only while the system would still show a rationale, which is
                // not the case after a permanent denial.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, R.string.initializer_permission_denied, Toast.LENGTH_LONG).show();
                }
            }

            // The flag is set before setupInitializer so that a later onStart skips the request,
            // whatever answer was given.
            application.setPermissionRequested(true);
            setupInitializer();
        }
    }

    protected void onResume() {
        Timber.d("%s: onResume", getLocalClassName());
        super.onResume();
    }

    protected void onPause() {
        Timber.d("%s: onPause", getLocalClassName());
        super.onPause();
    }

    protected void onStop() {
        Timber.d("%s: onStop", getLocalClassName());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Timber.d("%s: onDestroy", getLocalClassName());
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        Timber.d("%s: onNewIntent: %s", getLocalClassName(), intent);
        super.onNewIntent(intent);
    }

    protected void addLoadingView() {
        final ViewGroup contentView = findViewById(android.R.id.content);
        final View view = contentView.findViewById(R.id.content_loading_view);
        // There is one overlay per content view, so later onStart calls find the existing one by
        // its ID and keep using the loadingView assigned when it was added.
        if (view == null) {
            loadingView = new HeiseLoadingView(this);
            loadingView.setId(R.id.content_loading_view);
            contentView.addView(loadingView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnAppInitialized event) {
        Timber.d("Received Event.OnAppInitialized on main thread");
        if (!event.isSuccess()) {
            Timber.d("set loading error");
            setLoadingError();
        } else {
            Timber.d("set loading to false");
            loadingView.setLoading(false);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnIssuesLoaded event) {
        // A toast appears only when an account exists, the load failed and the failed request used
        // that account, so a failed anonymous load stays silent.
        if (!Preferences.getInstance().hasAccount() || event.isSuccess() || !event.usedAccount()) {
            return;
        }

        Toast.makeText(this, getErrorMessage(event.getAPIStatus()), Toast.LENGTH_LONG).show();
    }

    private void setLoadingError() {
        final Initializer initializer = Initializer.getInstance(application);
        // The generic loading error string is used whenever the Initializer provides no message,
        // whether null or empty.
        final String errorMessage = TextUtils.isEmpty(initializer.getErrorMessage()) ? getString(R.string.initializer_loading_error) : initializer.getErrorMessage();

        // The retry discards the old Initializer through resetInstance and executes a new one,
        // whose result again reaches onEvent(OnAppInitialized).
        loadingView.setLoadingError(errorMessage, v -> {
            loadingView.setLoading(false);
            loadingView.setLoading(true);

            Initializer.resetInstance(AbstractLoadingActivity.this).execute();
        });
    }

    /**
     * Order matters here: an error reported in the response comes before a missing data
     * connection, which comes before the unknown-error text.
     */
    private String getErrorMessage(final ResponseStatus status) {
        if (status.getError() != null) {
            return status.getErrorMessage();
        } else if (!NetworkStatus.hasDataConnection(this)) {
            return getString(R.string.login_error_no_connection);
        }
        return getString(R.string.login_error_unknown);
    }

    public boolean isLoading() {
        return loadingView.isLoading();
    }

    public void setLoading(boolean loading) {
        loadingView.setLoading(loading);
    }

    public void setLoadingMessage(String message) {
        loadingView.setLoadingMessage(message);
    }

    public void setLoadingError(String errorMessage, View.OnClickListener onRetryClickListener) {
        loadingView.setLoadingError(errorMessage, onRetryClickListener);
    }

}
