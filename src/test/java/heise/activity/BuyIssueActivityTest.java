/*
 * Tests the single-issue purchase screen opened from the kiosk, using the TestStore billing client
 * and the Backend. Products are registered in TestStore before the app starts; without one the
 * screen reports missing product details and closes. Every purchase here ends on the error card,
 * and verifyRequests counts the POST requests to purchase/verify to show how often the app asked.
 * The purchase info files named by the setup must be on disk before the screen opens, and
 * startWithPurchaseInfo waits for each of them.
 */
package heise.activity;

import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.android.billingclient.api.TestStore;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.content.URIUtils;
import heise.model.json.Setup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 5: buying an issue through the billing stand-in (which answers unpaid) and the backend
 * stand-in (which refuses every purchase), started from the kiosk's buy buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyIssueActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * The screen's progress view spins for ever; frames then run only while the clock is advanced
     * (AppHost.waitFor), so setting up an activity does not loop on its animation.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** The main screen after the app's start, with the purchase info files of the setup on disk. */
    private static MainActivity startWithPurchaseInfo() {
        final MainActivity main = AppHost.startMain(null, null);
        final Setup setup = AppHost.app().getSetup();
        // These files appear some time after the app's start, and the screen reads them from disk,
        // so each one is waited for.
        for (String url : setup.getPurchaseInfoUrls()) {
            final File file = purchaseFile(url);
            waitFor("the purchase file " + file, file::isFile);
        }
        return main;
    }

    private static File purchaseFile(String url) {
        // The files sit in the app's internal files directory, under the name URIUtils derives
        // from the URL.
        return new File(AppHost.app().getFilesDir(), URIUtils.getPurchaseInfoFilename(url));
    }

    /** The kiosk highlight's buy button ("Kaufen"), as the user taps it. */
    private static BuyIssueActivity openFromHighlight(MainActivity main) {
        final TextView buy = main.findViewById(R.id.kiosk_highlight_buttons).findViewById(R.id.action_primary_button);
        // Checking the button's text first makes sure the click buys the issue and does not start
        // another action.
        assertEquals(main.getString(R.string.issue_action_buy), buy.getText().toString());
        buy.performClick();
        return AppHost.startNext(BuyIssueActivity.class);
    }

    private static boolean visible(BuyIssueActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void withoutProductTheScreenSaysSoAndCloses() {
        final BuyIssueActivity buy = openFromHighlight(startWithPurchaseInfo());
        // Without a registered product the screen finishes itself once the store has answered.
        waitFor("the answer of the store", buy::isFinishing);

        assertEquals(buy.getString(R.string.buy_issue_no_product_details), ShadowToast.getTextOfLatestToast());
        assertFalse(visible(buy, R.id.buy_issue_buy_button));
    }

    @Test
    public void buyingAProductEndsInTheRefusedVerificationAndItsRetry() {
        // Registered before the app starts, so the store knows the product when the screen asks;
        // the price string is shown unchanged.
        TestStore.addProduct("de.heise.cc_2024_05", "5,90 €");
        final MainActivity main = startWithPurchaseInfo();
        final BuyIssueActivity buy = openFromHighlight(main);
        waitFor("the buy button", () -> visible(buy, R.id.buy_issue_buy_button));

        assertEquals("5,90 €", ((TextView) buy.findViewById(R.id.buy_issue_price_total)).getText().toString());
        assertEquals("Magazin 5/2024: Mehr Tempo für alte PCs",
                ((TextView) buy.findViewById(R.id.buy_issue_title)).getText().toString());
        assertTrue(visible(buy, R.id.buy_issue_iso_download));
        assertTrue(visible(buy, R.id.buy_issue_abo_button));

        // the pre-purchase info that the setup names, opened in the info card
        final TextView info = buy.findViewById(R.id.buy_issue_info_text);
        // The info text starts hidden; a tap on the card's title expands it.
        assertFalse(visible(buy, R.id.buy_issue_info_text));
        buy.findViewById(R.id.buy_issue_info_title_container).performClick();
        assertTrue(visible(buy, R.id.buy_issue_info_text));
        assertTrue(info.getText().toString(), info.getText().toString().contains("Einzelheft kaufen"));
        // the post-purchase info waits in its card
        assertTrue(((TextView) buy.findViewById(R.id.buy_issue_post_text)).getText().toString()
                .contains("Vielen Dank für Ihren Kauf"));

        buy.findViewById(R.id.buy_issue_buy_button).performClick();
        // A refused verification hides the progress and shows the error card, with no
        // post-purchase card.
        waitFor("the refused verification", () -> visible(buy, R.id.buy_issue_error_card));
        assertFalse(visible(buy, R.id.buy_issue_progress));
        assertFalse(visible(buy, R.id.buy_issue_post_card));
        assertEquals(1, verifyRequests());

        buy.findViewById(R.id.buy_issue_error_retry).performClick();
        // Retry shows the progress at once and sends a second verification request.
        assertTrue(visible(buy, R.id.buy_issue_progress));
        waitFor("the second refusal", () -> visible(buy, R.id.buy_issue_error_card));
        assertEquals(2, verifyRequests());

        // the store now knows the purchase: the screen verifies it once more and closes
        final BuyIssueActivity again = openFromHighlight(main);
        waitFor("the answer of the store", again::isFinishing);
        assertEquals(again.getString(R.string.buy_issue_product_already_owned), ShadowToast.getTextOfLatestToast());
        // The third request can come after the screen has finished, so it is waited for
        // separately.
        waitFor("the third verification", () -> verifyRequests() == 3);
    }

    @Test
    public void infoWithoutAPlainBodyTagAndPdfWithoutAViewer() throws Exception {
        final MainActivity main = startWithPurchaseInfo();
        final Setup setup = AppHost.app().getSetup();
        // Overwrites the pre-purchase file with a body tag that carries an attribute; the screen
        // still shows only the body's content.
        Files.writeString(purchaseFile(setup.getPrePurchaseHtml()).toPath(), "<html><body class=\"info\"><h1>Einzelheft</h1></body></html>");
        final BuyIssueActivity buy = openFromHighlight(main);
        assertEquals("Einzelheft", ((TextView) buy.findViewById(R.id.buy_issue_info_text)).getText().toString().trim());

        // the post-purchase PDF on a device without a PDF viewer: the screen stays
        Files.writeString(purchaseFile(setup.getPostPurchasePdf()).toPath(), "%PDF-1.4");
        // With checkActivities on, startActivity fails when no activity can handle the intent, as
        // on a device without a PDF viewer; the test passes if the click does not crash the
        // screen.
        shadowOf(AppHost.app()).checkActivities(true);
        buy.findViewById(R.id.buy_issue_post_pdf_button).performClick();
        // Switched off again so later starts in the same test are not checked.
        shadowOf(AppHost.app()).checkActivities(false);
    }

    private static long verifyRequests() {
        // Each Backend.getRequests entry starts with its method; only POST entries that contain
        // purchase/verify are counted.
        return Backend.getRequests().stream().filter(r -> r.startsWith("POST") && r.contains("purchase/verify")).count();
    }

    @Test
    public void subscriptionLinkOpensTheShopAndSpecialsHaveNone() {
        final MainActivity main = startWithPurchaseInfo();
        final BuyIssueActivity buy = openFromHighlight(main);
        // The subscription button starts an ACTION_VIEW intent for the shop's host instead of a
        // screen of the app.
        buy.findViewById(R.id.buy_issue_abo_button).performClick();
        final Intent link = shadowOf(buy).getNextStartedActivity();
        assertNotNull(link);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("shop.publisher.example", link.getData().getHost());

        // a special issue, bought from its cover's title in the kiosk
        final RecyclerView specials = main.findViewById(R.id.kiosk_special_list);
        // The special list fills only after its content has loaded; its first child is the first
        // special issue.
        waitFor("the special issues", () -> specials.getChildCount() > 0);
        specials.getChildAt(0).findViewById(R.id.issue_title).performClick();
        final BuyIssueActivity special = AppHost.startNext(BuyIssueActivity.class);
        assertEquals("Sonderheft 1/2024: Linux für Einsteiger",
                ((TextView) special.findViewById(R.id.buy_issue_title)).getText().toString());
        // A special issue has no subscription offer, but its info card still shows.
        assertFalse(visible(special, R.id.buy_issue_abo_button));
        assertTrue(visible(special, R.id.buy_issue_info_card));
    }
}
