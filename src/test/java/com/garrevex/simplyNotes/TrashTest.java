/*
 * Checks the trash screen: it lists only trashed notes, newest first in two columns, and restore
 * and clear trash change both the list and the stored rows.
 */
package com.garrevex.simplyNotes;

import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static com.garrevex.simplyNotes.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TrashTest {

    @Test
    public void trashListsTrashedNotesNewestFirstRestoresAndClears() {
        long now = System.currentTimeMillis();
        insertNote("Live", 3000, 0);
        // A nonzero deleted value marks a note as trashed; Live, with 0, stays off this screen.
        insertNote("Older", 1000, now);
        insertNote("Newer", 2000, now);
        TrashCanActivity trash = start(TrashCanActivity.class, null).get();
        AdapterView<?> grid = (AdapterView<?>) trash.findViewById(R.id.lv_trash_can);
        // Sorted by date, 2000 before 1000.
        assertEquals(Arrays.asList("Newer", "Older"), cardSubjects(grid));
        // The second card starts at half the width, so there are two columns.
        assertEquals(grid.getWidth() / 2, card(grid, "Older").getLeft());

        card(grid, "Older").findViewById(R.id.btn_restore_note).performClick();
        settle();
        assertEquals("Note restored", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Newer"), cardSubjects(grid));
        // Restored, Older is live again and comes after Live by _id.
        assertEquals(Arrays.asList("Live", "Older"), subjects("deleted = 0"));

        menu(trash).performIdentifierAction(R.id.action_clear_trash, 0);
        settle();
        assertEquals(Collections.emptyList(), cardSubjects(grid));
        // Clearing deletes the trashed row, Newer, and leaves the live notes.
        assertEquals(Arrays.asList("Live", "Older"), subjects(null));
    }
}
