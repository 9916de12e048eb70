/*
 * Runs ContentManager's loads against the Backend class and checks their outcome in three ways.
 * First is the event each load posts on the default EventBus, collected by a Received subscriber
 * whose next() waits for an event of a given type and removes it. Second is the files written
 * under the first external files directory. Third is Backend's request log, counted by prefix.
 * Network loss is simulated through the shadow ConnectivityManager and full storage through
 * ShadowStatFs, and in both cases the stored copy is served with status 304.
 */
package heise.content;

import static heise.AppHost.BACKEND;
import static heise.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

import backend.Backend;

import heise.AppHost;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Kiosk;
import heise.model.json.SearchResult;
import heise.model.json.Setup;
import heise.model.json.StreamEntry;
import heise.utils.Event;
import heise.utils.Initializer;
import heise.utils.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * ContentManager's loads against the backend stand-in: what they post, what they store on external
 * storage and what they serve from there when the network or the storage fails them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Holds every event posted while this test runs; it is registered in setUp.
     */
    private final Received received = new Received();
    private ContentManager contentManager;
    private File storage;

    @Before
    public void setUp() {
        // Registration must come before the first load, or an early event would be posted before
        // anything listens.
        EventBus.getDefault().register(received);
        contentManager = ContentManager.getInstance(AppHost.app());
        // The stored JSON files asserted below are looked up under this first external files
        // directory.
        storage = ContextCompat.getExternalFilesDirs(AppHost.app(), null)[0];
    }

    @Test
    public void issueListIsStoredAndServedFromTheStoredCopyOffline() {
        contentManager.loadIssues(false);
        Event.OnIssuesLoaded online = received.next(Event.OnIssuesLoaded.class);
        assertEquals(200, online.getAPIStatus().getCode());
        assertEquals(List.of("2024-05", "2024-04", "sonder-2024-1"), ids(online.getValue()));
        // only the kiosk's free issue carries a token for everyone
        assertEquals(BACKEND.getToken(null, "2024-04"), issue(online.getValue(), "2024-04").getToken());
        // An issue that is neither free nor owned gets no token at all.
        assertFalse(issue(online.getValue(), "2024-05").hasToken());
        assertTrue(new File(storage, "issues.json").length() > 0);

        // With no active network, the next load sends no request: the count stays at 1 and the
        // stored list comes back with 304 and the same content.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        contentManager.loadIssues(false);
        Event.OnIssuesLoaded offline = received.next(Event.OnIssuesLoaded.class);
        assertEquals(304, offline.getAPIStatus().getCode());
        assertEquals(online.getValue(), offline.getValue());
        assertEquals(1, requests("POST /zsdb/4/issues"));
    }

    @Test
    public void etagAnswerNotModifiedKeepsTheStoredCopy() {
        contentManager.loadIssues(false);
        final List<Issue> first = received.next(Event.OnIssuesLoaded.class).getValue();

        // The second load still sends a request, but the answer is not-modified, so the status is
        // 304 and the list is the one already stored.
        contentManager.loadIssues(false);
        Event.OnIssuesLoaded second = received.next(Event.OnIssuesLoaded.class);
        assertEquals(2, requests("POST /zsdb/4/issues"));
        assertEquals(304, second.getAPIStatus().getCode());
        assertEquals(first, second.getValue());
    }

    @Test
    public void fullStorageServesTheStoredCopyAndReportsIt() {
        contentManager.loadIssues(false);
        final List<Issue> stored = received.next(Event.OnIssuesLoaded.class).getValue();

        // The storage directory now reports 100 available blocks out of 100_000. The load is then
        // not attempted, an InsufficientStorage event is posted, and the stored list is returned
        // with 304 while the request count stays at 1.
        ShadowStatFs.registerStats(storage, 100_000, 100, 100);
        contentManager.loadIssues(false);
        Event.OnIssuesLoaded full = received.next(Event.OnIssuesLoaded.class);
        assertNotNull(received.next(Event.InsufficientStorage.class));
        assertEquals(304, full.getAPIStatus().getCode());
        assertEquals(stored, full.getValue());
        assertEquals(1, requests("POST /zsdb/4/issues"));
    }

    @Test
    public void setupAndKioskComeFromTheBackend() {
        contentManager.loadSetup(0);
        Setup setup = received.next(Event.OnSetupLoaded.class).getValue();
        // Relative paths in the setup come back resolved against the backend's base URL.
        assertEquals(BACKEND.getBaseUrl() + "info/vor_kauf.html", setup.getPrePurchaseHtml());
        assertEquals("assets_1.zip", setup.getAssetFiles().get(0).getFile());

        contentManager.loadKiosk(false);
        Kiosk kiosk = received.next(Event.OnKioskLoaded.class).getValue();
        assertEquals("2024-04", kiosk.getFreeIssueId());
        assertEquals("2024-05", kiosk.getHighlightIssueId());
        assertEquals(BACKEND.getBaseUrl() + "online/base", kiosk.getOnlineContentUrl());
        assertEquals(4, kiosk.getStage().size());
        assertTrue(new File(storage, "kiosk.json").length() > 0);
    }

    @Test
    public void issueMetaOfAListedIssueIsLoadedAndStored() {
        final Issue issue = loadIssue("2024-05");

        // Only an issue taken from the loaded list is used, so the meta request refers to a listed
        // issue.
        contentManager.loadIssueMeta(issue);
        Event.OnIssueMetaLoaded loaded = received.next(Event.OnIssueMetaLoaded.class);
        assertEquals(issue, loaded.getIssue());
        assertEquals("2024-05", loaded.getValue().getIssueId());
        assertEquals(List.of("Editorial", "Mehr Tempo für alte PCs", "Heimnetz absichern", "Lötkurs: Der erste Bausatz"),
                loaded.getValue().getContainers().stream().map(Container::getTitle).collect(Collectors.toList()));
        // getIssueMeta afterwards serves the same meta without a new event, and its JSON lies in a
        // per-issue directory named issue_ plus the id.
        assertEquals(loaded.getValue().getContainers().size(), contentManager.getIssueMeta(issue).getContainers().size());
        assertTrue(new File(storage, "issue_2024-05/metadata.json").length() > 0);
    }

    @Test
    public void streamPageAndSearchWithOffset() {
        contentManager.getStreamPage(BACKEND.getBaseUrl() + "online/stream/top");
        List<StreamEntry> entries = received.next(Event.OnStreamPageLoaded.class).getValue().getStreamEntries();
        assertEquals(List.of("Neue Version bringt schnellere Updates", "Router-Lücke: Hersteller liefert Patch",
                "Sparsame Mini-PCs im Vergleich"), entries.stream().map(StreamEntry::getTitle).collect(Collectors.toList()));
        // Entry links come back as absolute URLs.
        assertEquals("https://www.publisher.example/news/n2", entries.get(1).getLink().getAbsoluteUrl());

        // The last argument is an offset: with offset 1 the hits equal the offset-0 hits without
        // the first one, compared by issue and container id.
        contentManager.search(0, null, "sicher", 0);
        List<SearchResult> all = received.next(Event.OnSearchFinished.class).getValue();
        assertTrue(all.size() >= 3);
        contentManager.search(0, null, "sicher", 1);
        List<SearchResult> paged = received.next(Event.OnSearchFinished.class).getValue();
        assertEquals(titles(all.subList(1, all.size())), titles(paged));

        // With 1 as the first argument and a list of issue ids, every hit belongs to a listed
        // issue.
        contentManager.search(1, List.of("2024-04"), "sicher", 0);
        List<SearchResult> inIssue = received.next(Event.OnSearchFinished.class).getValue();
        assertFalse(inIssue.isEmpty());
        assertTrue(inIssue.stream().allMatch(r -> r.getIssueId().equals("2024-04")));
    }

    @Test
    public void loginBringsTheAccountsIssuesAndAWrongPasswordTheServersMessage() {
        // Registers user "leser" with issue 2024-05 on the backend, so a successful login returns
        // a token for that issue.
        Backend.addAccount("leser", "geheim", false, "2024-05");
        final Preferences preferences = Preferences.getInstance(AppHost.app());

        // A wrong password fails with 401, and the server's own error text is passed through in
        // the APIStatus.
        preferences.setCredentials("leser", "falsch");
        contentManager.login();
        Event.OnLogin refused = received.next(Event.OnLogin.class);
        assertFalse(refused.isSuccess());
        assertEquals(401, refused.getAPIStatus().getCode());
        assertEquals("Benutzername oder Passwort ist falsch.", refused.getAPIStatus().getErrorMessage());

        preferences.setCredentials("leser", "geheim");
        contentManager.login();
        // A successful login returns the issue list with the account's token on owned issues,
        // stored under a file name with the user name appended so it stays apart from issues.json.
        List<Issue> issues = received.next(Event.OnLogin.class).getValue();
        assertEquals(BACKEND.getToken("leser", "2024-05"), issue(issues, "2024-05").getToken());
        assertFalse(issue(issues, "sonder-2024-1").hasToken());
        assertTrue(new File(storage, "issues.json-leser").length() > 0);
    }

    @Test
    public void feedbackGoesToTheRecipientTheSetupNames() {
        // The feedback recipient comes from the setup, so the Initializer is run and awaited
        // before sending.
        Initializer.getInstance(AppHost.app()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor("the app's initialization", () -> AppHost.app().isInitialized());

        contentManager.sendFeedback("Anna", "anna@example.org", "Gefällt mir");
        assertTrue(received.next(Event.OnFeedbackSent.class).isSuccess());
        // Backend records the request body as JSON with German field names; the recipient is taken
        // from the setup and is not passed by the caller.
        assertEquals(List.of("feedback {\"name\":\"Anna\",\"email\":\"anna@example.org\","
                + "\"empfaenger\":\"leserservice@magazine.example\",\"nachricht\":\"Gefällt mir\"}"), Backend.getReceived());
    }

    @Test
    public void encryptedContainerOfTheFreeIssueDecryptsForThisDevice() throws Exception {
        final Issue issue = loadIssue("2024-04");
        contentManager.loadIssueMeta(issue);
        final IssueMeta meta = received.next(Event.OnIssueMetaLoaded.class).getValue();
        final Container container = meta.getContainer("2001");
        // Container 2001 of the free issue is stored encrypted, which is what the decryption below
        // relies on.
        assertTrue(container.isEncrypted());

        contentManager.loadHtml(issue, container, "html-2001");
        assertEquals(200, received.next(Event.OnHtmlLoaded.class).getAPIStatus().getCode());
        // the file path is sent as path segments, not as one encoded segment
        assertEquals(1, requests("GET /zsdb/4/file/fetch/html_2024-04_2001.zip?"));

        // Decrypting the stored file with the app's context and the file's name must yield the
        // article's HTML, and the test fails with that text otherwise.
        final File html = contentManager.tryFindFile(URIUtils.getHtmlContainerHtmlFilename(issue, container));
        final String text = CryptoTools.decrypt(AppHost.app(), html.getName(), html);
        assertTrue(text, text.contains("<h1>Backup-Software im Test</h1>"));

        // a second load uses the copy on disk
        contentManager.loadHtml(issue, container, "html-2001");
        Event.OnHtmlLoaded cached = received.next(Event.OnHtmlLoaded.class);
        assertEquals(304, cached.getAPIStatus().getCode());
        assertTrue(cached.isSuccess());
        assertEquals(1, requests("GET /zsdb/4/file/fetch/html_2024-04_2001.zip?"));
    }

    // ---------------------------------------------------------------------------------------------

    private Issue loadIssue(String id) {
        // Loads the issue list and returns the issue with this id.
        contentManager.loadIssues(false);
        return issue(received.next(Event.OnIssuesLoaded.class).getValue(), id);
    }

    private static Issue issue(List<Issue> issues, String id) {
        // orElseThrow fails the test when the id is missing from the list.
        return issues.stream().filter(i -> i.getId().equals(id)).findFirst().orElseThrow();
    }

    private static List<String> ids(List<Issue> issues) {
        return issues.stream().map(Issue::getId).collect(Collectors.toList());
    }

    private static List<String> titles(List<SearchResult> results) {
        // Joins issue and container id, so two hits compare equal only when they name the same
        // container.
        return results.stream().map(r -> r.getIssueId() + "/" + r.getContainerId()).collect(Collectors.toList());
    }

    private static long requests(String prefix) {
        // Backend logs each request as method, space, then path with query, so a prefix ending in
        // "?" pins one exact file path.
        return Backend.getRequests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * The events the loads post, in order; next() waits for the first one of a type and takes it.
     */
    public static class Received {
        /**
         * A copy-on-write list lets events be added by posting threads while next() reads and
         * removes them on the test thread.
         */
        private final List<Object> events = new CopyOnWriteArrayList<>();

        /**
         * EventBus dispatches by parameter type, so subclasses of these three event types also
         * land in this list.
         */
        @Subscribe
        public void onEvent(Event.WebserviceEvent<?> event) {
            events.add(event);
        }

        @Subscribe
        public void onEvent(Event.DownloadEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onEvent(Event.InsufficientStorage event) {
            events.add(event);
        }

        public <T> T next(Class<T> type) {
            // Waits until an event of the type is present, takes the earliest one from a snapshot
            // and removes only that one. Events of other types, and later ones of the same type,
            // stay for later calls, so a test can take InsufficientStorage after the load's result
            // whatever order they came in.
            waitFor(type.getSimpleName(), () -> events.stream().anyMatch(type::isInstance));
            final Object event = new ArrayList<>(events).stream().filter(type::isInstance).findFirst().get();
            events.remove(event);
            return type.cast(event);
        }
    }
}
