/*
 * Implements the settings screen: download options, video quality, storage folder, deleting
 * issues, purchase sync and push notification settings. onCreate binds the layout's views, fetches
 * the content, download and preference singletons and then wires a listener onto each preference
 * item. Changes take effect in onPause, which refreshes tracking, the automatic download scheduler
 * and the loading state of every issue. Two actions run asynchronously and report back through
 * shared fields. Purchase sync keeps its BillingClient in a field that onDestroy disconnects.
 * Deleting issues shows the shared progress dialog, which the OnAllIssuesDeleted handler
 * dismisses.
 */
package heise.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.cleverpush.CleverPush;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.content.DownloadManager;
import heise.content.PurchaseVerifier;
import heise.model.json.Issue;
import heise.tracking.TrackingController;
import heise.utils.Event;
import heise.utils.FileUtils;
import heise.utils.Preferences;
import heise.utils.Utils;
import heise.view.preferences.CheckboxPreferenceItem;
import heise.view.preferences.MultipleSelectionPreferenceItem;
import heise.view.preferences.PreferenceCategoryCard;
import heise.view.preferences.TextOnlyPreferenceItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class PreferenceActivity extends BasicActivity {

    /**
     * Builds an explicit intent with no extras, so callers need only a context to open this
     * screen.
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, PreferenceActivity.class);
    }

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.preference_dl_html)
    CheckboxPreferenceItem downloadHtml;
    @BindView(R.id.preference_dl_pdf)
    CheckboxPreferenceItem downloadPdf;
    @BindView(R.id.preference_dl_video)
    CheckboxPreferenceItem downloadVideo;
    @BindView(R.id.preference_automatic_download)
    CheckboxPreferenceItem automaticDownload;
    @BindView(R.id.preference_video_quality)
    MultipleSelectionPreferenceItem videoQuality;
    @BindView(R.id.preference_external_storage)
    MultipleSelectionPreferenceItem externalStorage;
    @BindView(R.id.preference_delete_issues)
    TextOnlyPreferenceItem deleteIssues;

    @BindView(R.id.preference_card_purchases)
    PreferenceCategoryCard purchasesCard;
    @BindView(R.id.preference_purchases_sync)
    TextOnlyPreferenceItem purchasesSync;
    @BindView(R.id.preference_push_settings)
    TextOnlyPreferenceItem pushSettings;
    @BindView(R.id.preference_push_topics)
    TextOnlyPreferenceItem pushTopics;

    /**
     * Stays null until the user starts a purchase sync, which is why disconnectBillingClient
     * checks it before ending the connection.
     */
    private BillingClient billingClient;

    private ContentManager contentManager;
    private DownloadManager downloadManager;
    private Preferences preferences;
    /**
     * Built once in onCreate and reused for every delete, so the event handler can dismiss the
     * same instance that the confirm button showed.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        // Binding has to follow setContentView because the annotated fields are looked up in the
        // inflated layout, and initPreferences dereferences all of them.
        ButterKnife.bind(this);

        this.contentManager = ContentManager.getInstance(this);
        this.downloadManager = DownloadManager.getInstance(this);
        // Must be assigned before initPreferences runs, since that method asks it whether an
        // account exists to decide whether the purchases card is shown.
        this.preferences = Preferences.getInstance(this);
        this.progressDialog = new ProgressDialog(this, R.style.app_ProgressDialog);
        initToolbar();
        initPreferences();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen is the point where edited settings are applied, so the follow-up work
        // runs here and not in each item's change listener.
        TrackingController.updateTrackingState();

        // update scheduler as an auto dl preference might have been changed
        application.updateAutomaticDownloadScheduler();

        // invalidate loading states of all issues to reflect possibly changed pdf, html and video dl preferences
        for (final Issue issue : application.getIssues()) {
            issue.invalidateLoadingState();
        }
    }

    @Override
    public void onDestroy() {
        disconnectBillingClient();
        super.onDestroy();
    }

    private void disconnectBillingClient() {
        // Null when no sync was requested, in which case there is nothing to end.
        if (billingClient != null) {
            try {
                billingClient.endConnection();
                Timber.d("Disconnected billing client");
            } catch (final IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preference, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation reuses the declared parent with CLEAR_TOP, returning to an
                // existing parent instance instead of stacking a new one; without a parent the
                // event is still consumed.
                final Intent parentIntent = NavUtils.getParentActivityIntent(this);
                if (parentIntent != null) {
                    parentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    NavUtils.navigateUpTo(this, parentIntent);
                }

                return true;

            case R.id.menu_help:
                final String title = getString(R.string.menu_help);
                // The help page is an asset HTML file shown by HtmlAssetActivity, titled with the
                // same string as the menu entry.
                final Intent intent = HtmlAssetActivity.createIntent(this, "preference-help.html", title);
                startActivity(intent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was called on the
        // line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initPreferences() {
        // A click on HTML is forwarded to the item's own onClick only while PDF is checked, and
        // the PDF handler mirrors this. A change to either one therefore needs the other to be on,
        // so clicks cannot switch both off.
        downloadHtml.setOnClickListener(view -> {
            if (!downloadPdf.isChecked()) {
                return;
            }

            downloadHtml.onClick(view);
        });

        downloadPdf.setOnClickListener(view -> {
            if (!downloadHtml.isChecked()) {
                return;
            }

            downloadPdf.onClick(view);
        });

        final String[] qualityEntries = getResources().getStringArray(R.array.preference_video_qualities);
        // These values pair by position with the string array entries, so both arrays must keep
        // the same length and order.
        final String[] qualityIds = new String[] { "2", "1" };
        videoQuality.initialize(qualityEntries, qualityIds);

        // Set up and initialize external storage
        final List<File> externalDirs = FileUtils.getExternalFilesDirs(this);
        // The absolute paths serve as both the displayed entries and the stored values, so the
        // selected value is directly a folder path.
        final List<String> externalDirPaths = Lists.transform(externalDirs, File::getAbsolutePath);
        final String[] externalDirPathArray = externalDirPaths.toArray(new String[externalDirPaths.size()]);
        externalStorage.initialize(externalDirPathArray, externalDirPathArray);
        // Once a folder is chosen, an empty .nomedia file is placed in it when it exists as a
        // directory. createNewFile just returns false if the file is already there, and an
        // IOException is only logged, so the choice is kept either way.
        externalStorage.setOnPreferenceChangedListener((key, value) -> {
            final File folder = new File(value.toString());
            if (folder.exists() && folder.isDirectory()) {
                final File nomediaFile = new File(folder, ".nomedia");
                try {
                    // ignore if creation fails or file does already exist
                    nomediaFile.createNewFile();
                } catch (IOException ex) {
                    Timber.d(ex);
                }
            }
        });

        deleteIssues.setOnClickListener(view -> {
            showDeleteIssueDialog();
        });

        // Without an account the whole purchases card is hidden and the sync item gets no
        // listener.
        if (!preferences.hasAccount()) {
            purchasesCard.setVisibility(View.GONE);
        } else {
            purchasesSync.setOnClickListener(view -> {
                verifyIssues();
                // The toast appears as soon as the sync starts, before the billing connection or
                // the verification has finished.
                Toast.makeText(this, R.string.preference_purchases_sync_toast, Toast.LENGTH_SHORT).show();
            });
        }

        pushSettings.setOnClickListener(view -> {
            startActivity(Utils.getNotificationSettingsIntent(this));
        });

        pushTopics.setOnClickListener(view -> {
            final CleverPush cleverPush = CleverPush.getInstance(this);
            cleverPush.showTopicsDialog(this, null, R.style.app_Dialog);
        });
    }

    public void verifyIssues() {
        // Each sync builds a new client and stores it in the field, so onDestroy ends only the
        // most recent one. The purchases listener is empty because results are handled by
        // PurchaseVerifier.
        billingClient = BillingClient.newBuilder(application).enablePendingPurchases().setListener((responseCode, purchases) -> { }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Timber.d("Starting purchase verification");
                // begin our verification process...
                new PurchaseVerifier(application).verifyAll(billingClient, true);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.w("Failed to verify issues - billing service disconnected");
            }
        });
    }

    private void showDeleteIssueDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.app_Dialog)
                .setTitle(R.string.delete_issues_title);

        // Deleting while a download is running is refused: that branch shows only an explanatory
        // message and an OK button with no action.
        final boolean anyDownloadActive = downloadManager.isAnyDownloadActive();
        if (anyDownloadActive) {
            dialog.setMessage(R.string.delete_issues_fail)
                    .setPositiveButton(R.string.ok, null);
        } else {
            dialog.setMessage(R.string.delete_issues_text)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        progressDialog.setTitle(getString(R.string.delete_issues_title));
                        progressDialog.setMessage(getString(R.string.delete_issues_progress));
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                        // The progress dialog stays open until OnAllIssuesDeleted arrives, and
                        // nothing here dismisses it earlier.
                        contentManager.deleteAllIssues();
                    })
                    .setNegativeButton(R.string.cancel, null);
        }

        dialog.create().show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnAllIssuesDeleted event) {
        // Dismisses the dialog when the delete finishes; because the handler runs on the main
        // thread, it may touch the dialog directly.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
