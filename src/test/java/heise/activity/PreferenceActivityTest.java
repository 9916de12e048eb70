/*
 * Robolectric tests cover the settings screen opened from the main screen's drawer. Small helpers
 * read a setting row's checkbox or description, fetch the dialog that is showing and pick a row in
 * a single-choice list. Each test clicks items and then checks both the screen and the stored
 * Preferences: the download switches, video quality and storage folder, deleting all issues during
 * and after a download, syncing purchases with an account, and the push and help entries.
 * Choreographer frames are paused before each test, so endless progress animations advance only
 * under waitFor.
 */
package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import backend.Backend;

import com.android.billingclient.api.TestStore;
import com.google.android.material.navigation.NavigationView;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.content.DownloadManager;
import heise.dialog.IssueInfoDialog;
import heise.utils.Preferences;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 20: the settings screen, opened from the main screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Each test sets this itself by starting the main screen; openSettings and issueMenu need it
     * set first.
     */
    private MainActivity main;

    /** Progress views spin for ever; their frames run only while the clock is advanced (waitFor). */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** The drawer's settings entry, as the user picks it. */
    private PreferenceActivity openSettings() {
        final NavigationView navigation = main.findViewById(R.id.main_navigation);
        // performIdentifierAction runs the drawer item's handler without opening the drawer, and
        // startNext takes the screen that handler started.
        navigation.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        return AppHost.startNext(PreferenceActivity.class);
    }

    private static boolean checked(PreferenceActivity settings, int id) {
        // Every row uses the same checkbox id, so the lookup goes through the row with the given
        // id first.
        return ((CheckBox) settings.findViewById(id).findViewById(R.id.preference_item_checkbox)).isChecked();
    }

    private static String description(PreferenceActivity settings, int id) {
        return ((TextView) settings.findViewById(id).findViewById(R.id.preference_item_description)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // The test fails unless a dialog was shown and is still showing; the cast expects the
        // androidx AlertDialog.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog dialog) {
        // The dialog's text sits in the platform's android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks an entry of the single-choice dialog the selection item opened. */
    private static void choose(int position) {
        final ListView list = latestDialog().getListView();
        // The adapter builds the row's view, and performItemClick receives that view with its
        // position and id, as a touch on the list would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void eachSettingIsStoredUnderItsKey() {
        main = AppHost.startMain(null, null);
        final PreferenceActivity settings = openSettings();
        final Preferences preferences = Preferences.getInstance(settings);
        // Both HTML and PDF download start switched on.
        assertTrue(checked(settings, R.id.preference_dl_html));
        assertTrue(checked(settings, R.id.preference_dl_pdf));

        // HTML and PDF: one of them stays on
        settings.findViewById(R.id.preference_dl_html).performClick();
        assertFalse(checked(settings, R.id.preference_dl_html));
        assertFalse(preferences.downloadHtml());
        // With HTML off, PDF is the only format left, so this click keeps it checked and stored as
        // true.
        settings.findViewById(R.id.preference_dl_pdf).performClick();
        assertTrue(checked(settings, R.id.preference_dl_pdf));
        assertTrue(preferences.downloadPdf());
        // HTML goes back on first; only then may PDF go off, which leaves HTML true and PDF false.
        settings.findViewById(R.id.preference_dl_html).performClick();
        settings.findViewById(R.id.preference_dl_pdf).performClick();
        assertTrue(preferences.downloadHtml());
        assertFalse(preferences.downloadPdf());

        // Video and automatic download start off, and one click each switches them on.
        settings.findViewById(R.id.preference_dl_video).performClick();
        settings.findViewById(R.id.preference_automatic_download).performClick();
        assertTrue(checked(settings, R.id.preference_dl_video));
        assertTrue(preferences.downloadVideo());
        assertTrue(preferences.isAutomaticDownload());

        // video quality: the high quality (the default) is "1" (720p), the low one "2" (360p)
        assertEquals("Hohe Qualität", description(settings, R.id.preference_video_quality));
        settings.findViewById(R.id.preference_video_quality).performClick();
        // Position 0 is the low quality, stored as "2"; position 1 is the high quality, stored as
        // "1".
        choose(0);
        assertEquals("Niedrige Qualität", description(settings, R.id.preference_video_quality));
        assertEquals("2", preferences.getVideoQuality());
        settings.findViewById(R.id.preference_video_quality).performClick();
        choose(1);
        assertEquals("Hohe Qualität", description(settings, R.id.preference_video_quality));
        assertEquals("1", preferences.getVideoQuality());
        settings.findViewById(R.id.preference_video_quality).performClick();
        // Low quality is picked again so that the second screen below has a non-default value to
        // show.
        choose(0);

        // storage place: the chosen folder is kept from the media scanner
        final File folder = ContextCompat.getExternalFilesDirs(settings, null)[0];
        // Position 0 of the storage choice is the first external files folder; its absolute path
        // is stored, shown as the description, and given a .nomedia file.
        settings.findViewById(R.id.preference_external_storage).performClick();
        choose(0);
        assertEquals(folder.getAbsolutePath(), preferences.getString(Preferences.KEY_EXTERNAL_STORAGE));
        assertEquals(folder.getAbsolutePath(), description(settings, R.id.preference_external_storage));
        assertTrue(new File(folder, ".nomedia").isFile());

        // a new screen shows what was stored
        final PreferenceActivity again = openSettings();
        // A fresh settings screen reads back the stored values: HTML on, PDF off, video and
        // automatic download on, low quality.
        assertTrue(checked(again, R.id.preference_dl_html));
        assertFalse(checked(again, R.id.preference_dl_pdf));
        assertTrue(checked(again, R.id.preference_dl_video));
        assertTrue(checked(again, R.id.preference_automatic_download));
        assertEquals("Niedrige Qualität", description(again, R.id.preference_video_quality));

        // without an account there is nothing to sync
        assertEquals(View.GONE, again.findViewById(R.id.preference_card_purchases).getVisibility());
    }

    private IssueInfoDialog issueMenu() {
        // Returns the issue menu once its fragment has a dialog; before then the result is null.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IssueInfoDialog && ((DialogFragment) fragment).getDialog() != null) {
                return (IssueInfoDialog) fragment;
            }
        }
        return null;
    }

    @Test
    public void deletingAllIssuesIsRefusedDuringADownloadAndThenRemovesThem() {
        main = AppHost.startMain(null, null);
        final PreferenceActivity settings = openSettings();
        final DownloadManager downloads = DownloadManager.getInstance(settings);
        final File storage = ContextCompat.getExternalFilesDirs(settings, null)[0];
        // The free issue 2024-04 is downloaded into the folder "issue_2024-04" in the first
        // external files folder.
        final File issueDir = new File(storage, "issue_2024-04");

        // the free issue's download, started from its menu in the kiosk
        main.findViewById(R.id.kiosk_free_issue).findViewById(R.id.issue_title).performClick();
        // The title click opens the issue menu asynchronously, so the menu is polled for.
        waitFor("the issue menu", () -> issueMenu() != null);
        issueMenu().getDialog().findViewById(R.id.issue_info_download).performClick();
        // The download is already active right after the click, so the delete below is tried
        // during a download.
        assertTrue(downloads.isAnyDownloadActive());

        // During a download, the delete item only shows a refusal: its negative button is gone,
        // and OK closes it.
        settings.findViewById(R.id.preference_delete_issues).performClick();
        final AlertDialog refusal = latestDialog();
        assertEquals(settings.getString(R.string.delete_issues_fail), message(refusal));
        assertEquals(View.GONE, refusal.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the download", () -> !downloads.isAnyDownloadActive());
        // Once the download has finished, its metadata.json shows that the issue is on disk before
        // it is deleted.
        assertTrue(new File(issueDir, "metadata.json").isFile());

        settings.findViewById(R.id.preference_delete_issues).performClick();
        final AlertDialog question = latestDialog();
        assertEquals(settings.getString(R.string.delete_issues_text), message(question));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the dialog hands the click to its listener through the main looper
        waitFor("the progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog is held on its own, because the latest dialog can change before the
        // wait ends.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the deletion", () -> !progress.isShowing());

        // The issue's folder is removed, while the "covers" folder in the same storage stays.
        assertFalse(issueDir.exists());
        assertTrue(new File(storage, "covers").isDirectory());
    }

    @Test
    public void purchasesAreSyncedOnlyWithAnAccount() {
        // The backend knows the account and the app stores its credentials; the store offers a
        // single product priced at 5,90 €.
        Backend.addAccount("leser", "geheim", false);
        Preferences.getInstance(AppHost.app()).setCredentials("leser", "geheim");
        TestStore.addProduct("de.heise.cc_2024_05", "5,90 €");
        main = AppHost.startMain(null, null);

        // a purchase the server refuses, with the account and then without it
        main.findViewById(R.id.kiosk_highlight_buttons).findViewById(R.id.action_primary_button).performClick();
        final BuyIssueActivity buy = AppHost.startNext(BuyIssueActivity.class);
        waitFor("the buy button", () -> buy.findViewById(R.id.buy_issue_buy_button).getVisibility() == View.VISIBLE);
        // Buying leads to a verification that the server refuses; two POSTs to purchase/verify
        // arrive before the error card shows.
        buy.findViewById(R.id.buy_issue_buy_button).performClick();
        waitFor("the refused verification", () -> buy.findViewById(R.id.buy_issue_error_card).getVisibility() == View.VISIBLE);
        assertEquals(2, verifyRequests());

        final PreferenceActivity settings = openSettings();
        // With stored credentials the purchases card is visible, unlike in the first test, which
        // has no account.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.preference_card_purchases).getVisibility());
        settings.findViewById(R.id.preference_purchases_sync).performClick();
        assertEquals(settings.getString(R.string.preference_purchases_sync_toast), ShadowToast.getTextOfLatestToast());
        // The sync toasts at once and then verifies again in the background, taking the count from
        // 2 to 4.
        waitFor("the purchase verified again", () -> verifyRequests() == 4);
    }

    private static long verifyRequests() {
        // Request lines start with their method, so only POSTs whose line contains purchase/verify
        // are counted.
        return Backend.getRequests().stream().filter(r -> r.startsWith("POST") && r.contains("purchase/verify")).count();
    }

    @Test
    public void pushSettingsTopicsAndHelp() {
        main = AppHost.startMain(null, null);
        final PreferenceActivity settings = openSettings();

        settings.findViewById(R.id.preference_push_settings).performClick();
        // The push item starts the system notification settings for this app's own package.
        final Intent system = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(settings.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        settings.findViewById(R.id.preference_push_topics).performClick();
        final AlertDialog topics = latestDialog();
        // The topic dialog lists at least one topic, and its positive button closes it.
        assertTrue(topics.getListView().getAdapter().getCount() > 0);
        topics.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        shadowOf(settings).clickMenuItem(R.id.menu_help);
        // peek leaves the help intent queued, so startNext can still start HtmlAssetActivity from
        // it.
        final Intent help = shadowOf(settings).peekNextStartedActivity();
        assertEquals("preference-help.html", help.getStringExtra("asset"));
        assertEquals(settings.getString(R.string.menu_help), help.getStringExtra("title"));
        assertNotNull(AppHost.startNext(HtmlAssetActivity.class));
    }
}
