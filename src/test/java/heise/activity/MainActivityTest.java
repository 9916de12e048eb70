/*
 * Tests the app's start and the main screen's drawer. The first test starts straight into
 * MainActivity, checks the kiosk's filled views, then works the drawer. Each drawer item is
 * checked for its effect: starting an activity, swapping the fragment in main_content, or showing
 * the login dialog. The second test drives SplashScreenActivity through a denied permission, an
 * offline failure, a refused login and a final successful retry. The helpers open the drawer via
 * the toolbar's navigation button and select items through the NavigationView's menu. They drain
 * the main looper so fragment transactions and activity starts have happened before anything is
 * asserted.
 */
package heise.activity;

import static heise.AppHost.app;
import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.google.android.material.navigation.NavigationView;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.dialog.LoginDialog;
import heise.fragment.IssuesFragment;
import heise.fragment.KioskFragment;
import heise.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 1: the app's start from the launcher activity to the main screen, and the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit applies this rule around every test, giving each one its own AppHost set-up and
     * tear-down.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void startShowsTheFilledKioskAndTheDrawerReachesEveryScreen() {
        final MainActivity main = AppHost.startMain(null, null);

        // the kiosk, filled from the stand-in's kiosk, issues, news and feeds
        assertEquals("Magazin 5/2024: Mehr Tempo für alte PCs", text(main, R.id.highlight_title));
        assertEquals("Kaufen", text(main, R.id.action_primary_button));
        assertEquals("Vorschau", text(main, R.id.action_secondary_button));
        // The news container is a plain ViewGroup with one child per news item, so its children
        // are counted directly.
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.kiosk_news_container)).getChildCount());
        // itemCount reads the adapter's count, so it counts bound items, not rows currently laid
        // out.
        assertEquals(2, itemCount(main, R.id.kiosk_normal_list));
        assertEquals(1, itemCount(main, R.id.kiosk_special_list));
        assertEquals(1, itemCount(main, R.id.kiosk_owned_list));
        assertEquals("Lesen", text(main, R.id.kiosk_free_label));
        assertEquals("Magazin 4/2024: Daten sicher sichern",
                ((TextView) main.findViewById(R.id.kiosk_free_issue).findViewById(R.id.issue_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.kiosk_cross_layout).getVisibility());
        assertEquals("Willkommen in der neuen App", text(main, R.id.kiosk_notification_title));
        assertEquals("Alle Ausgaben lesen Sie jetzt auch offline. Laden Sie ein Heft herunter und lesen Sie los.",
                text(main, R.id.kiosk_notifcation_body));
        assertEquals("Jetzt abonnieren", text(main, R.id.kiosk_promotion_title));
        assertEquals("Jede Ausgabe frisch auf Ihr Gerät, ohne einzeln zu kaufen.", text(main, R.id.kiosk_promotion_body));
        assertEquals(View.VISIBLE, main.findViewById(R.id.kiosk_rating_request).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.kiosk_push_card).getVisibility());

        // the toolbar's menu button opens the drawer
        clickHome(main.findViewById(R.id.kiosk_toolbar));
        final DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        waitForOpen(drawer);

        // Pairs of a drawer item id and the activity class it must start. Issues, kiosk and login
        // behave differently and are checked after the loop.
        final Object[][] screens = {
                {R.id.drawer_news, NewsActivity.class},
                {R.id.drawer_bookmarks, BookmarkActivity.class},
                {R.id.drawer_search, SearchActivity.class},
                {R.id.drawer_notifications, NotificationActivity.class},
                {R.id.drawer_settings, PreferenceActivity.class},
                {R.id.drawer_feedback, FeedbackActivity.class},
        };
        // getNextStartedActivity removes the intent it returns, so each pass sees only the start
        // caused by its own item. An item that started nothing would give null and fail at
        // getComponent.
        for (Object[] screen : screens) {
            selectDrawerItem(main, (Integer) screen[0]);
            final Intent intent = shadowOf(app()).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
        }

        // Issues and kiosk swap the fragment in main_content inside MainActivity instead of
        // starting an activity.
        selectDrawerItem(main, R.id.drawer_issues);
        assertTrue(content(main) instanceof IssuesFragment);
        // the issue overview's menu button opens the drawer as well
        clickHome(main.findViewById(R.id.issues_toolbar));
        waitForOpen(drawer);
        selectDrawerItem(main, R.id.drawer_kiosk);
        assertTrue(content(main) instanceof KioskFragment);

        // Login shows a dialog tagged login_dialog. The assertNull then proves it started no
        // activity and that the loop consumed every earlier start.
        selectDrawerItem(main, R.id.drawer_login);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("login_dialog") instanceof LoginDialog);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * A denied storage permission still starts the initialization. Without a connection and stored
     * data the splash shows the generic error; a refused account shows the server's message; each
     * retry starts the initialization again, and the last one opens the main screen.
     */
    @Test
    public void failedStartShowsTheErrorAndRetrySucceeds() {
        final ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees itself as offline, so the first initialization
        // cannot reach the backend.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Denying the permission makes the splash request it; the test then answers that request
        // itself.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These credentials have no account on the backend yet, so the second attempt is refused
        // until addAccount registers them.
        Preferences.getInstance(app()).setCredentials("leser", "geheim");

        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // the system's answer to the request
        final ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The storage permission must be the first one requested, since the denial below is
        // answered only for index 0.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The callback is called directly with the request's own code, because the system dialog
        // never answers under Robolectric.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // isShown is true only if the view and all its ancestors are visible, so a hidden parent
        // keeps this waiting.
        waitFor("the error", () -> splash.findViewById(R.id.loading_error).isShown());
        assertEquals(app().getString(R.string.initializer_loading_error), text(splash, R.id.loading_error_text));

        // Back online over a connected Wi-Fi network, so the next attempt gets as far as the
        // login.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        splash.findViewById(R.id.loading_retry_button).performClick();
        // Progress shows right after the click, before the wait, so the retry swaps the error for
        // the progress view at once.
        assertTrue(splash.findViewById(R.id.loading_progress).isShown());
        waitFor("the server's refusal", () -> splash.findViewById(R.id.loading_error).isShown());
        assertEquals("Benutzername oder Passwort ist falsch.", text(splash, R.id.loading_error_text));

        // Registering the stored credentials lets the third attempt log in.
        Backend.addAccount("leser", "geheim", false, "2024-05");
        splash.findViewById(R.id.loading_retry_button).performClick();
        // Both conditions are needed: the app has finished initializing and the splash has handed
        // over by finishing.
        waitFor("the app's start", () -> app().isInitialized() && splash.isFinishing());
        final MainActivity main = AppHost.startNext(MainActivity.class);
        // Two owned issues here against one in the start without credentials, so the kiosk
        // reflects the account that logged in.
        assertEquals(2, itemCount(main, R.id.kiosk_owned_list));
    }

    /**
     * Toolbar exposes no accessor for its navigation button view, so the button is found among the
     * toolbar's children.
     */
    private static void clickHome(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View child = toolbar.getChildAt(i);
            // The drawable is compared by reference with the navigation icon, which skips any
            // other ImageButton such as action items.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
                return;
            }
        }
        // Reached only when no child carries the navigation icon, failing the test instead of
        // silently doing nothing.
        throw new AssertionError("no menu button in the toolbar");
    }

    /**
     * The host draws no frames: the drawer's slide goes on as a frame would drive it.
     */
    private static void waitForOpen(DrawerLayout drawer) {
        waitFor("the open drawer", () -> {
            // DrawerLayout.computeScroll advances its drag helper's settling by one step. Calling
            // it on every poll moves the slide on until the drawer reports open.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    private static void selectDrawerItem(MainActivity main, int id) {
        final NavigationView navigation = main.findViewById(R.id.main_navigation);
        // performIdentifierAction runs the NavigationView's item listener as a tap would; 0 passes
        // no flags.
        navigation.getMenu().performIdentifierAction(id, 0);
        // Idling the main looper runs posted work, such as fragment transactions and activity
        // starts, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment content(MainActivity main) {
        // Returns whatever fragment currently sits in the main_content container, or null if it is
        // empty.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Throws if the list has no adapter yet, so callers read it only after the screen has been
     * filled.
     */
    private static int itemCount(Activity activity, int id) {
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }
}
