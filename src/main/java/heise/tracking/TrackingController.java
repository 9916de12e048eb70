/*
 * Wraps the Webtrekk SDK in static state: init builds a configuration with batching and migration
 * on and all automatic tracking off, then applies the user's tracking preference. track sends
 * custom page views only while tracking is enabled. init must run before any other method, because
 * the preferences and SDK fields stay null until then. A repeat call for the same content within a
 * short window is dropped.
 */
package heise.tracking;

import android.content.Context;

import androidx.core.util.Pair;

import com.google.common.collect.Lists;

import heise.HeiseApplication;
import heise.utils.Preferences;
import heise.utils.TrackingInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import timber.log.Timber;

import webtrekk.android.sdk.Logger;
import webtrekk.android.sdk.Webtrekk;
import webtrekk.android.sdk.WebtrekkConfiguration;
import webtrekk.android.sdk.module.LibraryModule;

public class TrackingController {

    private static final String TRACKING_DOMAIN = "https://tracker01.webtrekk.example";
    private static final String TRACKING_ID = "YOUR_WEBTREKK_TRACK_ID";
    /**
     * Milliseconds within which a second call for the same content id counts as a duplicate.
     */
    private static final int TRACKING_THRESHOLD = 500;

    /**
     * Time and content id of the last page actually sent. The zero start time means the first call
     * can never count as a duplicate.
     */
    private static Pair<Long, String> lastTrackingCall =
            Pair.create(0l, "");

    private static Preferences preferences;
    private static Webtrekk webtrekk;


    public static void init(Context context) {
        HeiseApplication app = (HeiseApplication)context.getApplicationContext();
        preferences = Preferences.getInstance(app);
        webtrekk = Webtrekk.getInstance();

        List<String> androidTrackIds = Lists.newArrayList(TRACKING_ID);

        WebtrekkConfiguration config = new WebtrekkConfiguration.Builder(androidTrackIds, TRACKING_DOMAIN)
                .setLogLevel(Logger.Level.BASIC)
                .setBatchSupport(true)
                .enableMigration()
                .disableActivityAutoTracking()
                .disableFragmentsAutoTracking()
                .disableAutoTracking()
            .build();

        webtrekk.init(app, config);

        updateTrackingState();
    }

    /**
     * Uses reflection to read the SDK singleton's declared "initializer" field and call set(false)
     * on it. Any failure, such as the field or method not existing, is printed and otherwise
     * ignored.
     */
    public static void resetWebtrekkSession(){
        try {
            final Class<? extends LibraryModule> libraryModuleClass = LibraryModule.INSTANCE.getClass();
            Field initializerField = null;
            try {
                initializerField = libraryModuleClass.getDeclaredField("initializer");
                initializerField.setAccessible(true);
                Object initializerObj = initializerField.get(LibraryModule.INSTANCE);
                Method setMethod = initializerObj.getClass().getDeclaredMethod("set", boolean.class);
                setMethod.invoke(initializerObj, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateTrackingState() {
        // Uses the no-argument Preferences instance, which init has already created with the
        // application context.
        if(Preferences.getInstance().isTrackingEnabled()) {
            // Opt-out is lifted only when it is present, so enabling tracking twice does nothing
            // extra.
            if (webtrekk.hasOptOut()) {
                webtrekk.optOut(false, false);
            }
            Timber.d("Initialized Webtrekk");
        }
        else {
            webtrekk.optOut(true, false);
            Timber.d("Opt out from Webtrekk");
        }
        Timber.d("OptOut: %b", webtrekk.hasOptOut());
    }

    public static void track(TrackingInfo info) {
        if(!preferences.isTrackingEnabled() || isDuplicate(info)) return;

        webtrekk.trackCustomPage(info.getContentId(), info.getParameter());

        // Only calls that are sent update this pair, so skipped duplicates do not extend the
        // window.
        lastTrackingCall = Pair.create(System.currentTimeMillis(), info.getContentId());
    }

    private static boolean isDuplicate(TrackingInfo info) {
        // Example: "a" is sent at t=1000. Another "a" at 1300 gives 300 < 500 and is skipped,
        // while "a" at 1600 is sent. "b" at 1300 is also sent, because the ids differ.
        return System.currentTimeMillis() - lastTrackingCall.first < TRACKING_THRESHOLD && info.getContentId().equals(lastTrackingCall.second);
    }
}
