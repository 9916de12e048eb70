/*
 * Opens the "hmapp-db" database through DatabaseManager and then inspects the file directly over
 * read-only SQLite connections. tables() lists user tables without Android's and SQLite's
 * bookkeeping tables, and version() reads the schema version. Issues are parsed with Jackson from
 * a small JSON object, and their token and view-mode getters then reflect what DatabaseManager has
 * stored for that id. The migration test writes a schema-16 file by hand before DatabaseManager is
 * first obtained, so the upgrade runs instead of creation.
 */
package heise.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.databind.ObjectMapper;

import heise.AppHost;
import heise.dao.DbBookmark;
import heise.model.json.Issue;
import heise.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The app's database "hmapp-db" as DatabaseManager opens it: created fresh at schema 18, and an
 * older one (schema 16, with the tables the migrations name) brought up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void freshDatabaseKeepsTokensViewModesAndBookmarks() {
        final DatabaseManager db = DatabaseManager.getInstance(AppHost.app());
        assertEquals(List.of("DB_BOOKMARK", "DB_EXISTING_ASSET", "DB_TOKEN", "DB_VIEW_MODE"), tables());
        assertEquals(18, version());

        // a verified purchase's token, as PurchaseVerifier stores it
        final Issue bought = issue("2024-05", 1);
        // Only issues that carry a token leave one behind: 2024-04 is inserted as well but still
        // has no token afterwards.
        bought.setAboToken("abo-5");
        db.insertTokens(List.of(bought, issue("2024-04", 1)));
        // A freshly parsed issue with the same id picks up the stored token, flagged as verified,
        // so tokens are looked up by issue id.
        final Issue listed = issue("2024-05", 1);
        assertEquals("abo-5", listed.getToken());
        assertTrue(listed.hasVerifiedToken());
        assertFalse(issue("2024-04", 1).hasToken());

        // the reading mode: HTML issues open as HTML until read as PDF
        assertEquals(0, listed.getViewMode());
        // The mode is stored per issue id, so a newly parsed issue sees it; clearViewMode restores
        // the default, which is 1 for an issue with html5 0.
        listed.setViewMode(1);
        assertEquals(1, issue("2024-05", 1).getViewMode());
        listed.clearViewMode();
        assertEquals(0, listed.getViewMode());
        assertEquals(1, issue("2024-04", 0).getViewMode());

        db.replaceBookmarks(List.of(
                new DbBookmark(null, 1L, "s-7", null, "2024-05", "lesen", "Praxis", "Netz", "Heimnetz absichern",
                        "Ausgabe 5/2024", 1_700_000_000_000L, "1002", null),
                new DbBookmark(null, 0L, null, "changed", "2024-04", null, null, null, "Seite 3", null,
                        1_700_000_100_000L, null, "3")));
        List<DbBookmark> bookmarks = db.getBookmarks();
        // Bookmarks come back newest timestamp first, so the later-stamped "Seite 3" leads.
        assertEquals(List.of("Seite 3", "Heimnetz absichern"), titles(bookmarks));
        assertEquals("3", bookmarks.get(0).getPdfPage());
        assertEquals("changed", bookmarks.get(0).getStatus());
        assertEquals("1002", bookmarks.get(1).getContainerId());
        assertEquals("s-7", bookmarks.get(1).getServerId());
        assertEquals(1_700_000_000_000L, (long) bookmarks.get(1).getTimestamp());
        // The two category fields are joined with " | ".
        assertEquals("Praxis | Netz", bookmarks.get(1).getDetailedCategory());
    }

    @Test
    public void schema16IsMigratedKeepingBookmarksAndTokens() {
        final File file = AppHost.app().getDatabasePath("hmapp-db");
        file.getParentFile().mkdirs();
        // Builds a schema-16 file by hand: the old BOOKMARK and BOUGHT_ISSUE tables with rows,
        // plus three tables that are gone after the upgrade.
        final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE BOOKMARK (_id INTEGER PRIMARY KEY AUTOINCREMENT, BOOKMARK_ISSUE_ID TEXT,"
                + " BOOKMARK_ARTICLE_TITLES TEXT, BOOKMARK_INTERACTIVE INTEGER, BOOKMARK_COMMENT TEXT,"
                + " BOOKMARK_CONTAINER_ID TEXT, BOOKMARK_PAGE TEXT)");
        old.execSQL("CREATE TABLE BOUGHT_ISSUE (_id INTEGER PRIMARY KEY AUTOINCREMENT, ISSUE_ID TEXT, ISSUE_TOKEN TEXT)");
        for (String table : new String[] {"AUDIO_STATE", "ISSUE_READING_STATE", "RSS_MESSAGE_FLAG"}) {
            old.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY)");
        }
        final String bookmark = "INSERT INTO BOOKMARK (BOOKMARK_ISSUE_ID, BOOKMARK_ARTICLE_TITLES, BOOKMARK_INTERACTIVE,"
                + " BOOKMARK_COMMENT, BOOKMARK_CONTAINER_ID, BOOKMARK_PAGE) VALUES (?, ?, ?, ?, ?, ?)";
        // Interactive 1 keeps the container id and loses the page; the second row, interactive 0,
        // keeps the page and loses the container id.
        old.execSQL(bookmark, new Object[] {"2024-05", "Heimnetz absichern", 1, "lesen", "1002", "12"});
        old.execSQL(bookmark, new Object[] {"2024-04", "", 0, null, "2001", "7"});
        // A bookmark with an empty issue id, which the upgrade drops.
        old.execSQL(bookmark, new Object[] {"", "ohne Heft", 1, null, "1000", null});
        old.execSQL("INSERT INTO BOUGHT_ISSUE (ISSUE_ID, ISSUE_TOKEN) VALUES ('2024-05', 'tok-5')");
        old.execSQL("INSERT INTO BOUGHT_ISSUE (ISSUE_ID, ISSUE_TOKEN) VALUES ('sonder-2024-1', 'tok-s')");
        // Stamping version 16 makes DatabaseManager's first open find an older schema and upgrade
        // it to 18.
        old.setVersion(16);
        old.close();

        final DatabaseManager db = DatabaseManager.getInstance(AppHost.app());
        assertEquals(List.of("DB_BOOKMARK", "DB_EXISTING_ASSET", "DB_TOKEN", "DB_VIEW_MODE"), tables());
        assertEquals(18, version());

        // the last old row comes first; the row without an issue is dropped
        final List<DbBookmark> bookmarks = db.getBookmarks();
        // The empty old title becomes "Ohne Titel".
        assertEquals(List.of("Ohne Titel", "Heimnetz absichern"), titles(bookmarks));
        assertEquals("2024-04", bookmarks.get(0).getIssueId());
        assertEquals("7", bookmarks.get(0).getPdfPage());
        assertNull(bookmarks.get(0).getContainerId());
        assertEquals("1002", bookmarks.get(1).getContainerId());
        assertNull(bookmarks.get(1).getPdfPage());
        assertEquals("lesen", bookmarks.get(1).getComment());
        // The upgrade marks the bookmarks as changed in Preferences.
        assertTrue(Preferences.getInstance().haveBookmarksChanged());

        // BOUGHT_ISSUE rows carry over as tokens keyed by issue id, including the special issue's.
        assertEquals("tok-5", issue("2024-05", 1).getToken());
        assertEquals("tok-s", issue("sonder-2024-1", 1).getToken());
        assertFalse(issue("2024-04", 1).hasToken());
    }

    // ---------------------------------------------------------------------------------------------

    private static Issue issue(String id, int html5) {
        try {
            // Only id and html5 are set; the token and view mode that the tests check come from
            // what is stored for that id.
            return new ObjectMapper().readValue(
                    "{\"id\": \"" + id + "\", \"html5\": " + html5 + "}", Issue.class);
        } catch (IOException e) {
            // A parse failure fails the test instead of surfacing as a checked exception.
            throw new AssertionError(e);
        }
    }

    private static List<String> titles(List<DbBookmark> bookmarks) {
        return bookmarks.stream().map(DbBookmark::getTitle).collect(Collectors.toList());
    }

    private static SQLiteDatabase open() {
        // Opened read-only so inspecting the file never changes the database DatabaseManager owns.
        return SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath("hmapp-db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
    }

    private static List<String> tables() {
        final List<String> tables = new ArrayList<>();
        // Leaves out Android's locale table and SQLite's autoincrement table, and sorts by name so
        // the result compares with a fixed list.
        try (SQLiteDatabase db = open(); Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        return tables;
    }

    private static int version() {
        try (SQLiteDatabase db = open()) {
            return db.getVersion();
        }
    }
}
