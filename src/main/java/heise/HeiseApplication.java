/*
 * Process-wide holder of loaded content, plus start-up wiring. onCreate sets up logging,
 * preferences, state saving and tracking, creates the download notification channel, registers on
 * the default EventBus and schedules or cancels the periodic automatic download. After
 * registration, the onEvent handlers replace a cached field whenever a load reports success, and
 * screens read the latest values through the getters. A failed load leaves the previous value in
 * place. Issue lookups and reading positions work only on the in-memory issue list and map, so
 * both start empty on every process start.
 */
package heise;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.evernote.android.state.StateSaver;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import de.heise.ct.magazin.R;

import heise.content.DownloadWorker;
import heise.model.json.BaseStructure;
import heise.model.json.Issue;
import heise.model.json.Kiosk;
import heise.model.json.Setup;
import heise.model.json.StreamEntry;
import heise.model.xml.Notification;
import heise.model.xml.Promotion;
import heise.tracking.TrackingController;
import heise.utils.Event;
import heise.utils.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Holds what the Initializer loaded (setup, kiosk, issues, messages, promotion, news structure)
 * and keeps it current with every later successful load.
 */
public class HeiseApplication extends Application implements Configuration.Provider {

    /**
     * Unique work name used by both enqueueing and cancelling, so at most one periodic download
     * chain exists under it.
     */
    private static final String AUTOMATIC_DOWNLOAD_WORK = "automatic_download";

    /**
     * Volatile so a write made on one thread is seen by readers on others; PaneViewActivity checks
     * it to decide whether the cached content can be read yet.
     */
    private volatile boolean initialized;
    private boolean permissionRequested;
    private Setup setup;
    private Kiosk kiosk;
    /**
     * Starts as an empty list so lookups work before the first load; each successful
     * OnIssuesLoaded or OnLogin replaces the reference rather than changing its contents.
     */
    private List<Issue> issues = new ArrayList<>();
    private List<Notification> notifications = new ArrayList<>();
    /**
     * Null until a successful promotion load, and null again when a later load succeeds with an
     * empty list.
     */
    private Promotion promotion;
    private BaseStructure baseStructure;
    private List<StreamEntry> news = new ArrayList<>();
    /**
     * In-memory only: positions are lost when the process ends, and an id never set reads as 0.
     */
    private final Map<String, Integer> readingPositions = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        Timber.plant(new Timber.DebugTree());
        // DatabaseMigration17 reads the preferences while the database opens.
        Preferences.getInstance(this);
        StateSaver.setEnabledForAllActivitiesAndSupportFragments(this, true);
        TrackingController.init(this);

        // Notification channels only exist from Android O on, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("downloads_channel",
                    getString(R.string.notification_channel_downloads), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // It is never unregistered, so the loaded-event handlers below receive events for the
        // whole process lifetime.
        EventBus.getDefault().register(this);
        // Called on every start so the scheduled work matches the stored preferences; MainActivity
        // calls it again after the credentials change.
        updateAutomaticDownloadScheduler();
    }

    /**
     * Runs the DownloadWorker periodically on an unmetered network while automatic download is on
     * for an account; cancels it otherwise.
     */
    public void updateAutomaticDownloadScheduler() {
        final Preferences preferences = Preferences.getInstance(this);
        final WorkManager workManager = WorkManager.getInstance(this);
        // Both conditions are needed; with the option off or without an account, any existing
        // schedule is removed.
        if (preferences.isAutomaticDownload() && preferences.hasAccount()) {
            final Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED).build();
            final PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(DownloadWorker.class, 6, TimeUnit.HOURS)
                    .setConstraints(constraints).build();
            // KEEP leaves an already scheduled chain untouched, so calling this on every start
            // does not restart the six-hour period.
            workManager.enqueueUniquePeriodicWork(AUTOMATIC_DOWNLOAD_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
        } else {
            workManager.cancelUniqueWork(AUTOMATIC_DOWNLOAD_WORK);
        }
    }

    /**
     * WorkManager initializes on demand with its defaults.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isPermissionRequested() {
        return permissionRequested;
    }

    public void setPermissionRequested(boolean permissionRequested) {
        this.permissionRequested = permissionRequested;
    }

    public Setup getSetup() {
        return setup;
    }

    public Kiosk getKiosk() {
        return kiosk;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    public BaseStructure getBaseStructure() {
        return baseStructure;
    }

    public List<StreamEntry> getNews() {
        return news;
    }

    public Issue tryGetIssue(String issueId) {
        // Linear scan of the cached list that returns null for an unknown id or before issues are
        // loaded; each issue's id must be non-null, since equals is called on it.
        return Iterables.tryFind(issues, issue -> issue.getId().equals(issueId)).orNull();
    }

    public Issue getIssue(String issueId) {
        // Throws NullPointerException with the id in the message when the issue is unknown; use
        // tryGetIssue where absence is expected.
        return Preconditions.checkNotNull(tryGetIssue(issueId), "Unknown issue %s", issueId);
    }

    public Issue tryGetIssueByProductId(String productId) {
        // equals is called on the argument, so a null productId throws, while issues without a
        // product id simply never match.
        return Iterables.tryFind(issues, issue -> productId.equals(issue.getProductId())).orNull();
    }

    public boolean hasSpecials() {
        // False while no issues are loaded yet.
        return Iterables.any(issues, Issue::isSpecial);
    }

    public int getReadingPosition(String issueId) {
        final Integer position = readingPositions.get(issueId);
        // Issues never opened start at position 0.
        return position != null ? position : 0;
    }

    public void setReadingPosition(String issueId, int position) {
        readingPositions.put(issueId, position);
    }

    /*
     * The loads post their results from background threads; storing them here (POSTING, highest
     * priority) happens before any screen handles the same event.
     */

    @Subscribe(priority = 100)
    public void onEvent(Event.OnSetupLoaded event) {
        if (event.isSuccess()) {
            setup = event.getValue();
        }
    }

    @Subscribe(priority = 100)
    public void onEvent(Event.OnKioskLoaded event) {
        if (event.isSuccess()) {
            kiosk = event.getValue();
        }
    }

    @Subscribe(priority = 100)
    public void onEvent(Event.OnIssuesLoaded event) {
        if (event.isSuccess()) {
            issues = event.getValue();
        }
    }

    @Subscribe(priority = 100)
    public void onEvent(Event.OnLogin event) {
        // Login replies carry the issue list too, so a successful login replaces the list just as
        // a plain issue load does.
        if (event.isSuccess()) {
            issues = event.getValue();
        }
    }

    @Subscribe(priority = 100)
    public void onEvent(Event.OnNotificationsLoaded event) {
        if (event.isSuccess()) {
            notifications = event.getValue();
        }
    }

    @Subscribe(priority = 100)
    public void onEvent(Event.OnPromotionLoaded event) {
        if (event.isSuccess()) {
            // Only the first promotion of the list is kept; an empty list clears any earlier
            // promotion.
            promotion = event.getValue().isEmpty() ? null : event.getValue().get(0);
        }
    }

    @Subscribe(priority = 100)
    public void onEvent(Event.OnBaseStructureLoaded event) {
        if (event.isSuccess()) {
            baseStructure = event.getValue();
        }
    }

    @Subscribe(priority = 100)
    public void onEvent(Event.OnNewsLoaded event) {
        if (event.isSuccess()) {
            news = event.getNews();
        }
    }
}
