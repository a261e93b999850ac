/*
 * Tests that the notes database helper upgrades old files in place and rebuilds on a downgrade.
 * Each test writes a file at the helper's path with an older or newer user version and one note,
 * then opens the notes through the provider, which makes the helper open that file and upgrade or
 * downgrade it.
 */
package com.garrevex.simplyNotes.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NotesDbHelperTest {

    /**
     * The current schema in column order; the downgrade test compares this order exactly.
     */
    private static final List<String> CURRENT_COLUMNS = Arrays.asList("_id", "subject", "text",
            "date", "deleted", "sticky", "ellipsized", "color", "cloud_id");

    /**
     * Writes an old database file with one note, as an older release of the app left it.
     */
    private static void oldFile(int version, String columns) {
        Context context = RuntimeEnvironment.getApplication();
        // The databases directory may not exist yet in a fresh app.
        context.getDatabasePath(NotesDbHelper.DATABASE_NAME).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(NotesDbHelper.DATABASE_NAME), null);
        db.execSQL("CREATE TABLE todo (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
        db.execSQL("INSERT INTO todo (subject, text) VALUES ('Kept', 'old text')");
        // The user version the helper compares with its own to choose between upgrade and
        // downgrade.
        db.setVersion(version);
        db.close();
    }

    /**
     * Opens the notes as the app does, through its provider.
     */
    private static Cursor openNotes() {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(NotesContract.NotesEntry.CONTENT_URI, null, null, null, null);
    }

    private static void assertUpgraded() {
        Cursor notes = openNotes();
        // containsAll rather than equality, since upgraded columns can land in another order.
        assertTrue(Arrays.asList(notes.getColumnNames()).containsAll(CURRENT_COLUMNS));
        assertTrue(notes.moveToFirst());
        assertEquals("Kept", notes.getString(notes.getColumnIndex("subject")));
        // Columns added by the upgrade give the old row defaults: cloud_id -1 and deleted 0.
        assertEquals("-1", notes.getString(notes.getColumnIndex("cloud_id")));
        assertEquals(0, notes.getLong(notes.getColumnIndex("deleted")));
        notes.close();
    }

    @Test
    public void versionOneFileGetsEveryMissingColumnAndKeepsItsRows() {
        // Version 1 has only subject and text.
        oldFile(1, "subject TEXT NOT NULL, text TEXT NOT NULL");
        assertUpgraded();
        Cursor notes = openNotes();
        notes.moveToFirst();
        // The added color column defaults to -1, that is 0xffffffff.
        assertEquals(-1, notes.getInt(notes.getColumnIndex("color")));
        notes.close();
    }

    @Test
    public void versionTwoFileGetsDateDeletedStickyAndCloudId() {
        // Version 2 already has ellipsized and color.
        oldFile(2, "subject TEXT NOT NULL, text TEXT NOT NULL, ellipsized integer default 0, color integer default -1");
        assertUpgraded();
    }

    @Test
    public void downgradeLeavesAnEmptyTableOfTheCurrentSchema() {
        // A version above the current one is a downgrade.
        oldFile(9, "subject TEXT NOT NULL, text TEXT NOT NULL");
        Cursor notes = openNotes();
        assertEquals(CURRENT_COLUMNS, Arrays.asList(notes.getColumnNames()));
        // The old row is gone: the table was rebuilt empty.
        assertEquals(0, notes.getCount());
        notes.close();
    }
}
