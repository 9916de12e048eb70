/*
 * Main screen: it swaps the kiosk or the issue list into one content container and starts the
 * other screens from a navigation drawer. The first fresh start is marked done in the preferences
 * before the login dialog appears, so the dialog shows once per installation unless it is chosen
 * in the drawer. A login entered in the dialog stores the credentials, asks ContentManager to log
 * in or reload issues, and reschedules automatic downloads. The resulting OnLogin event then
 * either shows a toast or reopens the dialog with the error.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.dialog.LoginDialog;
import heise.fragment.IssuesFragment;
import heise.fragment.KioskFragment;
import heise.utils.Event;
import heise.utils.Preferences;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen: the kiosk as home, the issue overview, and a drawer that reaches every other
 * screen. It asks for the account on the first start and whenever the drawer's login is chosen.
 */
public class MainActivity extends AbstractLoadingActivity implements
        KioskFragment.OnMoreClickListener, LoginDialog.OnLoginClickListener {

    /**
     * Tag shared by every login dialog this screen shows.
     */
    private static final String LOGIN_DIALOG = "login_dialog";

    private DrawerLayout drawer;

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawer = findViewById(R.id.main_drawer_layout);
        final NavigationView navigation = findViewById(R.id.main_navigation);
        navigation.setNavigationItemSelectedListener(this::onDrawerItemSelected);

        // Only on a fresh start: after recreation, the fragment manager restores the shown
        // fragment and dialog itself, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            showFragment(new KioskFragment());
            final Preferences preferences = Preferences.getInstance(this);
            if (preferences.isFirstStart()) {
                // Cleared before the dialog is shown, so leaving the dialog without logging in
                // does not bring it back on the next start.
                preferences.setFirstStart(false);
                LoginDialog.newInstance(true).show(getSupportFragmentManager(), LOGIN_DIALOG);
            }
        }
    }

    private void showFragment(Fragment fragment) {
        // There is no addToBackStack, so drawer switches do not stack; Back leaves the activity
        // instead of returning to the previous section.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
    }

    private boolean onDrawerItemSelected(MenuItem item) {
        // Closed for every item, including the ones that start another activity.
        drawer.closeDrawer(GravityCompat.START);
        final int id = item.getItemId();
        if (id == R.id.drawer_kiosk) {
            showFragment(new KioskFragment());
        } else if (id == R.id.drawer_issues) {
            showFragment(IssuesFragment.newInstance());
        } else if (id == R.id.drawer_news) {
            startActivity(NewsActivity.createIntent(this));
        } else if (id == R.id.drawer_bookmarks) {
            startActivity(BookmarkActivity.createIntent(this, false));
        } else if (id == R.id.drawer_search) {
            startActivity(SearchActivity.createIntent(this, null));
        } else if (id == R.id.drawer_notifications) {
            startActivity(NotificationActivity.createIntent(this));
        } else if (id == R.id.drawer_settings) {
            startActivity(PreferenceActivity.createIntent(this));
        } else if (id == R.id.drawer_feedback) {
            startActivity(FeedbackActivity.createIntent(this));
        } else if (id == R.id.drawer_login) {
            LoginDialog.newInstance(false).show(getSupportFragmentManager(), LOGIN_DIALOG);
        }
        // Always true, so the tapped item is shown as selected, even for ids not handled above.
        return true;
    }

    /**
     * The fragments' toolbars show the menu icon as their home button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does Back reach the
        // fragment back stack and the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onMoreClick(int type) {
        // Unlike drawer switches, this one goes onto the back stack, so Back returns from the
        // issue list of that type to the previous fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, IssuesFragment.newInstance(type))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Empty fields log out of a stored account; otherwise the account is stored and logged in.
     */
    @Override
    public void onLoginClick(String username, String password) {
        final Preferences preferences = Preferences.getInstance(this);
        // Stored before either load starts, even when empty, so a blank entry replaces any earlier
        // account.
        preferences.setCredentials(username, password);
        if (TextUtils.isEmpty(username)) {
            ContentManager.getInstance(this).loadIssues(false);
        } else {
            ContentManager.getInstance(this).login();
        }
        // Rechecks the preferences after the credentials changed; it does not wait for the login
        // result.
        application.updateAutomaticDownloadScheduler();
    }

    /**
     * A refused login forgets the account and asks again with the server's message.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnLogin event) {
        if (event.isSuccess()) {
            Toast.makeText(this, getString(R.string.login_success, event.getUsername()), Toast.LENGTH_SHORT).show();
            return;
        }
        // The refused credentials are cleared from the preferences but passed back to the dialog
        // so the user can correct them.
        Preferences.getInstance(this).setCredentials("", "");
        // The server's message is used only when the status reports an error; otherwise the
        // generic unknown-error text is shown.
        final String message = event.getAPIStatus().getError() != null
                ? event.getAPIStatus().getErrorMessage() : getString(R.string.login_error_unknown);
        LoginDialog.newInstance(false, event.getUsername(), event.getPassword(), message)
                .show(getSupportFragmentManager(), LOGIN_DIALOG);
    }
}
