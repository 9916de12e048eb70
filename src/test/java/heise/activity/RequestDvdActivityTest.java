/*
 * Robolectric tests cover requesting a DVD link for an owned issue. startAsOwner creates an
 * account that owns 2024-05, logs in and waits for "my issues". openMenu clicks an issue's title
 * in that list and returns its IssueInfoDialog, which menu finds among the main screen's
 * fragments. openRequest clicks the menu's DVD entry and picks up RequestDvdActivity. One test
 * checks the JSON the backend receives. The other checks that bad addresses are stopped with a
 * field error and that a server refusal keeps the form filled in.
 */
package heise.activity;

import static heise.AppHost.shows;
import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.google.android.material.textfield.TextInputLayout;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.dialog.IssueInfoDialog;
import heise.view.IssueCoverView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 22: the DVD link request of an owned issue with a DVD image, from the issue's menu in the
 * kiosk's "my issues" list.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestDvdActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * This is set by startAsOwner; openMenu and menu read the main screen's list and fragments
     * from it.
     */
    private MainActivity main;

    /** The request button's progress animation runs only while the clock is advanced (waitFor). */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** The main screen of a reader who owns issue 2024-05, the one with a DVD image. */
    private void startAsOwner() {
        Backend.addAccount("leser", "geheim", false, "2024-05");
        main = AppHost.startMain("leser", "geheim");
        final RecyclerView owned = main.findViewById(R.id.kiosk_owned_list);
        // The owned list fills asynchronously after login; more than one child is taken as loaded.
        waitFor("my issues", () -> owned.getChildCount() > 1);
    }

    /** The issue's menu, opened from its title in "my issues". */
    private IssueInfoDialog openMenu(String issueId) {
        final RecyclerView owned = main.findViewById(R.id.kiosk_owned_list);
        // Only the list's current children are searched; an issue that is not among them fails the
        // test.
        for (int i = 0; i < owned.getChildCount(); i++) {
            final IssueCoverView cover = (IssueCoverView) owned.getChildAt(i);
            if (cover.getIssue().getId().equals(issueId)) {
                cover.findViewById(R.id.issue_title).performClick();
                waitFor("the issue menu", () -> menu() != null);
                return menu();
            }
        }
        throw new AssertionError("not in my issues: " + issueId);
    }

    private IssueInfoDialog menu() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // A menu counts only while its dialog is showing, so after it is dismissed, or once
            // the DVD screen has covered it, menu returns null.
            if (fragment instanceof IssueInfoDialog && ((IssueInfoDialog) fragment).getDialog() != null
                    && ((IssueInfoDialog) fragment).getDialog().isShowing()) {
                return (IssueInfoDialog) fragment;
            }
        }
        return null;
    }

    private RequestDvdActivity openRequest() {
        final IssueInfoDialog menu = openMenu("2024-05");
        final View dvd = menu.getDialog().findViewById(R.id.issue_info_dvd);
        assertEquals(View.VISIBLE, dvd.getVisibility());
        dvd.performClick();
        final RequestDvdActivity request = AppHost.startNext(RequestDvdActivity.class);
        // Waiting for the menu to close keeps a later menu() from returning this stale one.
        waitFor("the screen", () -> menu() == null);
        return request;
    }

    private static CharSequence mailError(RequestDvdActivity request) {
        // The error is set on the TextInputLayout and stays null while no send has been tried.
        return ((TextInputLayout) request.findViewById(R.id.dvd_input_layout_mail)).getError();
    }

    @Test
    public void theLinkIsRequestedWithTheIssuesToken() throws Exception {
        startAsOwner();
        final RequestDvdActivity request = openRequest();
        final EditText mail = request.findViewById(R.id.dvd_input_mail);
        // The spaces around the address are trimmed before it is sent; the JSON below holds it
        // without them.
        mail.setText(" leser@example.org ");
        request.findViewById(R.id.dvd_request_link).performClick();
        // The field is disabled at once, while the request is running.
        assertFalse(mail.isEnabled());
        waitFor("the answer", request::isFinishing);

        assertEquals(request.getString(R.string.dvd_request_success), ShadowToast.getTextOfLatestToast());
        // The backend records one line per message, prefixed by its kind; the JSON after "dvd "
        // holds the issue id, the trimmed address and the token the backend issued for this
        // account and issue.
        assertEquals(1, Backend.getReceived().size());
        final String line = Backend.getReceived().get(0);
        assertTrue(line, line.startsWith("dvd "));
        final JSONObject sent = new JSONObject(line.substring("dvd ".length()));
        assertEquals("2024-05", sent.getString("heft_id"));
        assertEquals("leser@example.org", sent.getString("email"));
        assertEquals(AppHost.BACKEND.getToken("leser", "2024-05"), sent.getString("token"));
    }

    @Test
    public void aBadAddressIsNotSentAndARefusalKeepsTheForm() {
        startAsOwner();
        // an issue without a DVD image offers no request
        assertEquals(View.GONE, openMenu("2024-04").getDialog().findViewById(R.id.issue_info_dvd).getVisibility());
        // The 2024-04 menu is dismissed and its closing awaited, so openRequest's menu lookup
        // finds only the 2024-05 one.
        menu().dismiss();
        waitFor("the menu to close", () -> menu() == null);

        final RequestDvdActivity request = openRequest();
        final EditText mail = request.findViewById(R.id.dvd_input_mail);
        // An empty address, one without a domain and one with a space instead of "@" are each
        // rejected.
        for (String bad : new String[] {"", "leser@", "leser example.org"}) {
            mail.setText(bad);
            assertNull(mailError(request));
            // the keyboard's send action goes the button's way
            mail.onEditorAction(EditorInfo.IME_ACTION_SEND);
            // Each rejection shows feedback_error_mail and keeps the field enabled, because
            // nothing was sent.
            assertEquals(bad, request.getString(R.string.feedback_error_mail), mailError(request));
            assertTrue(mail.isEnabled());
        }

        // the account no longer owns the issue: the server refuses its token
        Backend.addAccount("leser", "geheim", false);
        mail.setText("leser@example.org");
        request.findViewById(R.id.dvd_request_link).performClick();
        // shows searches the whole window for the failure text.
        waitFor("the refusal", () -> shows(request.getWindow().getDecorView(), request.getString(R.string.dvd_request_failure)));
        assertFalse(request.isFinishing());
        assertTrue(mail.isEnabled());
        assertTrue(request.findViewById(R.id.dvd_request_link).isEnabled());
        assertEquals("leser@example.org", mail.getText().toString());
        // The refused request leaves the form as it was, and the backend records no message.
        assertTrue(Backend.getReceived().isEmpty());
    }
}
