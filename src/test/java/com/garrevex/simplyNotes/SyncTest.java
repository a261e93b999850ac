package com.garrevex.simplyNotes;

import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.widget.AdapterView;
import android.widget.EditText;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxDatastoreManager;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.nispok.snackbar.SnackbarManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.garrevex.simplyNotes.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Milliseconds in a day, 86,400,000; eight of them, 691,200,000, date a note that has sat in
     * the trash long enough for opening the main screen to purge it.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * getInstance keeps one manager for the process and throws ConfigurationMismatchException when
     * called with another key or secret than its first caller, so every call passes the same pair
     * from TestSupport.
     */
    private static DbxAccountManager accountManager() {
        return DbxAccountManager.getInstance(RuntimeEnvironment.getApplication(), DBX_APP_KEY, DBX_APP_SECRET);
    }

    /**
     * Another client of the linked account's datastore, as another device would open it.
     */
    private static DbxDatastore otherClient() throws Exception {
        // Works only while an account is linked, since getLinkedAccount returns null after an
        // unlink.
        return DbxDatastoreManager.forAccount(accountManager().getLinkedAccount()).openDefaultDatastore();
    }

    private static DbxTable cloudTable() throws Exception {
        return otherClient().getTable("todo");
    }

    /**
     * Inserts a record carrying every field a local note has, live and not sticky; it stays on
     * this client until sync is called on its datastore.
     */
    private static DbxRecord remoteNote(DbxTable table, String subject) {
        return table.insert().setAll(new DbxFields().set("subject", subject).set("text", "from the cloud")
                .set("date", System.currentTimeMillis()).set("deleted", 0L).set("sticky", 0L)
                .set("color", Color.WHITE).set("ellipsized", "0"));
    }

    /**
     * One click on the sync preference turns sync on, as the first test checks on the summary.
     */
    private static SettingsActivity link() {
        SettingsActivity settings = start(SettingsActivity.class, null).get();
        SettingsTest.click(settings, "sync");
        return settings;
    }

    @After
    public void emptyTheCloudAndUnlink() throws Exception {
        // Only a test that left sync on has cloud records to clear; without a linked account there
        // is no account to open a client for.
        if (accountManager().hasLinkedAccount()) {
            DbxDatastore datastore = otherClient();
            new Utils().clearDbxCloud(datastore, datastore.getTable("todo"));
            accountManager().unlink();
        }
    }

    @Test
    public void syncPreferenceLinksCopyingTheCloudNotesOnceAndUnlinks() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class, null).get();
        Preference sync = SettingsTest.preference(settings, "sync");
        // A fresh app starts with sync off.
        assertEquals("Off", sync.getSummary().toString());
        SettingsTest.click(settings, "sync");
        assertEquals("On", sync.getSummary().toString());
        assertEquals("Sync is on", ShadowToast.getTextOfLatestToast());

        DbxDatastore other = otherClient();
        // The record is created while linked and pushed by the other client, so it is in the cloud
        // before the next click unlinks.
        remoteNote(other.getTable("todo"), "From the cloud");
        other.sync();
        SettingsTest.click(settings, "sync");
        assertEquals("Off", sync.getSummary().toString());
        assertEquals("Sync is off", ShadowToast.getTextOfLatestToast());
        // Turning sync off unlinks the account, not only the summary.
        assertFalse(accountManager().hasLinkedAccount());

        // On, off, on again: the cloud note meets two links, yet only one local row holds it.
        SettingsTest.click(settings, "sync");
        SettingsTest.click(settings, "sync");
        SettingsTest.click(settings, "sync");
        assertEquals(Arrays.asList("From the cloud"), subjects(null));
    }

    @Test
    public void editorWritesNewAndEditedNotesThroughToTheCloud() throws Exception {
        link();
        // No note_id extra, so the editor makes a new note; the floating button saves it.
        DetailActivity editor = start(DetailActivity.class, null).get();
        ((EditText) editor.findViewById(R.id.et_subject)).setText("Synced");
        ((EditText) editor.findViewById(R.id.et_text)).setText("one");
        editor.findViewById(R.id.btn_floating_action).performClick();
        // cloud_id ties the saved row to its cloud record; get(0) relies on this note being the
        // only row.
        String cloudId = column(notes(null), "cloud_id").get(0);
        assertEquals("one", cloudTable().get(cloudId).getString("text"));

        long id = Long.parseLong(column(notes(null), "_id").get(0));
        // Reopening with the row's _id edits the same note, which must update its existing record
        // rather than add one.
        editor = start(DetailActivity.class, new Intent().putExtra("note_id", id)).get();
        ((EditText) editor.findViewById(R.id.et_text)).setText("two");
        editor.findViewById(R.id.btn_floating_action).performClick();
        assertEquals("two", cloudTable().get(cloudId).getString("text"));
        // The subject, left as it was, still reads the same in the cloud after the text edit.
        assertEquals("Synced", cloudTable().get(cloudId).getString("subject"));
    }

    @Test
    public void trashUndoRestoreClearAndPurgeChangeTheCloudRecords() throws Exception {
        link();
        DbxDatastore other = otherClient();
        DbxRecord a = remoteNote(other.getTable("todo"), "A");
        DbxRecord b = remoteNote(other.getTable("todo"), "B");
        DbxRecord old = remoteNote(other.getTable("todo"), "Old");
        other.sync();
        // Each local row's cloud_id is its record's id, so local changes map onto those records;
        // the arguments are subject, text, sticky, date, trash time (0 for live), color and cloud
        // id.
        insertNote("A", "a", 0, 1000, 0, Color.WHITE, a.getId());
        insertNote("B", "b", 0, 1000, 0, Color.WHITE, b.getId());
        insertNote("Old", "o", 0, 1000, System.currentTimeMillis() - 8 * DAY, Color.WHITE, old.getId());
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        // Opening the main screen purged the eight-day-old trashed note, and its cloud record with
        // it.
        assertNull(cloudTable().get(old.getId()));

        AdapterView<?> grid = (AdapterView<?>) main.get().findViewById(R.id.lv_notes);
        card(grid, "A").findViewById(R.id.btn_delete_note).performClick();
        // Trashing writes a trash time into the record's deleted field at once.
        assertTrue(cloudTable().get(a.getId()).getLong("deleted") > 0);
        // Lets the snackbar with its Undo action appear.
        settle();
        withText(SnackbarManager.getCurrentSnackbar(), "Undo").performClick();
        // Undo puts deleted back to 0 in the cloud too.
        assertEquals(0, cloudTable().get(a.getId()).getLong("deleted"));
        settle();
        card(grid, "A").findViewById(R.id.btn_delete_note).performClick();
        settle();
        card(grid, "B").findViewById(R.id.btn_delete_note).performClick();
        // Paused as it would be while the trash screen covers it.
        main.pause();

        TrashCanActivity trash = start(TrashCanActivity.class, null).get();
        card((AdapterView<?>) trash.findViewById(R.id.lv_trash_can), "B")
                .findViewById(R.id.btn_restore_note).performClick();
        // Restoring on the trash screen clears deleted in the cloud as well.
        assertEquals(0, cloudTable().get(b.getId()).getLong("deleted"));
        settle();
        menu(trash).performIdentifierAction(R.id.action_clear_trash, 0);
        // Clearing the trash deletes the records of notes still trashed, here A, while the
        // restored B keeps its record.
        assertNull(cloudTable().get(a.getId()));
        assertNotNull(cloudTable().get(b.getId()));
    }

    @Test
    public void recordsThatAnotherClientSyncsReachTheResumedScreens() throws Exception {
        link();
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        AdapterView<?> grid = (AdapterView<?>) main.get().findViewById(R.id.lv_notes);
        DbxDatastore other = otherClient();
        DbxRecord record = remoteNote(other.getTable("todo"), "Remote");
        // After the other client's sync, settle runs what the change queued on the main looper, so
        // the grid then shows the remote note.
        other.sync();
        settle();
        assertEquals(Arrays.asList("Welcome", "Remote"), cardSubjects(grid));

        // Editing an existing record must update the same card, not add a second one.
        record.set("subject", "Changed");
        other.sync();
        settle();
        assertEquals(Arrays.asList("Welcome", "Changed"), cardSubjects(grid));

        // With main paused and the trash screen resumed, a remote deletion still removes the local
        // row.
        main.pause();
        start(TrashCanActivity.class, null);
        record.deleteRecord();
        other.sync();
        settle();
        assertEquals(Arrays.asList("Welcome"), subjects(null));
    }

    @Test
    public void cloudChangeMatchingTwoLocalRowsIsSkipped() throws Exception {
        link();
        // mine is opened before the record exists, so the record's insert and its later deletion
        // are both changes it has not yet taken in; CloudChangeHandler is driven with it by hand.
        DbxDatastore mine = otherClient();
        DbxDatastore other = otherClient();
        DbxRecord record = remoteNote(other.getTable("todo"), "Remote");
        other.sync();
        insertNote("One", "1", 0, 1000, 0, Color.WHITE, record.getId());
        // Two rows claim the same record id.
        insertNote("Two", "2", 0, 1000, 0, Color.WHITE, record.getId());
        CloudChangeHandler.listen(RuntimeEnvironment.getApplication(), mine);
        // Neither row takes the remote subject: a change matching more than one local row is
        // skipped.
        assertEquals(Arrays.asList("One", "Two"), subjects(null));

        record.deleteRecord();
        other.sync();
        CloudChangeHandler.listen(RuntimeEnvironment.getApplication(), mine);
        // Nor does the remote deletion remove either row.
        assertEquals(Arrays.asList("One", "Two"), subjects(null));
    }
}
