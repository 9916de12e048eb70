/*
 * Sets up and tears down the simulated device for every Robolectric test that uses it as a JUnit
 * rule, and offers helpers that drive the app the way a user would. The class initializer starts
 * one Backend for the whole JVM and publishes its base URL as a system property before any test
 * runs. before() resets the Backend, the billing TestStore and the tracked pages, then provides
 * mounted storage with free space, an active Wi-Fi connection and the write permission. after()
 * waits for background work and clears static singletons, so the next test's new application
 * starts from nothing. startMain, waitFor and startNext run the launcher, the main looper and
 * activity hand-offs in that order.
 */
package heise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import backend.Backend;

import com.android.billingclient.api.TestStore;

import de.heise.ct.magazin.R;

import heise.activity.MainActivity;
import heise.activity.SplashScreenActivity;
import heise.utils.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import webtrekk.android.sdk.Webtrekk;

/**
 * What the Robolectric host gives the app in tests and in the start command: the backend stand-in on
 * loopback (its address through the "heise.baseUrl" setting), mounted external storage with free
 * space, Wi-Fi, the storage permission, and fresh singletons for every test.
 */
public class AppHost extends ExternalResource {

    /**
     * Shared by every test class in the JVM; tests register accounts and read back requests and
     * bookmarks through the Backend class's static methods.
     */
    public static final Backend BACKEND;

    static {
        try {
            BACKEND = Backend.start(0);
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so a failed start surfaces as
            // ExceptionInInitializerError and every class that touches AppHost fails to load.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("heise.baseUrl", BACKEND.getBaseUrl());
    }

    /**
     * Class names whose static field called instance is set to null in after(). Each listed class
     * must declare such a field, or after() fails with IllegalStateException. A singleton that is
     * not listed keeps its object, and that object's state, into the next test.
     */
    private static final String[] SINGLETONS = {
            "heise.content.ContentManager", "heise.content.DatabaseManager", "heise.content.DownloadManager",
            "heise.remoting.DownloadHttpClient", "heise.remoting.WebService", "heise.utils.SearchData",
            "heise.utils.Initializer", "heise.utils.Preferences", "heise.utils.BookmarkManager",
    };

    @Override
    protected void before() throws Throwable {
        // Reset before the app starts, since the Backend, the TestStore and the tracker are static
        // and outlive a single test in the same JVM.
        Backend.reset();
        TestStore.clear();
        Webtrekk.getInstance().clearTrackedPages();

        final Application app = RuntimeEnvironment.getApplication();
        // Every external files directory is created and marked mounted, and ShadowStatFs reports
        // equal total, free and available block counts for it, so the app's storage checks find
        // room.
        for (File dir : ContextCompat.getExternalFilesDirs(app, null)) {
            dir.mkdirs();
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(dir, 100_000, 100_000, 100_000);
        }
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network as the active one; a test that needs to be offline replaces it
        // with null, as BookmarkActivityTest does.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The next test gets a new application; the app's singletons and the event bus start afresh.
     */
    @Override
    protected void after() {
        // the test's downloads and loads end before the next test's storage exists
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) staticField("heise.utils.PriorityAsyncTask", "EXECUTOR");
        final ThreadPoolExecutor asyncTasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // waitFor keeps idling the main looper while it polls, so background tasks that post back
        // to the main thread can finish; it fails with AssertionError after 30 seconds.
        waitFor("the app's background work", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && asyncTasks.getActiveCount() == 0);
        try {
            // Each field is set to null so the next test does not reuse an object built against
            // this test's application.
            for (String name : SINGLETONS) {
                final Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
            // EventBus keeps its default bus in this static field; clearing it drops the
            // subscribers registered by this test's activities.
            final Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            // ButterKnife's debounced clicks are enabled again by a main-looper message that a test
            // may end before; the next test starts with clicks enabled.
            final Field clicks = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
            clicks.setAccessible(true);
            clicks.set(null, true);
            // a snackbar left showing (its timeout went with the old looper) would hold back the next test's
            final Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A failed lookup means a listed class or field no longer exists; it is rethrown
            // unchecked because after() declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a static field by reflection whatever its visibility; any reflection failure becomes
     * IllegalStateException.
     */
    private static Object staticField(String type, String name) {
        try {
            final Field field = Class.forName(type).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric creates the application named in the manifest; the cast fails with
     * ClassCastException if it is another type.
     */
    public static HeiseApplication app() {
        return (HeiseApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper (and its clock) until the condition holds, while the app's background
     * work goes on.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The 30-second limit is wall-clock time, not looper time. Each round moves the looper's
        // clock on by 100 ms and then sleeps 10 ms of real time for the background threads: a
        // message posted with a 250 ms delay runs in the third round, once the clock has moved 300
        // ms.
        final long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the condition's change posted to the main thread, so the
        // caller reads a settled UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the view or one of its children shows the text. */
    public static boolean shows(View view, String text) {
        // A matching TextView counts only if isShown() holds, meaning it and all its ancestors are
        // visible; a hidden match returns false for that branch.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        // Depth-first over the children; the first shown match ends the walk.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The main screen of a returning user, started from the launcher: the login is not offered.
     */
    public static MainActivity startMain() {
        Preferences.getInstance(app()).setFirstStart(false);
        return startMain(null, null);
    }

    /**
     * Starts the app from its launcher to the main screen with its kiosk; a first start offers the
     * login there. With a user, the app starts logged in to that account.
     */
    public static MainActivity startMain(String user, String password) {
        // Credentials are stored before the splash screen is created, so the app's start already
        // finds them.
        if (user != null) {
            Preferences.getInstance(app()).setCredentials(user, password);
        }
        // the user touches the screen, as on a phone: no view takes the focus by itself
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Robolectric does not follow the splash screen's request for the next activity; startNext
        // takes the recorded intent and builds MainActivity once the application reports that it
        // is initialized.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor("the app's initialization", () -> app().isInitialized());
        final MainActivity main = startNext(MainActivity.class);
        // The main screen counts as ready only once the kiosk highlight view exists.
        waitFor("the kiosk", () -> main.findViewById(R.id.kiosk_highlight) != null);
        return main;
    }

    /**
     * Starts the activity that the app asked for last, as the system would.
     */
    public static <T extends Activity> T startNext(Class<T> type) {
        // getNextStartedActivity removes the intent from Robolectric's list, so each call consumes
        // one start; a second call for the same start finds nothing.
        final Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        // Compares the component's class name, so the start of any other activity fails here
        // instead of at a later cast.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() moves the activity through create, start, post-create, resume and visible, so
        // the returned activity is on screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
