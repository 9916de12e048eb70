// Stand-in for the Webtrekk SDK's Webtrekk (not served by any registry): sends nothing, keeps what was tracked for tests.
package webtrekk.android.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accepts the tracking calls and sends nothing. Pages tracked while not opted out are kept in
 * memory, where a test reads them with getTrackedPages().
 */
public class Webtrekk {
    private static final Webtrekk INSTANCE = new Webtrekk();

    private final List<TrackedPage> trackedPages = new ArrayList<>();
    private boolean optOut;

    private Webtrekk() {
    }

    public static Webtrekk getInstance() {
        return INSTANCE;
    }

    public void init(Context context, WebtrekkConfiguration config) {
    }

    public synchronized boolean hasOptOut() {
        return optOut;
    }

    /** sendCurrentData has no meaning here, as nothing is ever sent. */
    public synchronized void optOut(boolean value, boolean sendCurrentData) {
        optOut = value;
    }

    public synchronized void trackCustomPage(String pageName, Map<String, String> params) {
        if (!optOut) {
            trackedPages.add(new TrackedPage(pageName, params));
        }
    }

    /** Test-only: the pages tracked so far, oldest first. */
    public synchronized List<TrackedPage> getTrackedPages() {
        return Collections.unmodifiableList(new ArrayList<>(trackedPages));
    }

    /** Test-only: forgets the tracked pages. */
    public synchronized void clearTrackedPages() {
        trackedPages.clear();
    }

    /** Test-only: one trackCustomPage call. */
    public static final class TrackedPage {
        public final String name;
        public final Map<String, String> params;

        TrackedPage(String name, Map<String, String> params) {
            this.name = name;
            this.params = params == null ? Collections.emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(params));
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }
}
