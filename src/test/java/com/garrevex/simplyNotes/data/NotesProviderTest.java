/*
 * Tests the provider's URIs: the list URI reaches every row, an id URI only its own row with any
 * selection added to the id, and an unknown path throws.
 */
package com.garrevex.simplyNotes.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.garrevex.simplyNotes.data.NotesContract.NotesEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.garrevex.simplyNotes.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NotesProviderTest {

    @Test
    public void singleNoteUriReachesOnlyThatNoteWhileTheListUriReachesAll() {
        insertNote("One", 1000, 0);
        long two = insertNote("Two", 1000, 0);
        // Three is trashed, deleted 5.
        insertNote("Three", 1000, 5);
        ContentResolver resolver = resolver();
        Uri twoUri = ContentUris.withAppendedId(NotesEntry.CONTENT_URI, two);
        // The list URI answers the directory type, an id URI the item type.
        assertEquals(NotesEntry.CONTENT_TYPE, resolver.getType(NotesEntry.CONTENT_URI));
        assertEquals(NotesEntry.CONTENT_ITEM_TYPE, resolver.getType(twoUri));

        // The selection narrows the id URI further; Two is live, so it matches.
        assertEquals(Arrays.asList("Two"), column(resolver.query(twoUri, null, "deleted = ?", new String[]{"0"}, null), "subject"));
        ContentValues cv = new ContentValues();
        cv.put("text", "changed");
        assertEquals(1, resolver.update(twoUri, cv, null, null));
        assertEquals(Arrays.asList("text of One", "changed", "text of Three"), column(notes(null), "text"));
        // Two is live, so id and selection together match nothing.
        assertEquals(0, resolver.delete(twoUri, "deleted > ?", new String[]{"0"}));
        assertEquals(1, resolver.delete(twoUri, null, null));
        // Only One and Three remain, so the list update counts 2.
        assertEquals(2, resolver.update(NotesEntry.CONTENT_URI, cv, null, null));
        assertEquals(Arrays.asList("Three"), subjects("deleted > ?", "0"));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void unknownUriIsRefused() {
        // The path other matches no URI the provider knows.
        resolver().query(NotesContract.BASE_CONTENT_URI.buildUpon().appendPath("other").build(),
                null, null, null, null);
    }
}
