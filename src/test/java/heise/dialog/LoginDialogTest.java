/*
 * Tests LoginDialog, which MainActivity shows as a fragment with the tag "login_dialog". The
 * helpers fill in both fields, click the positive button and idle the main looper, so the login's
 * follow-up work runs before the next check. One test covers the first start, the field checks and
 * the owned issues after login. The other covers a refused password, which opens a new dialog, and
 * logging out with empty fields.
 */
package heise.dialog;

import static heise.AppHost.app;
import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import backend.Backend;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.activity.MainActivity;
import heise.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 4: logging in with an account (and out again), and the account's issues.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void loginOnTheFirstStartShowsTheAccountsIssues() {
        // A non-subscriber account that owns 2024-05.
        Backend.addAccount("leser", "geheim", false, "2024-05");
        // On the first start the dialog opens by itself, with the terms shown and a skip button.
        final MainActivity main = AppHost.startMain(null, null);

        final AlertDialog dialog = loginDialog(main);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.login_tos).getVisibility());
        assertEquals("Überspringen", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.findViewById(R.id.login_register).performClick();
        // The register and forgotten-password links each start an activity with their URL as data.
        assertEquals(LoginDialog.REGISTER_URL, shadowOf(app()).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.login_forgot_password).performClick();
        assertEquals(LoginDialog.PASSWORD_FORGOTTEN_URL, shadowOf(app()).getNextStartedActivity().getDataString());

        // the checks: user name first, then password
        login(dialog, "", "geheim");
        assertEquals("Bitte Benutzernamen eingeben", field(dialog, R.id.login_username_container).getError());
        login(dialog, "leser", "");
        assertEquals("Bitte Passwort eingeben", field(dialog, R.id.login_password_container).getError());
        assertTrue(dialog.isShowing());

        // Spaces around the user name do not stop the login, and the toast shows the name without
        // them.
        login(dialog, " leser ", "geheim");
        assertFalse(dialog.isShowing());
        waitFor("the login", () -> "Angemeldet als leser".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // the kiosk's highlight is the account's own now, and its issues are listed as owned
        final TextView read = main.findViewById(R.id.kiosk_highlight_buttons).findViewById(R.id.action_primary_button);
        waitFor("the owned highlight", () -> "Lesen".contentEquals(read.getText()));
        final RecyclerView owned = main.findViewById(R.id.kiosk_owned_list);
        // The owned list holds both issues, 5/2024 and 4/2024, as the title check below confirms.
        assertEquals(2, owned.getAdapter().getItemCount());

        // the owned tab, newest first
        main.findViewById(R.id.kiosk_owned_more).performClick();
        // Idles the main looper so the owned tab is laid out before its grid is read.
        idle();
        assertEquals(List.of("Magazin 5/2024: Mehr Tempo für alte PCs", "Magazin 4/2024: Daten sicher sichern"),
                titles(currentGrid(main)));
    }

    /**
     * A refused password asks again with the server's message; after a login, empty fields log out.
     */
    @Test
    public void wrongPasswordAsksAgainAndEmptyFieldsLogOut() {
        Backend.addAccount("leser", "geheim", true);
        // With the first start over, no login dialog opens by itself, which the next line checks.
        Preferences.getInstance(app()).setFirstStart(false);
        final MainActivity main = AppHost.startMain(null, null);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("login_dialog"));

        selectDrawerItem(main, R.id.drawer_login);
        final AlertDialog dialog = loginDialog(main);
        assertEquals(View.GONE, dialog.findViewById(R.id.login_tos).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.login_error_message).getVisibility());
        assertEquals("Abbrechen", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        login(dialog, "leser", "falsch");

        // A refused login replaces the dialog with a new instance, so the wait compares against
        // the old one.
        waitFor("the dialog again", () -> loginDialog(main) != dialog);
        final AlertDialog again = loginDialog(main);
        assertEquals("Benutzername oder Passwort ist falsch.", text(again, R.id.login_error_message));
        // The new dialog keeps the user name, and no account is stored.
        assertEquals("leser", field(again, R.id.login_username_container).getEditText().getText().toString());
        assertFalse(Preferences.getInstance(app()).hasAccount());

        // the subscriber owns every periodical
        login(again, "leser", "geheim");
        // A subscriber owns every periodical, which shows as two owned issues.
        waitFor("the login", () -> Preferences.getInstance(app()).isSubscriber());
        final RecyclerView owned = main.findViewById(R.id.kiosk_owned_list);
        waitFor("the owned issues", () -> owned.getAdapter().getItemCount() == 2);

        // log out: the stored account allows empty fields
        selectDrawerItem(main, R.id.drawer_login);
        final AlertDialog logout = loginDialog(main);
        assertEquals("leser", field(logout, R.id.login_username_container).getEditText().getText().toString());
        // With an account stored, empty fields log out instead of raising field errors.
        login(logout, "", "");
        assertFalse(logout.isShowing());
        assertFalse(Preferences.getInstance(app()).hasAccount());
        // After logout the owned list drops to the one issue anyone can get.
        waitFor("the anonymous issues", () -> owned.getAdapter().getItemCount() == 1);
    }

    private static AlertDialog loginDialog(MainActivity main) {
        // Null until the fragment has been added.
        final LoginDialog fragment = (LoginDialog) main.getSupportFragmentManager().findFragmentByTag("login_dialog");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static void login(AlertDialog dialog, String user, String password) {
        field(dialog, R.id.login_username_container).getEditText().setText(user);
        field(dialog, R.id.login_password_container).getEditText().setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void selectDrawerItem(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static TextInputLayout field(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static RecyclerView currentGrid(MainActivity main) {
        final ViewPager pager = main.findViewById(R.id.issues_viewpager);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds the visible tab's fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem())
                .getView().findViewById(R.id.issues_grid);
    }

    private static List<String> titles(RecyclerView grid) {
        final List<String> titles = new ArrayList<>();
        // Only the children the RecyclerView has laid out are read, in screen order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.issue_title)).getText().toString());
        }
        return titles;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
