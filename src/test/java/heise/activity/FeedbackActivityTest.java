/*
 * Drives the feedback form end to end under Robolectric. Each test opens the main screen, picks
 * the drawer's feedback entry, checks the started intent and builds the form from it, then fills
 * the fields and presses send. Outcomes are read from the backend's received lines, from the
 * latest toast, or from text shown in the window's decor view. waitFor advances the paused clock
 * until the request is done. The tests also cover what survives a destroyed screen: a draft keeps
 * every field, while a successful send keeps only the name and mail.
 */
package heise.activity;

import static heise.AppHost.shows;
import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import backend.Backend;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import de.heise.ct.magazin.R;

import heise.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 21: the feedback form, opened from the main screen's drawer and sent to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * The AppHost rule supplies the app, backend and clock that every helper here reaches through
     * static calls, so each test starts from that rule's state.
     */
    @Rule
    public final AppHost host = new AppHost();

    /** The send button's progress animation runs only while the clock is advanced (waitFor). */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * JUnit makes a new test instance per test, so this starts null in each test. Within one test
     * it is reused, so a second open goes through the same main screen's drawer.
     */
    private MainActivity main;

    /** The drawer's feedback entry; the screen runs as the system runs it. */
    private ActivityController<FeedbackActivity> openFeedback() {
        // Started only on the first call of a test, with both start arguments null.
        if (main == null) {
            main = AppHost.startMain(null, null);
        }
        final NavigationView navigation = main.findViewById(R.id.main_navigation);
        // Fires the drawer item's handler directly. The intent it starts is then taken from the
        // application shadow and consumed, so a second call sees only the newer intent.
        navigation.getMenu().performIdentifierAction(R.id.drawer_feedback, 0);
        final Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        // Makes sure the drawer entry really targets FeedbackActivity before a screen is built
        // from that intent.
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the form is laid out and
        // any kept draft is restored when this returns.
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup();
    }

    private static String text(FeedbackActivity feedback, int id) {
        return ((EditText) feedback.findViewById(id)).getText().toString();
    }

    /**
     * Overwrites all three fields; passing "" clears a field.
     */
    private static void fill(FeedbackActivity feedback, String name, String mail, String comment) {
        ((EditText) feedback.findViewById(R.id.feedback_input_name)).setText(name);
        ((EditText) feedback.findViewById(R.id.feedback_input_mail)).setText(mail);
        ((EditText) feedback.findViewById(R.id.feedback_input_comment)).setText(comment);
    }

    private static CharSequence error(FeedbackActivity feedback, int layout) {
        return ((TextInputLayout) feedback.findViewById(layout)).getError();
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        final ActivityController<FeedbackActivity> screen = openFeedback();
        final FeedbackActivity feedback = screen.get();
        // Leading and trailing spaces are given on purpose. The sent JSON must hold the trimmed
        // values, while the reopened form shows the name and mail untrimmed.
        fill(feedback, " Erika Muster ", " erika@example.org ", "  Die App gefällt mir.  ");
        feedback.findViewById(R.id.feedback_send_button).performClick();
        // Checked right after the click, before the clock runs, so the disabled button marks the
        // request as under way.
        assertFalse(feedback.findViewById(R.id.feedback_send_button).isEnabled());
        // Polls with the paused clock advancing until the form closes itself, which follows the
        // backend's answer.
        waitFor("the answer", feedback::isFinishing);

        assertEquals(feedback.getString(R.string.feedback_submit_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Backend.getReceived().size());
        // The backend records each request as one line: the word "feedback", a space, then the
        // JSON body. The prefix is cut off before parsing.
        final String line = Backend.getReceived().get(0);
        assertTrue(line, line.startsWith("feedback "));
        final JSONObject sent = new JSONObject(line.substring("feedback ".length()));
        assertEquals("Erika Muster", sent.getString("name"));
        assertEquals("erika@example.org", sent.getString("email"));
        assertEquals("Die App gefällt mir.", sent.getString("nachricht"));
        // the recipient the setup names
        assertEquals(AppHost.app().getSetup().getFeedbackEmail(), sent.getString("empfaenger"));
        // Pins the value the setup yields in this host, so a changed setup fails here as well as
        // on the line above.
        assertEquals("leserservice@magazine.example", sent.getString("empfaenger"));

        // the next feedback starts with the name and mail, without the comment sent
        screen.pause().stop().destroy();
        // The comment is expected back empty while name and mail return exactly as typed, spaces
        // included.
        final FeedbackActivity next = openFeedback().get();
        assertEquals(" Erika Muster ", text(next, R.id.feedback_input_name));
        assertEquals(" erika@example.org ", text(next, R.id.feedback_input_mail));
        assertEquals("", text(next, R.id.feedback_input_comment));
    }

    @Test
    public void aDraftIsKeptWhenTheScreenIsLeft() {
        final ActivityController<FeedbackActivity> screen = openFeedback();
        // "erika@" is an incomplete mail address, yet the draft keeps it: leaving the screen
        // stores the fields without validating them.
        fill(screen.get(), "Erika", "erika@", "Noch nicht fertig");
        // Going through pause, stop and destroy is what lets the form keep its draft; nothing is
        // sent on the way.
        screen.pause().stop().destroy();

        final FeedbackActivity again = openFeedback().get();
        assertEquals("Erika", text(again, R.id.feedback_input_name));
        assertEquals("erika@", text(again, R.id.feedback_input_mail));
        assertEquals("Noch nicht fertig", text(again, R.id.feedback_input_comment));
        assertTrue(Backend.getReceived().isEmpty());
    }

    @Test
    public void invalidFieldsAreNotSent() {
        final FeedbackActivity feedback = openFeedback().get();
        final View send = feedback.findViewById(R.id.feedback_send_button);

        // The empty mail and the one-space comment each raise their layout's error, so the comment
        // is trimmed before its emptiness check. The empty name raises no error.
        fill(feedback, "Erika", "", " ");
        send.performClick();
        assertEquals(feedback.getString(R.string.feedback_error_mail), error(feedback, R.id.feedback_input_layout_mail));
        assertEquals(feedback.getString(R.string.feedback_error_comment), error(feedback, R.id.feedback_input_layout_comment));

        // Retyping the fields clears both errors before any new click, as the nulls checked next
        // show.
        fill(feedback, "Erika", "erika@example", "Hallo");
        assertNull(error(feedback, R.id.feedback_input_layout_mail));
        assertNull(error(feedback, R.id.feedback_input_layout_comment));
        // "erika@example" has no dot after the at sign and is still rejected, while "Hallo" is
        // accepted as a comment.
        send.performClick();
        assertEquals(feedback.getString(R.string.feedback_error_mail), error(feedback, R.id.feedback_input_layout_mail));
        assertNull(error(feedback, R.id.feedback_input_layout_comment));
        // nothing is under way
        assertTrue(send.isEnabled());
        // The inputs stay editable because no request was started.
        assertTrue(feedback.findViewById(R.id.feedback_input_mail).isEnabled());
    }

    @Test
    public void aFailedSendKeepsTheFormForAnotherTry() throws Exception {
        final FeedbackActivity feedback = openFeedback().get();
        // Saving the active network info first lets the test restore the same connection later.
        // Setting it to null makes the app see no connection.
        final ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // the name is not asked for
        fill(feedback, "", "erika@example.org", "Hallo");
        feedback.findViewById(R.id.feedback_send_button).performClick();
        // The failure is looked for as text anywhere in the decor view via shows, not as a toast.
        waitFor("the failure", () -> shows(feedback.getWindow().getDecorView(), feedback.getString(R.string.feedback_submit_failure)));

        // After the failure the form stays open, with button and fields enabled and the comment
        // intact, so a retry needs nothing retyped.
        assertFalse(feedback.isFinishing());
        assertTrue(feedback.findViewById(R.id.feedback_send_button).isEnabled());
        assertTrue(feedback.findViewById(R.id.feedback_input_comment).isEnabled());
        assertEquals("Hallo", ((EditText) feedback.findViewById(R.id.feedback_input_comment)).getText().toString());
        assertTrue(Backend.getReceived().isEmpty());

        // with the connection back, the same form is sent
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The retry happens on the same activity instance, with the same field contents.
        feedback.findViewById(R.id.feedback_send_button).performClick();
        waitFor("the answer", feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_submit_success), ShadowToast.getTextOfLatestToast());
        // The empty name travels as an empty string rather than being left out; getString would
        // throw on a missing key.
        assertEquals("", new JSONObject(Backend.getReceived().get(0).substring("feedback ".length())).getString("name"));
    }
}
