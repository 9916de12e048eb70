/*
 * Runs the start-up loads on the background thread of an AsyncTask kept as a singleton.
 * doInBackground starts each load through ContentManager and then blocks in await until the
 * matching result event arrives. onEvent, registered on the EventBus, feeds every webservice event
 * into a queue that await drains. A load that needs an earlier result is skipped when that result
 * is missing. onPostExecute then reports the outcome on the main thread.
 */
package heise.utils;

import android.content.Context;
import android.os.AsyncTask;

import heise.HeiseApplication;
import heise.content.ContentManager;
import heise.model.json.Issue;
import heise.model.json.Kiosk;
import heise.model.json.ResponseStatus;
import heise.model.json.Setup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

/**
 * Runs the loads the app needs at its start, one after the other: packed assets, setup (then its
 * assets and purchase files), kiosk (then its covers, the news structure and the news), issues
 * (then their covers), messages and promotion. Setup, kiosk and issues must arrive, from the
 * server or from their stored copies; then Event.OnAppInitialized(true) is posted.
 */
public class Initializer extends AsyncTask<Void, Void, Boolean> {

    /**
     * An AsyncTask executes only once, so resetInstance creates a fresh object for another run.
     */
    private static Initializer instance;

    private final HeiseApplication application;
    private final ContentManager contentManager;
    private final Preferences preferences;
    /**
     * Filled by onEvent on the posting thread and drained by await on the background thread.
     */
    private final BlockingQueue<Event.WebserviceEvent<?>> events = new LinkedBlockingQueue<>();
    private volatile boolean finished;
    /**
     * Holds the message of the latest failed load that carried an error; later successes do not
     * clear it.
     */
    private String errorMessage;

    private Initializer(Context context) {
        application = (HeiseApplication) context.getApplicationContext();
        contentManager = ContentManager.getInstance(application);
        preferences = Preferences.getInstance(application);
    }

    public static synchronized Initializer getInstance(Context context) {
        if (instance == null) {
            instance = new Initializer(context);
        }
        return instance;
    }

    public static synchronized Initializer resetInstance(Context context) {
        instance = new Initializer(context);
        return instance;
    }

    /**
     * Like getStatus, but FINISHED already while Event.OnAppInitialized is delivered.
     */
    public Status getFullStatus() {
        return finished ? Status.FINISHED : getStatus();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Registering before the first load means no result event is lost; events that arrive
        // before await runs are queued.
        EventBus.getDefault().register(this);
        try {
            contentManager.initPackedAssets();

            contentManager.loadSetup(0);
            final Setup setup = await(Event.OnSetupLoaded.class).getValue();
            if (setup != null) {
                preferences.setFeedbackRecipient(setup.getFeedbackEmail());
                contentManager.loadSetupAssets(setup);
                contentManager.loadPurchaseFiles(setup);
            }

            contentManager.loadKiosk(preferences.hasAccount());
            final Kiosk kiosk = await(Event.OnKioskLoaded.class).getValue();
            if (kiosk != null) {
                contentManager.loadKioskCovers(kiosk);
                contentManager.loadBaseStructure(kiosk);
                if (await(Event.OnBaseStructureLoaded.class).isSuccess()) {
                    contentManager.loadNews();
                    // The news result is not checked; waiting only keeps the loads in order.
                    await(Event.OnNewsLoaded.class);
                }
            }

            contentManager.loadIssues(preferences.hasAccount());
            final List<Issue> issues = await(Event.OnIssuesLoaded.class).getValue();
            if (issues != null) {
                contentManager.loadIssueCovers(issues);
            }

            contentManager.loadNotifications();
            await(Event.OnNotificationsLoaded.class);
            contentManager.loadPromotion();
            await(Event.OnPromotionLoaded.class);

            // Example: with setup and issues but no kiosk, the run reports false.
            return setup != null && kiosk != null && issues != null;
        } catch (InterruptedException e) {
            Timber.e(e, "Initializer interrupted");
            return false;
        } finally {
            // Unregistering in finally stops event collection even after an interruption.
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        application.setInitialized(success);
        // Set before posting, so OnAppInitialized subscribers already see FINISHED from
        // getFullStatus.
        finished = true;
        EventBus.getDefault().post(new Event.OnAppInitialized(success));
    }

    /**
     * Waits for the result event of the load just started. A failed one keeps its error message.
     */
    private <E extends Event.WebserviceEvent<?>> E await(Class<E> type) throws InterruptedException {
        while (true) {
            // take blocks until an event comes; events of another type are dropped, such as a late
            // OnNewsLoaded while waiting for OnIssuesLoaded.
            final Event.WebserviceEvent<?> event = events.take();
            if (type.isInstance(event)) {
                final ResponseStatus status = event.getAPIStatus();
                // Only a failure whose status carries an error updates the message.
                if (!event.isSuccess() && status != null && status.getError() != null) {
                    errorMessage = status.getErrorMessage();
                }
                return type.cast(event);
            }
        }
    }

    @Subscribe
    public void onEvent(Event.WebserviceEvent<?> event) {
        events.add(event);
    }
}
