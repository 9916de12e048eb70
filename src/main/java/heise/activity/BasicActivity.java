/*
 * This is a common base activity that stays registered on the default EventBus for its whole
 * lifetime, keeps the HeiseApplication reference and tracks whether it is in the foreground. When
 * the preferences report a bookmark token conflict, a non-cancelable dialog offers to merge or
 * replace bookmarks. The dialog is shown on resume, or when a token event arrives while the
 * activity is resumed, and is dismissed on pause. An insufficient-storage event shows a single
 * app-wide toast, and two helpers set up a toolbar as the action bar.
 */
package heise.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.utils.BookmarkManager;
import heise.utils.Event;
import heise.utils.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public abstract class BasicActivity extends AppCompatActivity {

    protected HeiseApplication application;

    private boolean isForeground;
    /**
     * The field is non-null only while a conflict dialog is open, which keeps a second dialog from
     * being shown on top of it.
     */
    private AlertDialog conflictDialog;

    /**
     * Because the field is static, all activities share one toast, and a new storage warning
     * cancels the one still on screen.
     */
    private static Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lasts from onCreate to onDestroy, so subscribers here and in subclasses
        // also receive events while the activity is paused or stopped.
        EventBus.getDefault().register(this);

        application = (HeiseApplication) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isForeground = true;

        final Preferences preferences = Preferences.getInstance();
        if (preferences.isBookmarkTokenConflicted()) {
            showConflictDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isForeground = false;

        // Dismissing the dialog and clearing the field lets onResume show it again if the conflict
        // is still stored.
        if (conflictDialog != null) {
            conflictDialog.dismiss();
            conflictDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    protected void initActionBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // This throws NullPointerException right away if the toolbar produced no action bar,
        // instead of failing later.
        Preconditions.checkNotNull(actionBar);

        //noinspection ConstantConditions
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    protected void setActionBarTitle(int titleResId) {
        setActionBarTitle(getString(titleResId));
    }

    protected void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();

        Preconditions.checkNotNull(actionBar);

        actionBar.setTitle(title);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnBookmarkTokenReceived event) {
        final Preferences preferences = Preferences.getInstance();
        // Only a resumed activity without the dialog shows it. Paused ones pick it up again in
        // onResume.
        if (preferences.isBookmarkTokenConflicted() && isForeground && conflictDialog == null) {
            showConflictDialog();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.InsufficientStorage event) {
        if (toast != null) {
            toast.cancel();
        }
        // Using the application context keeps the static toast from holding a reference to this
        // activity.
        toast = Toast.makeText(getApplicationContext(), R.string.toast_insufficient_storage, Toast.LENGTH_LONG);
        toast.show();
    }

    private void showConflictDialog() {
        final Preferences preferences = Preferences.getInstance();
        final BookmarkManager bookmarkManager = BookmarkManager.getInstance(this);
        conflictDialog = new AlertDialog.Builder(this, R.style.app_Dialog)
                .setTitle(R.string.conflict_dialog_title)
                .setMessage(R.string.conflict_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.conflict_dialog_merge, (dialog, which) -> {
                    Timber.d("Merging bookmarks");

                    // Both choices clear the old token before changing bookmarks and then sync the
                    // result.
                    preferences.setOldBookmarkToken("");

                    bookmarkManager.migrateBookmarks();
                    bookmarkManager.sync();

                    // Clearing the field lets a later token event show the dialog again.
                    conflictDialog = null;
                })
                .setNegativeButton(R.string.conflict_dialog_replace, (dialog, which) -> {
                    Timber.d("Replacing bookmarks");

                    preferences.setOldBookmarkToken("");

                    bookmarkManager.resetBookmarks();
                    bookmarkManager.sync();

                    conflictDialog = null;
                })
                .create();
        conflictDialog.show();
    }

}
