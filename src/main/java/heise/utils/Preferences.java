/*
 * Keeps one process-wide wrapper around the app's preference file and offers typed getters and
 * setters for settings, account, device, feedback, bookmark-sync and reader values. Reads go
 * through getBoolean and getString, which fill in each key's default from the two maps, so callers
 * never get null. Writes go through apply, except the device id, which is committed at once.
 * getInstance(Context) must run once with a non-null context before the no-argument getInstance is
 * used. The bookmark methods share the current and old tokens: setCredentials moves a token aside
 * when the user changes, and isBookmarkTokenConflicted compares the two.
 */
package heise.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;

/**
 * App settings and account data in the default SharedPreferences. The KEY_* constants are the keys
 * the preference views read from their layout attribute.
 */
public class Preferences {

    /**
     * These are public because preference views look values up under these exact names. Renaming
     * one means values stored under the old name are no longer read.
     */
    public static final String KEY_DOWNLOAD_HTML = "downloadHtml";
    public static final String KEY_DOWNLOAD_PDF = "downloadPdf";
    public static final String KEY_DOWNLOAD_VIDEO = "downloadVideo";
    public static final String KEY_AUTOMATIC_DOWNLOAD = "automaticDownload";
    public static final String KEY_VIDEO_QUALITY = "videoQuality";
    public static final String KEY_EXTERNAL_STORAGE = "externalStorage";
    public static final String KEY_TRACKING = "tracking";

    /**
     * The private keys are only reached through the typed methods below. The strings are the
     * stored names, so changing one drops what earlier runs saved.
     */
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SUBSCRIBER = "subscriber";
    private static final String KEY_FIRST_START = "firstStart";
    private static final String KEY_UNIQUE_DEVICE_ID = "uniqueDeviceId";
    private static final String KEY_AUTOMATIC_LAST_ISSUE = "automaticLastIssue";
    private static final String KEY_FEEDBACK_RECIPIENT = "feedbackRecipient";
    private static final String KEY_FEEDBACK_NAME = "feedbackName";
    private static final String KEY_FEEDBACK_EMAIL = "feedbackEmail";
    private static final String KEY_FEEDBACK_COMMENT = "feedbackComment";
    private static final String KEY_BOOKMARK_TOKEN = "bookmarkToken";
    private static final String KEY_OLD_BOOKMARK_TOKEN = "oldBookmarkToken";
    private static final String KEY_BOOKMARKS_CHANGED = "bookmarksChanged";
    private static final String KEY_BOOKMARKS_LAST_SYNC = "bookmarksLastSync";
    private static final String KEY_NOTIFICATION_TIMESTAMP = "notificationTimestamp";
    private static final String KEY_FONT_SIZE = "fontSize";

    /**
     * Defaults of keys that are not false or empty. Video quality "1" prefers 720p, "2" is 360p.
     */
    private static final Map<String, Boolean> BOOLEAN_DEFAULTS = ImmutableMap.of(
            KEY_DOWNLOAD_HTML, true,
            KEY_DOWNLOAD_PDF, true,
            KEY_TRACKING, true,
            KEY_FIRST_START, true);
    /**
     * Read by getString. A key missing from this map falls back to the empty string there.
     */
    private static final Map<String, String> STRING_DEFAULTS = ImmutableMap.of(
            KEY_VIDEO_QUALITY, "1");

    /**
     * Created lazily under the class lock in getInstance and never reset by this class.
     */
    private static Preferences instance;

    /**
     * The context is only needed for the first call; later calls (also with null) return the
     * existing instance.
     */
    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            // A call with null before any call with a context fails here with a
            // NullPointerException, so the no-argument form only works after the first
            // getInstance(context).
            Preconditions.checkNotNull(context);
            // The application context is kept rather than the caller's, so the long-lived
            // singleton does not hold on to an activity.
            instance = new Preferences(context.getApplicationContext());
        }
        return instance;
    }

    public static Preferences getInstance() {
        return getInstance(null);
    }

    private final SharedPreferences preferences;

    private Preferences(Context context) {
        // The package name plus "_preferences" in private mode is the file the default shared
        // preferences use, so values written by the framework's preference screens are the ones
        // read here.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    // generic access

    public boolean getBoolean(String key) {
        Boolean defaultValue = BOOLEAN_DEFAULTS.get(key);
        // A key absent from BOOLEAN_DEFAULTS gives a null default and so false. For example,
        // downloadVideo reads false until set, while downloadPdf reads true.
        return preferences.getBoolean(key, defaultValue != null && defaultValue);
    }

    /**
     * Never null: a missing value gives the key's default or "".
     */
    public String getString(String key) {
        String defaultValue = STRING_DEFAULTS.get(key);
        // With no entry in STRING_DEFAULTS the lookup default is null, which the next line turns
        // into "".
        String value = preferences.getString(key, defaultValue);
        return value != null ? value : "";
    }

    public void set(String key, boolean value) {
        // apply writes to disk in the background, but the new value is visible to the next get at
        // once.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void set(String key, CharSequence value) {
        // Passing null to putString removes the key, so a later getString returns the key's
        // default again.
        preferences.edit().putString(key, value != null ? value.toString() : null).apply();
    }

    // account

    public boolean hasAccount() {
        // Both parts must be non-empty; a username alone does not count as an account.
        return !TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(getPassword());
    }

    public String getUsername() {
        return getString(KEY_USERNAME);
    }

    public String getPassword() {
        return getString(KEY_PASSWORD);
    }

    /**
     * A different user has its own bookmark token: the current one becomes the old token (unless
     * one is already pending), so the next token received shows the bookmark conflict.
     */
    public void setCredentials(String username, String password) {
        // The editor is only applied at the end, so the getters in the check below still read the
        // previous username and tokens.
        SharedPreferences.Editor editor = preferences.edit()
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password);
        // Example: stored user "alice" with token "T1" and no old token, then
        // setCredentials("bob", p) stores "T1" as the old token and removes the current one.
        // Logging in again as "alice" leaves both tokens as they are. Without a current token
        // nothing is moved.
        if (!getUsername().equals(username) && !isBookmarkTokenMissing()) {
            if (TextUtils.isEmpty(getString(KEY_OLD_BOOKMARK_TOKEN))) {
                // An old token that is already waiting is kept, so switching users twice before a
                // new token arrives still compares against the first one.
                editor.putString(KEY_OLD_BOOKMARK_TOKEN, getBookmarkToken());
            }
            // The new user has no token until one is received and stored with setBookmarkToken.
            editor.remove(KEY_BOOKMARK_TOKEN);
        }
        editor.apply();
    }

    public boolean isSubscriber() {
        return getBoolean(KEY_SUBSCRIBER);
    }

    public void setSubscriber(boolean subscriber) {
        set(KEY_SUBSCRIBER, subscriber);
    }

    public boolean isFirstStart() {
        return getBoolean(KEY_FIRST_START);
    }

    public void setFirstStart(boolean firstStart) {
        set(KEY_FIRST_START, firstStart);
    }

    // device and downloads

    /**
     * Created once and kept, so the udid sent with file requests (and used by CryptoTools) stays
     * the same for this installation. 32 hex characters.
     */
    public synchronized String getUniqueDeviceId(Context context) {
        // The method is synchronized on the instance, so two concurrent first calls cannot each
        // create and store a different id.
        String deviceId = getString(KEY_UNIQUE_DEVICE_ID);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, so the id is on disk before it is returned and used
            // anywhere.
            preferences.edit().putString(KEY_UNIQUE_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    public String getVideoQuality() {
        return getString(KEY_VIDEO_QUALITY);
    }

    public boolean downloadHtml() {
        return getBoolean(KEY_DOWNLOAD_HTML);
    }

    public boolean downloadPdf() {
        return getBoolean(KEY_DOWNLOAD_PDF);
    }

    public boolean downloadVideo() {
        return getBoolean(KEY_DOWNLOAD_VIDEO);
    }

    public boolean isAutomaticDownload() {
        return getBoolean(KEY_AUTOMATIC_DOWNLOAD);
    }

    public boolean isTrackingEnabled() {
        return getBoolean(KEY_TRACKING);
    }

    public String getAutomaticLastIssue() {
        return getString(KEY_AUTOMATIC_LAST_ISSUE);
    }

    public void setAutomaticLastIssue(String issueId) {
        set(KEY_AUTOMATIC_LAST_ISSUE, issueId);
    }

    // feedback

    public String getFeedbackRecipient() {
        return getString(KEY_FEEDBACK_RECIPIENT);
    }

    public void setFeedbackRecipient(String recipient) {
        set(KEY_FEEDBACK_RECIPIENT, recipient);
    }

    public String getFeedbackName() {
        return getString(KEY_FEEDBACK_NAME);
    }

    public String getFeedbackEmail() {
        return getString(KEY_FEEDBACK_EMAIL);
    }

    public String getFeedbackComment() {
        return getString(KEY_FEEDBACK_COMMENT);
    }

    public void setFeedbackData(String name, String email, String comment) {
        preferences.edit()
                .putString(KEY_FEEDBACK_NAME, name)
                .putString(KEY_FEEDBACK_EMAIL, email)
                .putString(KEY_FEEDBACK_COMMENT, comment)
                .apply();
    }

    // bookmarks

    public String getBookmarkToken() {
        return getString(KEY_BOOKMARK_TOKEN);
    }

    public void setBookmarkToken(String bookmarkToken) {
        set(KEY_BOOKMARK_TOKEN, bookmarkToken);
    }

    public boolean isBookmarkTokenMissing() {
        // Because getString never returns null, a missing key and a stored empty string both count
        // as missing.
        return TextUtils.isEmpty(getBookmarkToken());
    }

    /**
     * The local bookmarks still belong to an old token that differs from the current one; cleared
     * with setOldBookmarkToken("").
     */
    public boolean isBookmarkTokenConflicted() {
        String oldBookmarkToken = getString(KEY_OLD_BOOKMARK_TOKEN);
        // Example: old "T1" with current "T2" is a conflict. A current token of "T1", or an empty
        // current token, is not.
        return !TextUtils.isEmpty(oldBookmarkToken) && !isBookmarkTokenMissing()
                && !oldBookmarkToken.equals(getBookmarkToken());
    }

    public void setOldBookmarkToken(String oldBookmarkToken) {
        set(KEY_OLD_BOOKMARK_TOKEN, oldBookmarkToken);
    }

    public boolean haveBookmarksChanged() {
        return getBoolean(KEY_BOOKMARKS_CHANGED);
    }

    public void setBookmarksChanged(boolean changed) {
        set(KEY_BOOKMARKS_CHANGED, changed);
    }

    public long getBookmarksLastSync() {
        // 0 means no sync has been recorded yet.
        return preferences.getLong(KEY_BOOKMARKS_LAST_SYNC, 0L);
    }

    public void setBookmarksLastSync(long lastSync) {
        preferences.edit().putLong(KEY_BOOKMARKS_LAST_SYNC, lastSync).apply();
    }

    // reader

    /**
     * The HTML reader's text zoom in percent, 100 by default.
     */
    public int getFontSize() {
        // Stored as an int; the default applies until setFontSize is first called.
        return preferences.getInt(KEY_FONT_SIZE, 100);
    }

    public void setFontSize(int fontSize) {
        preferences.edit().putInt(KEY_FONT_SIZE, fontSize).apply();
    }

    // notifications

    public void setNotificationTimestamp(String published) {
        set(KEY_NOTIFICATION_TIMESTAMP, published);
    }
}
