/*
 * Fetches the app's content from the web service and the download client, keeps it on external or
 * internal storage, and reports each outcome as an event on the default EventBus instead of
 * returning it. Public load methods build anonymous subclasses of three task kinds:
 * StoredWebserviceTask parses JSON into typed objects and keeps the last good copy on disk with an
 * ETag file, WebserviceTask parses JSON without storing it, and DownloadTask writes raw or
 * unzipped streams through a temporary path. Tasks started with executeTask are deduplicated by
 * request tag in the activeRequests map guarded by activeRequestLock, and finishTask removes the
 * tag before the event is posted. Batch loaders for purchase files, assets and covers instead hold
 * a counted Lock whose unlock releases one batch key. File lookups go through tryFindFile, which
 * checks the chosen external storage, then other external directories, then internal storage.
 */
package heise.content;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.StatFs;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.io.Files;

import heise.HeiseApplication;
import heise.convenient.SimpleOnLockChangedListener;
import heise.model.VerifiablePurchase;
import heise.model.json.BaseStructure;
import heise.model.json.Bookmark;
import heise.model.json.Container;
import heise.model.json.ContentPage;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Kiosk;
import heise.model.json.ResponseStatus;
import heise.model.json.SearchResult;
import heise.model.json.Setup;
import heise.model.json.StreamPage;
import heise.model.json.UselessResult;
import heise.model.json.Video;
import heise.model.json.VideoInfo;
import heise.model.json.wrapper.IssueWrapper;
import heise.model.json.wrapper.SearchWrapper;
import heise.model.json.wrapper.Wrapper;
import heise.model.xml.Notification;
import heise.model.xml.Promotion;
import heise.remoting.DownloadHttpClient;
import heise.remoting.WebService;
import heise.utils.Event;
import heise.utils.FileUtils;
import heise.utils.Lock;
import heise.utils.NetworkStatus;
import heise.utils.Preferences;
import heise.utils.PriorityAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.io.Closeables.closeQuietly;
import static heise.utils.NetworkStatus.hasDataConnection;
import static heise.utils.NetworkStatus.isConnectedFast;
import static heise.utils.StreamUtils.streamToFile;
import static heise.utils.ZipUtils.unzip;

public class ContentManager {

    /**
     * Each stored JSON file has an ETag file beside it; readEtagFromFile only sends the ETag back
     * when both files can be found.
     */
    private static final String BASE_STRUCTURE_ETAG_FILE = "base_structure.etag";
    private static final String BASE_STRUCTURE_OUTPUT_FILE = "base_structure.json";
    private static final String ISSUES_ETAG_FILE = "issues.etag";
    private static final String ISSUES_OUTPUT_FILE = "issues.json";
    private static final String KIOSK_ETAG_FILE = "kiosk.etag";
    private static final String KIOSK_OUTPUT_FILE = "kiosk.json";
    private static final String SETUP_ETAG_FILE = "setup.etag";
    private static final String SETUP_OUTPUT_FILE = "setup.json";
    private static final String BOOKMARKS_ETAG_FILE = "bookmarks.etag";
    /**
     * Keys for requestLoadingLock; they share the activeRequests map with task tags, so each batch
     * loader has at most one run in progress.
     */
    private static final String LOCK_PURCHASE = "lock_purchase";
    private static final String LOCK_ASSETS = "lock_assets";
    private static final String LOCK_COVERS = "lock_covers";
    private static final String LOCK_KIOSK = "lock_kiosk";
    /**
     * Both files are looked up at the root of the APK assets; initPackedAssets needs the zip to
     * extract and the ID list to mark those assets as loaded.
     */
    private static final String INIT_ASSET_ZIP = "assets.zip";
    private static final String INIT_ASSET_IDS = "assets.ids";
    /**
     * Appended to a download's final path to form the temporary file or directory that is renamed
     * into place only after writing succeeds.
     */
    private static final String FILENAME_TMP_SUFFIX = "-tmp";
    /**
     * Page size passed to both search variants.
     */
    private static final int SEARCH_RESULT_COUNT = 15;
    /**
     * Compared with <= in isStorageFull, so exactly 25 MB free already counts as full.
     */
    private static final int SUFFICIENT_STORAGE_THRESHOLD = 25; // megabytes

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ContentManager instance;
    private final WebService webservice;
    private final DownloadHttpClient downloadService;
    private final HeiseApplication application;
    private final ObjectMapper mapper;
    /**
     * Monitor guarding activeRequests; finishTask also holds it while posting, so removing a tag
     * and publishing its event appear as one step to other threads.
     */
    private final Object activeRequestLock = new Object();
    /**
     * Maps a request tag to its running task, or to null for keys taken by requestLoadingLock; a
     * present key means the work is in flight and duplicate requests are dropped.
     */
    private final HashMap<String, BasicPriorityTask> activeRequests;
    /**
     * Parsed issue metadata keyed by issue ID, at most five entries, with soft values the garbage
     * collector may clear under memory pressure; getIssueMeta falls back to the stored file on a
     * miss.
     */
    private final Cache<String, IssueMeta> metadataCache;
    private final DatabaseManager databaseManager;
    private final EventBus eventBus;
    private final Preferences preferences;

    /**
     * Takes the application context, so the cast to the app's application class holds and no
     * Activity is retained by the singleton.
     */
    private ContentManager(Context context) {
        application = (HeiseApplication) context.getApplicationContext();
        downloadService = DownloadHttpClient.getInstance(context);
        webservice = WebService.getInstance(context);
        eventBus = EventBus.getDefault();
        mapper = new ObjectMapper();
        preferences = Preferences.getInstance(context);
        databaseManager = DatabaseManager.getInstance(context);
        activeRequests = new HashMap<>();
        metadataCache = CacheBuilder.newBuilder().maximumSize(5).softValues().build();
    }

    /**
     * Lazily creates the singleton from the application context; a null context fails in
     * checkNotNull with a NullPointerException. Once created, later calls ignore their argument.
     */
    public static ContentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContentManager(checkNotNull(context).getApplicationContext());
        }
        return instance;
    }

    /*
     * Tries to find a file in internal/external storage
     * External storage is preferred.
     */
    public synchronized File tryFindFile(String filepath) {
        // Returns the first usable file for a relative path, checking the preferred external
        // directory, then every other mounted external files directory, then internal storage; a
        // null or empty path and a miss both give null. Many checks in this class treat a non-null
        // result as already loaded.
        if (TextUtils.isEmpty(filepath)) {
            return null;
        }

        File file;
        // A preferred external directory from preferences wins when it is set and mounted; an
        // empty setting skips this step.
        String preferredExternal = preferences.getString("externalStorage");

        if (!TextUtils.isEmpty(preferredExternal) && FileUtils.isExternalStorageMounted(preferredExternal)) {
            file = new File(preferredExternal, filepath);
            if (FileUtils.isFileUsable(file)) {
                return file;
            }
        }

        for (File externalFilesDir : FileUtils.getExternalFilesDirs(application)) {
            // The preferred directory was already checked above, so it is skipped here.
            if (externalFilesDir.getAbsolutePath().equals(preferredExternal)) {
                continue;
            }

            file = new File(externalFilesDir, filepath);

            if (FileUtils.isExternalStorageMounted(externalFilesDir) &&
                    FileUtils.isFileUsable(file)) {

                return file;
            }
        }

        // search internal storage
        file = new File(application.getFilesDir(), filepath);
        if (FileUtils.isFileUsable(file)) {
            return file;
        }

        return null; // nothing found
    }

    /**
     * Chooses where to write a relative path: the existing file when FileUtils reports its storage
     * as mounted, else the preferred external directory, else the first mounted external files
     * directory. Internal storage is never chosen; with no mounted external storage an
     * IllegalStateException is thrown, which the task classes let reach their doInBackground
     * handlers, ending the task with code 422.
     */
    private File getOutputFile(String filepath, File oldFile) {
        // if old file was on external storage, write to same location
        if (oldFile != null&& FileUtils.isExternalStorageMounted(oldFile)) {
            return oldFile;
        }

        String preferredExternal = preferences.getString("externalStorage");

        if (!TextUtils.isEmpty(preferredExternal) && FileUtils.isExternalStorageMounted(preferredExternal)) {
            return new File(preferredExternal, filepath);
        }

        for (File externalFilesDir : FileUtils.getExternalFilesDirs(application)) {
            if (FileUtils.isExternalStorageMounted(externalFilesDir)) {
                return new File(externalFilesDir, filepath);
            }
        }

        // don't write to internal storage

        throw new IllegalStateException();
    }

    /**
     * Reports whether the storage new files go to has at most the threshold free. No mounted
     * external storage at all also counts as full, because writes never go to internal storage;
     * that blocks downloads and web-service writes alike.
     */
    private boolean isStorageFull() {
        File availableStorage = getAvailableStorage();
        if (availableStorage == null) {
            return true;
        }

        StatFs storageStats = new StatFs(availableStorage.getPath());
        long availableBlocks = storageStats.getAvailableBlocksLong();
        long blockSize = storageStats.getBlockSizeLong();
        // Bytes are multiplied as long, then converted to megabytes; e.g. 4096-byte blocks times
        // 6400 free blocks is 26,214,400 bytes, 25.0 MB, which counts as full because the test is
        // <= 25.
        float remainingSpace = blockSize * availableBlocks / 1024f / 1024f;

        Timber.d("Remaining space: %dMB", (int) remainingSpace);

        return remainingSpace <= SUFFICIENT_STORAGE_THRESHOLD;
    }

    /**
     * Follows the same order as getOutputFile minus the existing-file case, so the space measured
     * is where new files normally land.
     */
    private File getAvailableStorage() {
        String preferredExternal = preferences.getString("externalStorage");

        if (!TextUtils.isEmpty(preferredExternal) && FileUtils.isExternalStorageMounted(preferredExternal)) {
            return new File(preferredExternal);
        }

        for (File externalFilesDir : FileUtils.getExternalFilesDirs(application)) {
            if (FileUtils.isExternalStorageMounted(externalFilesDir)) {
                return externalFilesDir;
            }
        }

        return null;
    }

    /**
     * Downloads each purchase-info file named in the setup into internal storage, reporting files
     * that tryFindFile already finds as 304 without a request. At most one batch runs at a time,
     * and every file gets its own OnPurchaseFileLoaded event.
     */
    public void loadPurchaseFiles(final Setup setup) {
        // Returns null when the key is already in activeRequests; the key is released again when
        // the returned lock unlocks.
        final Lock loadingLock = requestLoadingLock(LOCK_PURCHASE);

        if (loadingLock == null) {
            return; // lock already existed, task is already running
        }
        loadingLock.increase(); // self-lock (so this lock won't be unlocked in the following downloadtasks)

        for (final String infoUrl : setup.getPurchaseInfoUrls()) {
            final String filename = URIUtils.getPurchaseInfoFilename(infoUrl);

            // A URL that yields no filename is reported as 404 at once and never touches the lock
            // count, so it cannot keep the batch open.
            if (TextUtils.isEmpty(filename)) {
                eventBus.post(new Event.OnPurchaseFileLoaded(new ResponseStatus(HttpURLConnection.HTTP_NOT_FOUND)));
                continue;
            }

            // Paired with the decrease in onDownloadFinished, which finishTask calls on every
            // outcome, success or failure.
            loadingLock.increase();
            // Started with execute() rather than executeTask(), so the file is not registered
            // under its own tag; duplicate batches are prevented by the lock key instead.
            new DownloadTask(true) {

                @Override
                protected String getFilename() {
                    return filename;
                }

                @Override
                protected Response getResponse() throws IOException {
                    return downloadService.getAbsoluteFile(infoUrl);
                }

                @Override
                protected void writeData(Response response) {
                    final File outputFile = new File(application.getFilesDir(), getFilename()); // write to internal storage
                    try {
                        outputFile.getParentFile().mkdirs();
                        streamToFile(response.body().byteStream(), outputFile); // write raw stream to disk
                        Timber.d("Download successful: %s", outputFile.toString());
                        finishTask(HttpURLConnection.HTTP_OK, true); // download successful
                    } catch (IOException e) {
                        e.printStackTrace();
                        Timber.e(e, "Failed to write file(s) [%s]", outputFile);
                        // A partly written file is removed so a later run does not find it and
                        // skip the download.
                        FileUtils.deleteRecursive(outputFile);

                        finishTask(HttpURLConnection.HTTP_BAD_REQUEST, false); // error
                    }
                }

                @Override
                protected boolean isZip() {
                    return false;
                }

                @Override
                protected boolean loadOnSlowConnection() {
                    return true;
                }

                @Override
                protected boolean useOfflineData() {
                    return true;
                }

                @Override
                protected Event.DownloadEvent createNewEvent(ResponseStatus status) {
                    // Each purchase file gets its own event, whether it was downloaded, already
                    // present or failed.
                    return new Event.OnPurchaseFileLoaded(status);
                }

                @Override
                protected void onDownloadFinished(boolean success) {
                    loadingLock.decrease(); // unlock for each file loaded
                }
            }.execute();
        }
        loadingLock.decrease(); // self-unlock (in case all files are already loaded)
    }

    /**
     * Brings the setup's asset packages up to date: assets whose IDs were recorded before are
     * skipped and re-recorded, the others are downloaded and recorded only on success. Because the
     * ID table is cleared first, IDs of assets no longer in the setup disappear, and failed
     * downloads are retried on the next call.
     */
    public void loadSetupAssets(final Setup setup) {
        final Lock loadingLock = requestLoadingLock(LOCK_ASSETS);

        if (loadingLock == null) {
            return; // lock already existed, task is already running
        }

        // Read before the table is cleared; this list is the only record of what was already
        // present while the loop runs.
        final List<String> assetIds = databaseManager.getAssetIds();
        databaseManager.deleteAssetIds(); // clear
        final List<Setup.Asset> assets = setup.getAssetFiles();

        loadingLock.increase(); // self-lock

        for (final Setup.Asset asset : assets) {
            loadingLock.increase(); // lock for each asset

            if (!assetIds.contains(asset.getId())) {
                Timber.d("Loading asset: %s", asset.getFile());
                // AssetDownloadTask never uses offline data and refuses slow connections, so on a
                // slow link it finishes with 408 and the ID stays unrecorded.
                new AssetDownloadTask(asset) {
                    @Override
                    protected void onDownloadFinished(boolean success) {
                        if (success) {
                            // Recorded only after a successful write, so a failed asset is
                            // downloaded again next time.
                            databaseManager.insertAssetId(asset.getId());
                        }
                        loadingLock.decrease(); // unlock for each asset loaded
                    }
                }.execute();
            } else {
                Timber.d("Skipping asset: %s", asset.getFile());
                // Re-inserted because the table was cleared above; without this the asset would be
                // fetched again on the next call.
                databaseManager.insertAssetId(asset.getId());
                loadingLock.decrease(); // unlock for each asset skipped
            }
        }
        loadingLock.decrease(); // self-unlock (in case all assets are already loaded)
    }

    /**
     * Downloads the cover of every listed issue that tryFindFile cannot find, at low priority, as
     * one batch guarded by LOCK_COVERS; nothing is posted because createNewEvent returns null.
     */
    public void loadIssueCovers(final List<Issue> issues) {
        final Lock loadingLock = requestLoadingLock(LOCK_COVERS);

        if (loadingLock == null) {
            return; // lock already existed, task is already running
        }

        loadingLock.increase(); // self-lock

        // An empty list leaves only the self-lock, which the final decrease releases at once.
        for (final Issue issue : issues) {
            loadingLock.increase(); // lock for each issue

            final String cover = URIUtils.getCoverFilename(issue);

            // Presence is checked here rather than through useOfflineData, so covers already on
            // disk never start a task.
            if (tryFindFile(cover) == null) {
                new DownloadTask(false) {
                    @Override
                    protected String getFilename() {
                        return cover;
                    }

                    @Override
                    protected Response getResponse() throws IOException {
                        return downloadService.getIssueCover(issue);

                    }

                    @Override
                    protected boolean isZip() {
                        return false;
                    }

                    // Covers wait for a fast connection; on a slow one the task finishes with 408
                    // and the cover is tried again on a later call.
                    @Override
                    protected boolean loadOnSlowConnection() {
                        return false;
                    }

                    @Override
                    protected boolean useOfflineData() {
                        return false;
                    }

                    @Override
                    protected Event.DownloadEvent createNewEvent(ResponseStatus status) {
                        return null;
                    }

                    @Override
                    protected void onDownloadFinished(boolean success) {
                        loadingLock.decrease(); // unlock for each cover loaded
                    }
                }.execute();

            } else {
                loadingLock.decrease(); // unlock for each cover skipped
            }
        }
        loadingLock.decrease(); // self-unlock (in case no cover needs to be loaded)
    }

    /**
     * Same batch scheme as loadIssueCovers for kiosk stage entries; only StageEntryExtra entries
     * are handled, and the others are skipped before the lock count is raised.
     */
    public void loadKioskCovers(final Kiosk kiosk) {
        final Lock loadingLock = requestLoadingLock(LOCK_KIOSK);

        if (loadingLock == null) {
            return; // lock already existed, task is already running
        }

        loadingLock.increase(); // self-lock

        for (final Kiosk.StageEntry entry : kiosk.getStage()) {
            if (!(entry instanceof Kiosk.StageEntryExtra)) {
                continue;
            }

            loadingLock.increase(); // lock for each entry

            final String filename = URIUtils.getCoverFilename(entry.getImage());

            if (tryFindFile(filename) == null) {
                new DownloadTask(false) {
                    @Override
                    protected String getFilename() {
                        return filename;
                    }

                    @Override
                    protected Response getResponse() throws IOException {
                        return downloadService.getKioskCover(entry);
                    }

                    @Override
                    protected boolean isZip() {
                        return false;
                    }

                    @Override
                    protected boolean loadOnSlowConnection() {
                        return false;
                    }

                    @Override
                    protected boolean useOfflineData() {
                        return false;
                    }

                    @Override
                    protected Event.DownloadEvent createNewEvent(ResponseStatus status) {
                        return null;
                    }

                    @Override
                    protected void onDownloadFinished(boolean success) {
                        loadingLock.decrease(); // unlock for each image loaded
                    }
                }.execute();
            } else {
                loadingLock.decrease(); // unlock for each image skipped
            }
        }
        loadingLock.decrease(); // self-unlock (in case no image needs to be loaded)
    }

    /**
     * Fetches the setup JSON, stores it as setup.json with its ETag and posts OnSetupLoaded; the
     * file name doubles as the request tag. Slow connections stay disallowed, so without a fast
     * connection the stored copy is posted with 304, or null data with 404 if none exists.
     */
    public void loadSetup(final long slowConnectionTimeout) {
        new StoredWebserviceTask<Setup>(new TypeReference<Setup>() {
        }) {
            @Override
            protected String getFilename() {
                return SETUP_OUTPUT_FILE;
            }

            @Override
            protected String getEtagFilename() {
                return SETUP_ETAG_FILE;
            }

            @Override
            protected retrofit2.Response<Setup> getResponse(String etag) throws IOException {
                // The subscriber flag from preferences, which loadIssues and login update, is sent
                // along.
                return unwrap(webservice.getSetup(preferences.isSubscriber(), etag, slowConnectionTimeout));
            }

            @Override
            protected Event.WebserviceEvent<Setup> createNewEvent(Setup data, ResponseStatus status) {
                return new Event.OnSetupLoaded(data, status);
            }
        }.executeTask();
    }

    public void loadKiosk(boolean useAccount) {
        loadKiosk(useAccount, 0);
    }

    /**
     * Loads the kiosk anonymously or with the stored account. Credentials are used only when an
     * account exists and useAccount is true; otherwise both are empty strings, which selects plain
     * kiosk.json and the tag kiosk0, since the empty string hashes to 0.
     */
    public void loadKiosk(final boolean useAccount, final long slowConnectionTimeout) {
        final String username = preferences.hasAccount() && useAccount ? preferences.getUsername() : "";
        final String password = preferences.hasAccount() && useAccount ? preferences.getPassword() : "";

        new StoredWebserviceTask<Kiosk>(new TypeReference<Kiosk>() {
        }) {
            @Override
            protected String getFilename() {
                // Account-specific file, e.g. kiosk.json-user1, so anonymous and signed-in kiosks
                // are stored separately.
                return getKioskOutputFile(useAccount);
            }

            @Override
            protected String getEtagFilename() {
                // One ETag file name serves every kiosk variant; readEtagFromFile sends it only
                // when the chosen data file is also found.
                return KIOSK_ETAG_FILE;
            }

            @Override
            protected String getRequestTag() {
                // separate tasks for different credentials, without the plain password in the logged tag
                return "kiosk" + username + password.hashCode();
            }

            @Override
            protected retrofit2.Response<Kiosk> getResponse(String etag) throws IOException {
                return unwrap(webservice.getKiosk(
                        preferences.isSubscriber(), username, password, etag, slowConnectionTimeout));
            }

            @Override
            protected Event.WebserviceEvent<Kiosk> createNewEvent(Kiosk data, ResponseStatus status) {
                return new Event.OnKioskLoaded(data, useAccount, status);
            }
        }.executeTask();
    }

    public void loadIssues(boolean useAccount) {
        loadIssues(useAccount, 0);
    }

    /**
     * Loads the issue list under the same credential rule as loadKiosk, and on a successful
     * response also stores the subscriber flag from the wrapper before unwrapping, so later
     * requests that send preferences.isSubscriber() use it.
     */
    public void loadIssues(final boolean useAccount, final long slowConnectionTimeout) {
        final String username = preferences.hasAccount() && useAccount ? preferences.getUsername() : "";
        final String password = preferences.hasAccount() && useAccount ? preferences.getPassword() : "";

        new StoredWebserviceTask<List<Issue>>(new TypeReference<List<Issue>>() {
        }) {
            @Override
            protected String getFilename() {
                return getIssuesOutputFile(useAccount);
            }

            @Override
            protected String getEtagFilename() {
                return ISSUES_ETAG_FILE;
            }

            @Override
            protected String getRequestTag() {
                // separate tasks for different credentials, without the plain password in the logged tag
                return "issues" + username + password.hashCode();
            }

            @Override
            protected retrofit2.Response<List<Issue>> getResponse(String etag) throws IOException {
                retrofit2.Response<IssueWrapper> wrapperResponse = webservice.getIssues(
                        username, password, etag, slowConnectionTimeout);

                // updating subscriber state in preferences
                if (wrapperResponse.isSuccessful()) {
                    preferences.setSubscriber(wrapperResponse.body().isSubscriber());
                }

                return unwrap(wrapperResponse);
            }

            @Override
            protected Event.WebserviceEvent<List<Issue>> createNewEvent(List<Issue> data, ResponseStatus status) {
                return new Event.OnIssuesLoaded(data, useAccount, status);
            }
        }.executeTask();
    }

    public void loadNotifications() {
        loadNotifications(0);
    }

    /**
     * Notifications are neither stored nor sent with an ETag; errors carry only the HTTP code,
     * without parsing an error body.
     */
    public void loadNotifications(long slowConnectionTimeout) {
        new WebserviceTask<List<Notification>>(new TypeReference<List<Notification>>() {}) {
            @Override
            protected String getRequestTag() {
                return "notifications";
            }

            @Override
            protected retrofit2.Response<List<Notification>> getResponse(String etag) throws IOException {
                return unwrap(webservice.getNotifications(preferences.isSubscriber(), slowConnectionTimeout));
            }

            @Override
            protected Event.WebserviceEvent<List<Notification>> createNewEvent(List<Notification> data, ResponseStatus status) {
                return new Event.OnNotificationsLoaded(data, status);
            }

            @Override
            protected ResponseStatus createErrorResponseStatus(retrofit2.Response<List<Notification>> wrapperResponse) {
                return new ResponseStatus(wrapperResponse.code());
            }
        }.executeTask();
    }

    /**
     * Stores the base structure under a fixed name; the response is used as-is without unwrap, and
     * the etag argument is not sent, though writeEtagFile still saves an ETag from a successful
     * response.
     */
    public void loadBaseStructure(final Kiosk kiosk) {
        new StoredWebserviceTask<BaseStructure>(new TypeReference<BaseStructure>() {
        }) {
            @Override
            protected String getFilename() {
                return BASE_STRUCTURE_OUTPUT_FILE;
            }

            @Override
            protected String getEtagFilename() {
                return BASE_STRUCTURE_ETAG_FILE;
            }

            @Override
            protected retrofit2.Response<BaseStructure> getResponse(String etag) throws IOException {
                return webservice.getBaseStructure(kiosk.getOnlineContentUrl());
            }

            @Override
            protected Event.WebserviceEvent<BaseStructure> createNewEvent(BaseStructure data, ResponseStatus status) {
                return new Event.OnBaseStructureLoaded(data, status);
            }
        }.executeTask();
    }

    public void loadPromotion() {
        loadPromotion(0);
    }

    /**
     * Promotions follow the notification pattern: not stored, and errors reduced to the HTTP code.
     */
    public void loadPromotion(final long slowConnectionTimeout) {
        new WebserviceTask<List<Promotion>>(new TypeReference<List<Promotion>>() { }) {
            @Override
            protected String getRequestTag() {
                return "promotion";
            }

            @Override
            protected retrofit2.Response<List<Promotion>> getResponse(String etag) throws IOException {
                return unwrap(webservice.getPromotion(preferences.isSubscriber(), slowConnectionTimeout));
            }

            @Override
            protected Event.WebserviceEvent<List<Promotion>> createNewEvent(List<Promotion> data, ResponseStatus status) {
                return new Event.OnPromotionLoaded(data, status);
            }

            @Override
            protected ResponseStatus createErrorResponseStatus(retrofit2.Response<List<Promotion>> wrapperResponse) {
                return new ResponseStatus(wrapperResponse.code());
            }
        }.executeTask();
    }

    /**
     * Signs in by loading the issue list with the stored credentials into the same
     * account-specific file that loadIssues(true) uses. The tag login differs from any issues tag,
     * so a login can run beside a regular issues load; isLoginRunning checks this tag.
     */
    public void login() {
        final String username = preferences.getUsername();
        final String password = preferences.getPassword();

        new StoredWebserviceTask<List<Issue>>(new TypeReference<List<Issue>>() {
        }) {
            @Override
            protected String getFilename() {
                return getIssuesOutputFile(true);
            }

            @Override
            protected String getEtagFilename() {
                return ISSUES_ETAG_FILE;
            }

            @Override
            protected String getRequestTag() {
                return "login";
            }

            @Override
            protected retrofit2.Response<List<Issue>> getResponse(String etag) throws IOException {
                retrofit2.Response<IssueWrapper> wrapperResponse = webservice.getIssues(username, password, etag, 0);

                // Same subscriber-flag update as loadIssues.
                if (wrapperResponse.isSuccessful()) {
                    preferences.setSubscriber(wrapperResponse.body().isSubscriber());
                }

                return unwrap(wrapperResponse);
            }

            @Override
            protected Event.WebserviceEvent<List<Issue>> createNewEvent(List<Issue> data, ResponseStatus status) {
                return new Event.OnLogin(data, username, password, status);
            }

            {
                // Instance initializer, run after the base constructor, so the login goes to the
                // network on slow connections instead of falling back to stored data.
                setUseSlowConnection(true);
            }
        }.executeTask();
    }

    /**
     * Loads issue metadata once: because isStoredDataFinal is true, a metadata file that
     * tryFindFile finds is served with 304 and no request is made. No ETag is kept.
     */
    public void loadIssueMeta(final Issue issue) {
        new StoredWebserviceTask<IssueMeta>(new TypeReference<IssueMeta>() {
        }) {
            @Override
            protected String getFilename() {
                return URIUtils.getIssueMetaFilename(issue);
            }

            @Override
            protected String getEtagFilename() {
                return null; // not required
            }

            // Once tryFindFile finds the metadata file, doInBackground never calls the web service
            // for this issue again.
            @Override
            protected boolean isStoredDataFinal() {
                return true;
            }

            @Override
            protected retrofit2.Response<IssueMeta> getResponse(String etag) throws IOException {
                return webservice.getIssueMeta(issue.getId(), issue.getToken());
            }

            @Override
            protected Event.WebserviceEvent<IssueMeta> createNewEvent(IssueMeta data, ResponseStatus status) {
                // Runs for fresh and stored data alike; the first event for an issue caches the
                // metadata and resets the issue's loading state, later ones leave both alone. Null
                // data, as on errors, skips the cache.
                if (data != null && metadataCache.getIfPresent(data.getIssueId()) == null) {
                    metadataCache.put(data.getIssueId(), data);
                    issue.invalidateLoadingState();
                }
                return new Event.OnIssueMetaLoaded(issue, data, status);
            }
        }.executeTask();
    }

    /**
     * Sends feedback to the recipient set in preferences; sends share the tag feedback, so a
     * second one while the first runs is dropped without an event.
     */
    public void sendFeedback(final String name, final String email, final String message) {
        new WebserviceTask<UselessResult>(new TypeReference<UselessResult>() {
        }) {
            @Override
            protected String getRequestTag() {
                return "feedback";
            }

            @Override
            protected retrofit2.Response<UselessResult> getResponse(String etag) throws IOException {
                return webservice.sendFeedback(
                        name, email, preferences.getFeedbackRecipient(), message);
            }

            @Override
            protected Event.WebserviceEvent<UselessResult> createNewEvent(UselessResult data, ResponseStatus status) {
                return new Event.OnFeedbackSent(data, status);
            }
        }.executeTask();
    }

    /**
     * Same single-flight pattern under the tag dvd.
     */
    public void requestDvdLink(final String email, final String pdfToken) {
        new WebserviceTask<UselessResult>(new TypeReference<UselessResult>() {
        }) {
            @Override
            protected String getRequestTag() {
                return "dvd";
            }

            @Override
            protected retrofit2.Response<UselessResult> getResponse(String etag) throws IOException {
                return webservice.requestDvdLink(email, pdfToken);
            }

            @Override
            protected Event.WebserviceEvent<UselessResult> createNewEvent(UselessResult data, ResponseStatus status) {
                return new Event.OnRequestDvdLinkSent(data, status);
            }
        }.executeTask();
    }

    /**
     * Fetches a bookmark token with the stored credentials; the token is only posted in an event,
     * not written here.
     */
    public void getBookmarkToken() {
        final String username = preferences.getUsername();
        final String password = preferences.getPassword();

        new WebserviceTask<String>(new TypeReference<String>() {
        }) {
            @Override
            protected String getRequestTag() {
                return "bookmark";
            }

            @Override
            protected retrofit2.Response<String> getResponse(String etag) throws IOException {
                return unwrap(webservice.getBookmarkToken(username, password));
            }

            @Override
            protected Event.WebserviceEvent<String> createNewEvent(String data, ResponseStatus status) {
                return new Event.OnBookmarkTokenReceived(data, status);
            }
        }.executeTask();
    }

    /**
     * Sends the local bookmarks with the stored username and bookmark token; an ETag file name is
     * provided so writeEtagFile records the response ETag. getBookmarks uses the same bookmarks
     * tag, so a sync and a fetch never run at once and the later call is dropped.
     */
    public void syncBookmarks(final List<Bookmark> bookmarks) {
        final String username = preferences.getUsername();
        final String token = preferences.getBookmarkToken();

        new WebserviceTask<List<Bookmark>>(new TypeReference<List<Bookmark>>() {
        }) {

            @Override
            protected String getEtagFilename() {
                return BOOKMARKS_ETAG_FILE;
            }

            @Override
            protected String getRequestTag() {
                return "bookmarks";
            }

            @Override
            protected retrofit2.Response<List<Bookmark>> getResponse(String etag) throws IOException {
                return unwrap(webservice.syncBookmarks(username, token, bookmarks, etag));
            }

            @Override
            protected Event.WebserviceEvent<List<Bookmark>> createNewEvent(List<Bookmark> data, ResponseStatus status) {
                return new Event.OnBookmarksSynced(data, status);
            }
        }.executeTask();
    }

    /**
     * Fetches bookmarks without sending local ones and posts the same OnBookmarksSynced event as
     * syncBookmarks, so subscribers handle both results alike.
     */
    public void getBookmarks() {
        final String username = preferences.getUsername();
        final String token = preferences.getBookmarkToken();

        new WebserviceTask<List<Bookmark>>(new TypeReference<List<Bookmark>>() {
        }) {

            @Override
            protected String getEtagFilename() {
                return BOOKMARKS_ETAG_FILE;
            }

            @Override
            protected String getRequestTag() {
                return "bookmarks";
            }

            @Override
            protected retrofit2.Response<List<Bookmark>> getResponse(String etag) throws IOException {
                return unwrap(webservice.getBookmarks(username, token, etag));
            }

            @Override
            protected Event.WebserviceEvent<List<Bookmark>> createNewEvent(List<Bookmark> data, ResponseStatus status) {
                return new Event.OnBookmarksSynced(data, status);
            }
        }.executeTask();
    }

    /**
     * Runs one page of a search, across all issues when issueIds is null or empty, otherwise
     * limited to those IDs. The tag combines tab, query and offset but not issueIds, so a second
     * request differing only in issue IDs is dropped while the first runs.
     */
    public void search(final int tab, final List<String> issueIds, final String searchString, final int offset) {
        new WebserviceTask<List<SearchResult>>(new TypeReference<List<SearchResult>>() {
        }) {

            @Override
            protected String getRequestTag() {
                return "search" + "-" + tab + "-" + searchString + "-" + offset;
            }

            @Override
            protected retrofit2.Response<List<SearchResult>> getResponse(String etag) throws IOException {
                retrofit2.Response<SearchWrapper> wrapperResponse = issueIds == null || issueIds.size() == 0
                        ? webservice.search(searchString, offset, SEARCH_RESULT_COUNT)
                        : webservice.search(issueIds, searchString, offset, SEARCH_RESULT_COUNT);

                // The search response is wrapped twice, so it is unwrapped twice; each step keeps
                // the raw response with its code and headers.
                return unwrap(unwrap(wrapperResponse));
            }

            @Override
            protected Event.WebserviceEvent<List<SearchResult>> createNewEvent(List<SearchResult> data, ResponseStatus status) {
                return new Event.OnSearchFinished(tab, searchString, offset, issueIds, data, status);
            }
        }.executeTask();
    }

    /**
     * Sends a Google Play purchase's JSON and signature for server-side verification, with account
     * credentials under the same rule as loadIssues; the tag allows one request per product ID at
     * a time.
     */
    public void verifyPurchase(final VerifiablePurchase purchase, final boolean useAccount) {
        final String username = preferences.hasAccount() && useAccount ? preferences.getUsername() : "";
        final String password = preferences.hasAccount() && useAccount ? preferences.getPassword() : "";

        new WebserviceTask<List<Issue>>(new TypeReference<List<Issue>>() {
        }) {
            @Override
            protected String getRequestTag() {
                return "verify" + "-" + purchase.getProductId();
            }

            @Override
            protected retrofit2.Response<List<Issue>> getResponse(String etag) throws IOException {
                retrofit2.Response<IssueWrapper> wrapperResponse =
                        webservice.verifyGooglePurchase(purchase.getOriginalJson(), purchase.getSignature(), username, password);

                return unwrap(wrapperResponse);
            }

            @Override
            protected Event.WebserviceEvent<List<Issue>> createNewEvent(List<Issue> data, ResponseStatus status) {
                return new Event.OnPurchaseVerified(purchase.getProductId(), data, useAccount, status);
            }
        }.executeTask();
    }

    /**
     * Turns a response carrying a wrapper into one carrying its unwrapped body, reusing the raw
     * okhttp response so the status code and headers such as ETag survive. Error responses keep
     * their error body, so createErrorResponseStatus can still parse it.
     */
    private <T> retrofit2.Response<T> unwrap(retrofit2.Response<? extends Wrapper<T>> wrapperResponse) {
        if (wrapperResponse.isSuccessful()) {
            return retrofit2.Response.success(wrapperResponse.body().unwrap(), wrapperResponse.raw());
        } else {
            return retrofit2.Response.error(wrapperResponse.errorBody(), wrapperResponse.raw());
        }
    }

    public void loadPaneview(Issue issue, IssueMeta issueMeta, String eTag) {
        loadPaneview(issue, issueMeta, eTag, true);
    }

    /**
     * Downloads and unzips an issue's pane view into its directory, unless tryFindFile already
     * finds that directory, in which case 304 is reported without a request. The directory path is
     * also the tag, so repeating a low-priority request at high priority promotes the running task
     * from 1 to 10.
     */
    public void loadPaneview(final Issue issue, final IssueMeta issueMeta, final String eTag, boolean highPriority) {
        new DownloadTask(highPriority) {
            @Override
            protected String getFilename() {
                return URIUtils.getPaneviewDirectory(issue);
            }

            @Override
            protected Response getResponse() throws IOException {
                return downloadService.getPaneview(issueMeta, eTag);
            }

            @Override
            protected boolean isZip() {
                return true;
            }

            @Override
            protected boolean loadOnSlowConnection() {
                return true;
            }

            @Override
            protected boolean useOfflineData() {
                return true;
            }

            @Override
            protected Event.DownloadEvent createNewEvent(ResponseStatus status) {
                // A 304 means the files on disk did not change, so the loading state stays valid;
                // every other code, failures included, resets it.
                if (status.getCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    issue.invalidateLoadingState();
                }
                return new Event.OnPaneviewLoaded(issue, issueMeta, status);
            }
        }.executeTask();
    }

    public void loadThumbnails(Issue issue, IssueMeta issueMeta, String eTag) {
        loadThumbnails(issue, issueMeta, eTag, true);
    }

    /**
     * Same flow as loadPaneview for the thumbnail directory.
     */
    public void loadThumbnails(final Issue issue, final IssueMeta issueMeta, final String eTag, boolean highPriority) {
        new DownloadTask(highPriority) {
            @Override
            protected String getFilename() {
                return URIUtils.getThumbnailsDirectory(issue);
            }

            @Override
            protected Response getResponse() throws IOException {
                return downloadService.getThumbnails(issueMeta, eTag);
            }

            @Override
            protected boolean isZip() {
                return true;
            }

            @Override
            protected boolean loadOnSlowConnection() {
                return true;
            }

            @Override
            protected boolean useOfflineData() {
                return true;
            }

            @Override
            protected Event.DownloadEvent createNewEvent(ResponseStatus status) {
                if (status.getCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    issue.invalidateLoadingState();
                }
                return new Event.OnThumbnailsLoaded(issue, issueMeta, status);
            }
        }.executeTask();
    }

    public void loadHtml(Issue issue, Container container, String eTag) {
        loadHtml(issue, container, eTag, true);
    }

    /**
     * Same flow as loadPaneview for one HTML container's directory.
     */
    public void loadHtml(final Issue issue, final Container container, final String eTag, boolean highPriority) {
        new DownloadTask(highPriority) {
            @Override
            protected String getFilename() {
                return URIUtils.getHtmlContainerDirectory(issue, container);
            }

            @Override
            protected Response getResponse() throws IOException {
                return downloadService.getHtml(issue, container, eTag);
            }

            @Override
            protected boolean isZip() {
                return true;
            }

            @Override
            protected boolean loadOnSlowConnection() {
                return true;
            }

            @Override
            protected boolean useOfflineData() {
                return true;
            }

            @Override
            protected Event.DownloadEvent createNewEvent(ResponseStatus status) {
                if (status.getCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    issue.invalidateLoadingState();
                }
                return new Event.OnHtmlLoaded(issue, container, status);
            }
        }.executeTask();
    }

    public void loadPdf(Issue issue, String eTag) {
        loadPdf(issue, eTag, true);
    }

    /**
     * Same flow as loadPaneview for the issue's PDF, saved as a single file rather than unzipped.
     */
    public void loadPdf(final Issue issue, final String eTag, boolean highPriority) {
        new DownloadTask(highPriority) {
            @Override
            protected String getFilename() {
                return URIUtils.getPdfFilename(issue);
            }

            @Override
            protected Response getResponse() throws IOException {
                return downloadService.getPdf(issue, eTag);
            }

            @Override
            protected boolean isZip() {
                return false;
            }

            @Override
            protected boolean loadOnSlowConnection() {
                return true;
            }

            @Override
            protected boolean useOfflineData() {
                return true;
            }

            @Override
            protected Event.DownloadEvent createNewEvent(ResponseStatus status) {
                if (status.getCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    issue.invalidateLoadingState();
                }
                return new Event.OnPdfLoaded(issue, status);
            }
        }.executeTask();
    }

    /**
     * Overload without metadata; the posted event then carries a null IssueMeta.
     */
    public void loadVideoInfo(Issue issue, Video video) {
        loadVideoInfo(issue, null, video);
    }

    /**
     * Fetches video info without storing it; the tag is the video's file name plus _info, so it
     * cannot clash with loadVideo's tag for the same video.
     */
    public void loadVideoInfo(final Issue issue, final IssueMeta issueMeta, final Video video) {
        new WebserviceTask<VideoInfo>(new TypeReference<VideoInfo>() {
        }) {
            @Override
            protected String getRequestTag() {
                return URIUtils.getVideoFilename(issue, video) + "_" + "info";
            }

            @Override
            protected retrofit2.Response<VideoInfo> getResponse(String etag) throws IOException {
                return webservice.getVideoInfo(video.getContainer(), video.getSequence(), video.getHd(), video.getSignature());
            }

            @Override
            protected Event.WebserviceEvent<VideoInfo> createNewEvent(VideoInfo data, ResponseStatus status) {
                return new Event.OnVideoInfoLoaded(issue, issueMeta, video, data, status);
            }
        }.executeTask();
    }

    /**
     * Downloads a video file at priority 1, reporting 304 instead when tryFindFile already finds
     * it.
     */
    public void loadVideo(final Issue issue, final Video video, final VideoInfo videoInfo) {
        new DownloadTask(false) {
            @Override
            protected String getFilename() {
                return URIUtils.getVideoFilename(issue, video);
            }

            @Override
            protected Response getResponse() throws IOException {
                return downloadService.getVideo(videoInfo);
            }

            @Override
            protected boolean isZip() {
                return false;
            }

            @Override
            protected boolean loadOnSlowConnection() {
                return true;
            }

            @Override
            protected boolean useOfflineData() {
                return true;
            }

            @Override
            protected Event.DownloadEvent createNewEvent(ResponseStatus status) {
                if (status.getCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    issue.invalidateLoadingState();
                }
                return new Event.OnVideoLoaded(issue, video, videoInfo, status);
            }
        }.executeTask();
    }

    /**
     * Metadata counts as complete when its file exists and, where requested, the pane view and
     * thumbnail directories each hold at least one entry. The arguments of the two log lines are
     * evaluated every time, so both directories are scanned again on top of the checks below.
     */
    public boolean isIssueMetadataComplete(Issue issue, boolean withPaneview, boolean withThumbnails) {
        if (tryFindFile(URIUtils.getIssueMetaFilename(issue)) == null) {
            return false;
        }

        Timber.d("isPaneViewComplete: %b", isPaneViewComplete(issue));
        Timber.d("isThumbnailsComplete: %b", isThumbnailsComplete(issue));

        if (withPaneview && !isPaneViewComplete(issue)) {
            return false;
        }

        if (withThumbnails && !isThumbnailsComplete(issue)) {
            return false;
        }

        return true;
    }

    /**
     * Only checks that the directory has at least one entry; the entries themselves are not
     * verified. tryFindFile decides which storage location is inspected.
     */
    public boolean isPaneViewComplete(Issue issue) {
        final File dir = tryFindFile(URIUtils.getPaneviewDirectory(issue));
        return dir != null && dir.isDirectory() && dir.list() != null && dir.list().length > 0;
    }

    public boolean isThumbnailsComplete(Issue issue) {
        final File dir = tryFindFile(URIUtils.getThumbnailsDirectory(issue));
        return dir != null && dir.isDirectory() && dir.list() != null && dir.list().length > 0;
    }

    /**
     * Returns metadata from the in-memory cache, else parses the stored file and caches it; a
     * missing file or a parse failure gives null, which callers must handle. No network request is
     * made here; loadIssueMeta does that.
     */
    public IssueMeta getIssueMeta(Issue issue) {
        final IssueMeta cachedResult = metadataCache.getIfPresent(issue.getId());

        if (cachedResult != null) {
            Timber.d("getIssueMeta from cache");
            return cachedResult;
        }

        File metaFile = tryFindFile(URIUtils.getIssueMetaFilename(issue));
        if (metaFile == null) {
            return null;
        }

        try {
            final IssueMeta data = mapper.readValue(
                    metaFile, new TypeReference<IssueMeta>() {
                    }
            );

            // Cached under the issue's ID, the same key isIssueMetaCached and deleteIssue use.
            metadataCache.put(issue.getId(), data);
            return data;
        } catch (IOException e) {
            // Read and parse errors are swallowed and reported as null, exactly like a missing
            // file.
            return null;
        }
    }

    public boolean isIssueMetaCached(Issue issue) {
        return metadataCache.getIfPresent(issue.getId()) != null;
    }

    public boolean isIssueMetaLoaded(Issue issue) {
        return tryFindFile(URIUtils.getIssueMetaFilename(issue)) != null;
    }

    /**
     * Partial means the issue's HTML directory exists and is not empty; compare
     * isIssueHtmlComplete.
     */
    public boolean isIssueHtmlPartiallyLoaded(Issue issue) {
        final File htmlDir = tryFindFile(URIUtils.getHtmlDirectory(issue));
        return htmlDir != null && htmlDir.isDirectory() && htmlDir.list() != null && htmlDir.list().length > 0;
    }

    /**
     * Complete when every container listed in the metadata has its HTML file; metadata with no
     * containers counts as complete as soon as the directory exists.
     */
    public boolean isIssueHtmlComplete(Issue issue, IssueMeta meta) {
        if (issue == null || meta == null) {
            return false;
        }

        final File htmlDir = tryFindFile(URIUtils.getHtmlDirectory(issue));
        if (htmlDir == null || !htmlDir.isDirectory()) {
            return false;
        }

        for (Container container : meta.getContainers()) {
            final File htmlFile = tryFindFile(URIUtils.getHtmlContainerHtmlFilename(issue, container));
            if (htmlFile == null || !htmlFile.isFile()) {
                return false;
            }
        }

        return true;
    }

    /**
     * The PDF counts as complete once tryFindFile finds it; downloads are written to a -tmp path
     * and renamed, so a file at the final path is a finished download.
     */
    public boolean isIssuePdfComplete(Issue issue) {
        if (issue == null) {
            return false;
        }

        return tryFindFile(URIUtils.getPdfFilename(issue)) != null;
    }

    public boolean isIssueVideoPartiallyLoaded(Issue issue) {
        final File videoDir = tryFindFile(URIUtils.getVideoDirectory(issue));
        return videoDir != null && videoDir.isDirectory() && videoDir.list().length > 0;
    }

    /**
     * Same rule as isIssueHtmlComplete, applied to the metadata's videos.
     */
    public boolean isIssueVideoComplete(Issue issue, IssueMeta meta) {
        if (issue == null || meta == null) {
            return false;
        }

        final File videoDir = tryFindFile(URIUtils.getVideoDirectory(issue));
        if (videoDir == null || !videoDir.isDirectory()) {
            return false;
        }

        for (Video video : meta.getVideos()) {
            final File videoFile = tryFindFile(URIUtils.getVideoFilename(issue, video));
            if (videoFile == null || !videoFile.isFile()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes every directory whose name matches the issue pattern in each external files
     * directory, without checking mount state, then resets every in-memory issue and the metadata
     * cache and posts OnAllIssuesDeleted from the background thread. Internal storage is not
     * searched.
     */
    public void deleteAllIssues() {
        // do it in background
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // One try wraps the whole loop, so an exception in one directory skips the
                // remaining ones; the reset below still runs.
                try {
                    // delete issues from all possible storage locations
                    for (File externalFilesDir : FileUtils.getExternalFilesDirs(application)) {
                        // listFiles with a name filter keeps only entries matching the issue
                        // directory pattern.
                        for (File issueDir : externalFilesDir.listFiles(
                                (dir, name) -> name.matches(URIUtils.getIssueDirectoryRegex()))) {
                            FileUtils.deleteRecursive(issueDir);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // set all issue objects to intial state
                for (Issue issue : application.getIssues()) {
                    // Reset after deletion, so subscribers of the event see issues in their
                    // initial state.
                    issue.clearViewMode();
                    issue.invalidateLoadingState();
                }

                metadataCache.invalidateAll(); // clear issue metadata cache (might be dirty)
                eventBus.post(new Event.OnAllIssuesDeleted());

                return null;
            }
        }.execute();
    }

    /**
     * Deletes either just the video directory or the whole issue directory on every mounted
     * external storage, in the background. Loading state and cached metadata are reset either way,
     * but the view mode is cleared only for a full delete.
     */
    public void deleteIssue(final Issue issue, final boolean videosOnly) {
        // do it in background
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (videosOnly) {
                        deleteAllPossibleDirectories(URIUtils.getVideoDirectory(issue));
                    } else {
                        deleteAllPossibleDirectories(URIUtils.getIssueDirectory(issue));

                        issue.clearViewMode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs after the try block, so the reset happens even when deletion threw.
                issue.invalidateLoadingState();
                metadataCache.invalidate(issue.getId());

                eventBus.post(new Event.OnIssueDeleted(issue, videosOnly));

                return null;
            }
        }.execute();
    }

    /**
     * Fetches a content page by URL; the URL is part of the tag, so only identical URLs are
     * deduplicated, and errors carry just the HTTP code.
     */
    public void getContentPage(final String url) {
        new WebserviceTask<ContentPage>(new TypeReference<ContentPage>() {
        }) {
            @Override
            protected String getRequestTag() {
                return "content" + url;
            }

            @Override
            protected retrofit2.Response<ContentPage> getResponse(String etag) throws IOException {
                return webservice.getContentPage(url);
            }

            @Override
            protected Event.WebserviceEvent<ContentPage> createNewEvent(ContentPage data, ResponseStatus status) {
                return new Event.OnContentPageLoaded(url, data, status);
            }

            @Override
            protected ResponseStatus createErrorResponseStatus(retrofit2.Response<ContentPage> wrapperResponse) {
                return new ResponseStatus(wrapperResponse.code());
            }
        }.executeTask();
    }

    /**
     * Same pattern as getContentPage for stream pages.
     */
    public void getStreamPage(final String url) {
        new WebserviceTask<StreamPage>(new TypeReference<StreamPage>() {
        }) {
            @Override
            protected String getRequestTag() {
                return "stream" + url;
            }

            @Override
            protected retrofit2.Response<StreamPage> getResponse(String etag) throws IOException {
                return webservice.getStreamPage(url);
            }

            @Override
            protected Event.WebserviceEvent<StreamPage> createNewEvent(StreamPage data, ResponseStatus status) {
                return new Event.OnStreamPageLoaded(url, data, status);
            }

            @Override
            protected ResponseStatus createErrorResponseStatus(retrofit2.Response<StreamPage> wrapperResponse) {
                return new ResponseStatus(wrapperResponse.code());
            }
        }.executeTask();
    }

    /**
     * Loads the news stream from the base structure's link; when no base structure is loaded yet,
     * an empty URL is requested.
     */
    public void loadNews() {
        new WebserviceTask<StreamPage>(new TypeReference<StreamPage>() {
        }) {
            @Override
            protected String getRequestTag() {
                return "news";
            }

            @Override
            protected retrofit2.Response<StreamPage> getResponse(String etag) throws IOException {
                final BaseStructure base = application.getBaseStructure();
                final String changesUrl = base != null ? base.getLink().getAbsoluteUrl() : "";
                return webservice.getStreamPage(changesUrl);
            }

            @Override
            protected Event.WebserviceEvent<StreamPage> createNewEvent(StreamPage data, ResponseStatus status) {
                return new Event.OnNewsLoaded(data, status);
            }

            @Override
            protected ResponseStatus createErrorResponseStatus(retrofit2.Response<StreamPage> wrapperResponse) {
                return new ResponseStatus(wrapperResponse.code());
            }
        }.executeTask();
    }

    /*
     * Extracts assets.zip packed with the .apk file,
     * and adds entries to the database to mark them as loaded.
     */
    public void initPackedAssets() {
        // Runs synchronously on the caller's thread and only while the asset-ID table is empty. A
        // failure at any step removes both the extracted files and any IDs already inserted,
        // leaving the table empty so the next call tries again.
        if (databaseManager.hasAssetIds()) {
            return; // already done before
        }

        final AssetManager assets = application.getAssets();
        final File files = new File(application.getFilesDir(), URIUtils.getAssetsDirectory());
        InputStream assetsStream = null;
        InputStream idsStream = null;

        try {
            FileUtils.deleteRecursive(files); // just in case a previous run was interrupted
            // list("") lists the root of the APK assets; both expected files must be there,
            // otherwise nothing is extracted and no IDs are written.
            final String[] assetFiles = assets.list("");

            if (assetFiles == null) {
                Timber.e("No prepacked assets found.");
                return;
            } else {
                final List<String> namesList = Arrays.asList(assetFiles);

                if (!namesList.contains(INIT_ASSET_ZIP) || !namesList.contains(INIT_ASSET_IDS)) {
                    Timber.e("No prepacked assets found.");
                    return;
                }
            }

            assetsStream = assets.open(INIT_ASSET_ZIP);
            // Extracted into the internal assets directory, the same place AssetDownloadTask
            // unpacks setup assets.
            unzip(assetsStream, files); // extract assets

            idsStream = assets.open(INIT_ASSET_IDS); // mark as done in database
            // Each line is inserted as one asset ID; loadSetupAssets later skips setup assets
            // whose IDs are in this table.
            final BufferedReader br = new BufferedReader(new InputStreamReader(idsStream));
            String id;
            while ((id = br.readLine()) != null) {
                databaseManager.insertAssetId(id);
            }
        } catch (Exception e) {
            Timber.e(e, "Failed to copy assets");
            FileUtils.deleteRecursive(files);
            databaseManager.deleteAssetIds();
        } finally {
            // Closed quietly on every path, including the early returns inside the try block.
            closeQuietly(assetsStream);
            closeQuietly(idsStream);
        }
    }

    /**
     * Deletes a relative path on each mounted external files directory where it exists; internal
     * storage and unmounted volumes are left alone. An empty name returns at once, because new
     * File(dir, "") would point at the storage root itself.
     */
    private void deleteAllPossibleDirectories(String dirname) {
        if (TextUtils.isEmpty(dirname)) {
            return;
        }

        for (File externalFilesDir : FileUtils.getExternalFilesDirs(application)) {
            final File possibleFile = new File(externalFilesDir, dirname);

            if (FileUtils.isExternalStorageMounted(externalFilesDir) && possibleFile.exists()) {
                FileUtils.deleteRecursive(possibleFile);
            }
        }
    }

    /**
     * True while a login task holds the login tag, from executeTask until its finishTask.
     */
    public boolean isLoginRunning() {
        synchronized (activeRequestLock) {
            return activeRequests.containsKey("login");
        }
    }

    /**
     * With an account named user1 and useAccount true this gives kiosk.json-user1; without an
     * account or with useAccount false it is kiosk.json.
     */
    private String getKioskOutputFile(boolean useAccount) {
        final String username = preferences.hasAccount() && useAccount ? preferences.getUsername() : "";
        return TextUtils.isEmpty(username) ? KIOSK_OUTPUT_FILE : KIOSK_OUTPUT_FILE + "-" + username;
    }

    /**
     * Same naming rule for the issue list, e.g. issues.json-user1.
     */
    private String getIssuesOutputFile(boolean useAccount) {
        final String username = preferences.hasAccount() && useAccount ? preferences.getUsername() : "";
        return TextUtils.isEmpty(username) ? ISSUES_OUTPUT_FILE : ISSUES_OUTPUT_FILE + "-" + username;
    }

    /**
     * Claims a batch key atomically: the check and the put happen under activeRequestLock, so two
     * callers cannot both get a lock. The key maps to null because no single task stands for the
     * batch. Callers must raise and lower the lock count in pairs, or the key is never released.
     */
    private Lock requestLoadingLock(final String key) {
        synchronized (activeRequestLock) {
            if (activeRequests.containsKey(key)) {
                Timber.d("Task (%s) already running, skipping execution", key);
                return null;
            }

            Timber.d("Adding task (%s) as active request", key);
            activeRequests.put(key, null);
        }

        Lock lock = new Lock();
        // The listener's onUnlock drops the key under activeRequestLock, letting the next batch of
        // this kind start.
        lock.setOnLockChangedListener(new SimpleOnLockChangedListener() {
            @Override
            public void onUnlock() {
                synchronized (activeRequestLock) {
                    Timber.d("Removing task (%s) as active request", key);
                    activeRequests.remove(key);
                }
            }
        });
        return lock;
    }

    /**
     * Web service call whose result is posted but never written to disk. Because getFilename is
     * fixed to null, every subclass must override getRequestTag, or executeTask's checkState fails
     * on the null tag. Slow connections are allowed by default.
     */
    public abstract class WebserviceTask<T> extends StoredWebserviceTask<T> {
        public WebserviceTask(TypeReference<T> valueType) {
            super(valueType);
            setUseSlowConnection(true);
        }

        /**
         * Unlike the stored variant, an IOException is reported as 418 with null data, and a 304
         * for a sent ETag is posted as 304 with null data, since there is no stored copy to read.
         */
        @Override
        protected void retrieveData() throws IOException {
            String etag = readEtagFromFile();
            retrofit2.Response<T> response;

            try {
                response = getResponse(etag);
            } catch (IOException e) {
                e.printStackTrace();
                Timber.d("IOException during data retrieval");

                finishTask(createNewEvent(null, new ResponseStatus(418)));
                return;
            }

            if (response.isSuccessful()) {
                final T body = response.body();

                // The ETag is saved only when getEtagFilename is overridden; the default null
                // skips it.
                writeEtagFile(response);
                finishTask(createNewEvent(body, new ResponseStatus(HttpURLConnection.HTTP_OK)));
            } else {
                // A 304 counts as unchanged only if an ETag was actually sent; otherwise it is
                // handled like any other error status.
                if (TextUtils.isEmpty(etag) || response.code() != HttpURLConnection.HTTP_NOT_MODIFIED) { // 304
                    finishTask(createNewEvent(null, createErrorResponseStatus(response)));
                } else {
                    finishTask(createNewEvent(null, new ResponseStatus(HttpURLConnection.HTTP_NOT_MODIFIED)));
                }
            }
        }

        /**
         * Null makes tryFindFile return null, so when the inherited doInBackground takes its
         * offline path it posts null data with 404 rather than old data.
         */
        @Override
        protected final String getFilename() {
            return null;
        }

        /**
         * Default is no ETag; the bookmark tasks override this.
         */
        protected String getEtagFilename() {
            return null;
        }
    }

    /**
     * Loads typed JSON from the web service and keeps the last good copy on disk under
     * getFilename, with its ETag beside it. It falls back to that copy when the network is missing
     * or too slow, storage is full, the request throws, or the server answers 304 to a sent ETag.
     * Every path ends in finishTask with one event.
     */
    public abstract class StoredWebserviceTask<T> extends BasicPriorityTask {
        private final TypeReference<T> valueType;
        private boolean useSlowConnection;

        public StoredWebserviceTask(TypeReference<T> valueType) {
            // Priority 100, above the 10 and 1 used by downloads; executeTask treats higher values
            // as more urgent when promoting.
            super(100);
            this.valueType = valueType;
            // Stored tasks refuse slow connections unless setUseSlowConnection(true) is called
            // before executeTask.
            useSlowConnection = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                File availableFile = tryFindFile(getFilename());
                // && binds tighter than ||: stored data is used when final data already exists, or
                // the connection is insufficient, or storage is full. In all three cases the event
                // code is 304 although no request was made, or 404 with null data when no file is
                // found.
                if (isStoredDataFinal() && availableFile != null || !hasSufficientConnection() || isStorageFull()) {
                    retrieveStoredData(HttpURLConnection.HTTP_NOT_MODIFIED);
                    // Storage is checked again to tell the full-storage case apart, posting
                    // InsufficientStorage after the data event.
                    if (isStorageFull()) {
                        eventBus.post(new Event.InsufficientStorage());
                    }
                } else {
                    retrieveData();
                }
            } catch (Exception e) {
                // Any unexpected exception, including a parse error in retrieveStoredData or
                // getOutputFile's IllegalStateException, ends the task with code 422 and null
                // data.
                e.printStackTrace();
                finishTask(createNewEvent(null, new ResponseStatus(422)));
            }

            return null;
        }

        protected void retrieveData() throws IOException {
            // An ETag is sent only when both the ETag file and the data file are found; see
            // readEtagFromFile.
            String etag = readEtagFromFile();
            retrofit2.Response<T> response;

            try {
                response = getResponse(etag);
            } catch (IOException e) {
                Timber.d("IOException - falling back to stored data");

                // Network failure falls back to the stored copy with code 500, so subscribers get
                // old data and can tell it is not fresh; with no copy the code is 404.
                retrieveStoredData(HttpURLConnection.HTTP_INTERNAL_ERROR);
                return;
            }

            if (response.isSuccessful()) {
                writeData(response);
            } else {
                if (TextUtils.isEmpty(etag) || response.code() != HttpURLConnection.HTTP_NOT_MODIFIED) { // 304
                    finishTask(createNewEvent(null, createErrorResponseStatus(response)));
                } else {
                    // A 304 to a sent ETag posts the stored copy with that 304 code.
                    retrieveStoredData(response.code());
                }
            }
        }

        /**
         * Posts the parsed stored copy with the given code, or null data with 404 when no file is
         * found. A parse failure throws and ends in the 422 handler.
         */
        protected void retrieveStoredData(int code) throws IOException {
            File output;
            if ((output = tryFindFile(getFilename())) != null) {
                // Parsed with the task's TypeReference, so generic types such as List<Issue> keep
                // their element type in Jackson.
                final T data = mapper.readValue(output, valueType);
                finishTask(createNewEvent(data, new ResponseStatus(code)));
            } else {
                finishTask(createNewEvent(null, new ResponseStatus(HttpURLConnection.HTTP_NOT_FOUND)));
            }
        }

        /**
         * Writes the body as JSON over the existing file when its storage is mounted, otherwise at
         * a new location from getOutputFile, and writes the ETag only after the data, so a new
         * ETag never goes with data that failed to write. On IOException the output file is
         * deleted and 400 is posted with null data.
         */
        private void writeData(retrofit2.Response<T> response) {
            File oldFile = tryFindFile(getFilename());
            final File outputFile = getOutputFile(getFilename(), oldFile);

            try {
                final T body = response.body();
                // The parent directories of the chosen path may not exist yet, so they are created
                // first.
                outputFile.getParentFile().mkdirs();
                mapper.writeValue(outputFile, body);

                writeEtagFile(response);

                finishTask(createNewEvent(body, new ResponseStatus(HttpURLConnection.HTTP_OK)));
            } catch (IOException e) {
                e.printStackTrace();
                Timber.e(e, "Failed to write file(s) [%s]", outputFile);
                FileUtils.deleteRecursive(outputFile);

                finishTask(createNewEvent(null, new ResponseStatus(HttpURLConnection.HTTP_BAD_REQUEST)));
            }
        }

        /**
         * Returns the first line of the ETag file, but only when the data file is usable too;
         * otherwise null, so the request is sent unconditionally and a 304 cannot point at missing
         * data.
         */
        protected String readEtagFromFile() throws IOException {
            File dataFile = tryFindFile(getFilename());
            File etagFile = tryFindFile(getEtagFilename());

            // etag is only useful if data is present
            return FileUtils.isFileUsable(etagFile) && FileUtils.isFileUsable(dataFile) ?
                    Files.asCharSource(etagFile, StandardCharsets.UTF_8).readFirstLine() : null;
        }

        /**
         * Saves the response's ETag header, looked up case-insensitively by okhttp, using the same
         * location rules as data files. No ETag file name or no header means nothing is written,
         * and a failed write deletes the partial file.
         */
        protected void writeEtagFile(retrofit2.Response<T> response) {
            final String etagFilename = getEtagFilename();
            if (etagFilename == null) {
                return;
            }

            final String etag = response.headers().get("etag");
            if (TextUtils.isEmpty(etag)) {
                return;
            }

            File oldFile = tryFindFile(etagFilename);
            File etagFile = getOutputFile(etagFilename, oldFile);

            try {
                Files.asCharSink(etagFile, StandardCharsets.UTF_8).write(etag);
            } catch (IOException e) {
                e.printStackTrace();
                Timber.e(e, "Failed to write etag [%s]", etagFile);
                etagFile.delete();
            }
        }

        /**
         * Parses the error body through the web service into a status and overwrites its code with
         * the HTTP code; the page and notification tasks override this to keep just the code.
         */
        protected ResponseStatus createErrorResponseStatus(retrofit2.Response<T> wrapperResponse) {
            ResponseBody errorBody = wrapperResponse.errorBody();
            ResponseStatus status = webservice.convertErrorBody(errorBody);
            status.setCode(wrapperResponse.code());

            Timber.d("Error: %s", status.getErrorMessage());

            return status;
        }

        /**
         * Releases the tag and posts the event under activeRequestLock, so a new executeTask for
         * the same tag is either dropped before this point or starts only after the event is out.
         */
        protected void finishTask(Event.WebserviceEvent event) {
            synchronized (activeRequestLock) {
                removeFromActiveRequests();
                eventBus.post(event);
            }
        }

        /**
         * Relative path of the stored JSON, resolved by tryFindFile and getOutputFile; also the
         * default request tag.
         */
        protected abstract String getFilename();

        /**
         * Relative ETag file path, or null when no ETag is kept.
         */
        protected abstract String getEtagFilename();

        /**
         * Performs the blocking request; the etag argument may be null.
         */
        protected abstract retrofit2.Response<T> getResponse(String etag) throws IOException;

        /**
         * Builds the event posted by finishTask; data is null on every failure path.
         */
        protected abstract Event.WebserviceEvent createNewEvent(T data, ResponseStatus status);

        protected boolean isStoredDataFinal() {
            return false; // return true if subsequent calls should use stored data instead of webservice call
        }

        /**
         * Must be called before the task runs, since doInBackground reads it through
         * hasSufficientConnection.
         */
        public void setUseSlowConnection(boolean useSlowConnection) {
            this.useSlowConnection = useSlowConnection;
        }

        public boolean useSlowConnection() {
            return useSlowConnection;
        }

        /**
         * Requires a data connection; a slow one is enough only when useSlowConnection is set, as
         * it is for WebserviceTask and login.
         */
        private boolean hasSufficientConnection() {
            return NetworkStatus.hasDataConnection(application)
                    && (NetworkStatus.isConnectedFast(application) || useSlowConnection());
        }
    }

    /**
     * Saves a download to disk as one file or an unzipped directory and reports only a status code
     * and success flag. Priority is 10 for high and 1 for low.
     */
    public abstract class DownloadTask extends BasicPriorityTask {
        public DownloadTask(boolean highPriority) {
            super(highPriority ? 10 : 1);
        }

        /**
         * Offline-data tasks first look for an existing file and report 304 without a request; the
         * others always download. Any exception escaping the steps, such as getOutputFile's
         * IllegalStateException, ends with 422 and success false.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (useOfflineData()) {
                    retrieveStoredData();
                } else {
                    retrieveData();
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishTask(422, false);
            }

            return null;
        }

        /**
         * Checks in order: connection, 408 when missing or too slow for this task; storage, 400
         * plus InsufficientStorage; the request, 408 on socket timeout and 418 on any other
         * exception; then the HTTP status, whose code is passed through on failure.
         */
        private void retrieveData() {
            if (!hasDataConnection(application)
                    || !loadOnSlowConnection() && !isConnectedFast(application)) {
                finishTask(HttpURLConnection.HTTP_CLIENT_TIMEOUT, false);
                return;
            }

            if (isStorageFull()) {
                // The status event is posted first, then InsufficientStorage.
                finishTask(HttpURLConnection.HTTP_BAD_REQUEST, false);
                eventBus.post(new Event.InsufficientStorage());
                return;
            }

            Response response;
            try {
                response = getResponse();
            } catch (SocketTimeoutException e) {
                Timber.d("SocketTimeoutException - download failed");

                finishTask(HttpURLConnection.HTTP_CLIENT_TIMEOUT, false);
                return;
            } catch (Exception e) {
                Timber.e(e, "Exception during data retrieval");

                finishTask(418, false);
                return;
            }

            try {
                if (response.isSuccessful()) {
                    writeData(response);
                } else {
                    Timber.d("****** Failed: %s", response);
                    finishTask(response.code(), false);
                }
            } finally {
                // The response is closed on every path once it exists, including when writeData
                // throws, releasing its connection.
                if (response != null) {
                    response.close();
                }
            }
        }

        /**
         * Finding the file counts as success with 304; otherwise it is downloaded as usual.
         */
        private void retrieveStoredData() {
            if (tryFindFile(getFilename()) != null) {
                finishTask(HttpURLConnection.HTTP_NOT_MODIFIED, true); // data is cached and can be used
            } else {
                retrieveData();
            }
        }

        /**
         * Writes to a sibling path with -tmp appended, and only after the whole stream is written
         * deletes the old content and renames the temporary path into place, so an interrupted
         * download leaves the previous content intact.
         */
        protected void writeData(Response response) {
            File oldFile = tryFindFile(getFilename());

            final File outputFile = getOutputFile(getFilename(), oldFile);
            final File tmpFile = new File(outputFile.getPath() + FILENAME_TMP_SUFFIX);

            try {
                if (isZip()) {
                    // For zips the temporary path is a directory that receives the unpacked
                    // entries.
                    tmpFile.mkdirs();

                    unzip(response.body().byteStream(), tmpFile); // unpack zip stream
                } else {
                    tmpFile.getParentFile().mkdirs();

                    streamToFile(response.body().byteStream(), tmpFile); // write raw stream to disk
                }

                // if we reached this point, the download was successful
                FileUtils.deleteRecursive(outputFile); // delete old content (if any)
                // The old content is removed first so the target path is free for the rename.
                tmpFile.renameTo(outputFile); // rename temporary file/directory

                Timber.d("Download successful: %s", outputFile.toString());
                finishTask(HttpURLConnection.HTTP_OK, true); // download successful
            } catch (IOException e) {
                e.printStackTrace();
                Timber.e(e, "Failed to write file(s) [%s]", tmpFile);
                // Only the temporary path is removed on failure; the existing output is untouched.
                FileUtils.deleteRecursive(tmpFile);

                finishTask(HttpURLConnection.HTTP_BAD_REQUEST, false); // error
            }
        }

        /**
         * Releases the tag, runs onDownloadFinished, then posts the event, all under
         * activeRequestLock. Batch callbacks that lower a Lock may re-enter this monitor from the
         * unlock listener, which Java allows on the same thread.
         */
        protected void finishTask(int code, boolean success) {
            synchronized (activeRequestLock) {
                removeFromActiveRequests();

                onDownloadFinished(success);
                postEvent(code);
            }
        }

        /**
         * Tasks whose createNewEvent returns null, like cover and asset downloads, post nothing.
         */
        private void postEvent(int code) {
            Event.DownloadEvent event = createNewEvent(new ResponseStatus(code));
            if (event != null) {
                eventBus.post(event);
            }
        }

        /**
         * Relative target path, also used as the request tag.
         */
        protected abstract String getFilename();

        /**
         * Blocking request; a SocketTimeoutException maps to 408, any other exception to 418.
         */
        protected abstract Response getResponse() throws IOException;

        /**
         * True to unpack the body as a zip into a directory, false to save it as one file.
         */
        protected abstract boolean isZip();

        /**
         * False means the task finishes with 408 unless the connection is fast.
         */
        protected abstract boolean loadOnSlowConnection();

        /**
         * True to report an existing file as 304 instead of downloading.
         */
        protected abstract boolean useOfflineData();

        /**
         * May return null to post no event.
         */
        protected abstract Event.DownloadEvent createNewEvent(ResponseStatus status);

        /**
         * Called by finishTask for every outcome; batch loaders use it to lower their Lock count.
         */
        protected void onDownloadFinished(boolean success) {
        } // an optional callback
    }

    /**
     * Downloads one setup asset zip at high priority and unpacks it straight into the shared
     * internal assets directory without a temporary copy, so several assets merge into one tree.
     * It never reuses offline data and waits for a fast connection.
     */
    public abstract class AssetDownloadTask extends DownloadTask {
        private final Setup.Asset asset;

        public AssetDownloadTask(Setup.Asset asset) {
            super(true);
            this.asset = asset;
        }

        @Override
        protected void writeData(Response response) {
            final File outputFile = new File(application.getFilesDir(), getFilename()); // write to internal storage

            try {
                // The directory is created if needed and unpacked into without clearing, so files
                // from earlier assets stay.
                outputFile.mkdirs();

                unzip(response.body().byteStream(), outputFile); // unpack zip stream
                Timber.d("Asset download successful");
                finishTask(HttpURLConnection.HTTP_OK, true); // download successful
            } catch (IOException e) {
                e.printStackTrace();
                Timber.e(e, "Failed to write asset files");
                FileUtils.deleteRecursive(outputFile);

                finishTask(HttpURLConnection.HTTP_BAD_REQUEST, false); // error
            }
        }

        @Override
        protected Response getResponse() throws IOException {
            return downloadService.getSetupAsset(asset);
        }

        @Override
        protected String getFilename() {
            return URIUtils.getAssetsDirectory();
        }

        @Override
        protected boolean isZip() {
            return true;
        }

        @Override
        protected boolean loadOnSlowConnection() {
            return false;
        }

        @Override
        protected boolean useOfflineData() {
            return false;
        }

        @Override
        protected Event.DownloadEvent createNewEvent(ResponseStatus status) {
            return null;
        }
    }

    /**
     * Adds single-flight execution by request tag on top of PriorityAsyncTask.
     */
    abstract class BasicPriorityTask extends PriorityAsyncTask<Void, Void, Void> {
        public BasicPriorityTask(int priority) {
            super(priority);
        }

        /**
         * Starts the task unless one with the same tag is registered; then the running task is
         * raised to this task's priority if that is higher, and this one is dropped without any
         * event. An empty tag throws IllegalStateException.
         */
        public void executeTask() {
            final String requestTag = getRequestTag();
            checkState(!TextUtils.isEmpty(requestTag));

            synchronized (activeRequestLock) {
                if (activeRequests.containsKey(requestTag)) {
                    Timber.d("Task (%s) already running, skipping execution", requestTag);

                    final BasicPriorityTask activeTask = activeRequests.get(requestTag);
                    // if task is already running, check if priority is lower and if so, promote
                    if (getPriority() > activeTask.getPriority()) {
                        activeTask.setPriority(getPriority());
                        Timber.d("Task (%s) reprioritized, new priority: %d", requestTag, getPriority());
                    }
                    return;
                }

                // Registered before execute, so a second call arriving meanwhile already sees the
                // tag.
                activeRequests.put(requestTag, this);
            }

            // Called outside activeRequestLock; the registration above already reserves the tag.
            super.execute();
        }

        /**
         * Removes by tag, so getRequestTag must give the same value as it did in executeTask.
         */
        protected void removeFromActiveRequests() {
            synchronized (activeRequestLock) {
                activeRequests.remove(getRequestTag());
            }
        }

        /**
         * Download tasks use their target path as tag; web service tasks override this.
         */
        protected String getRequestTag() {
            return getFilename(); // overridden by webservice tasks
        }

        protected abstract String getFilename();
    }
}
