package com.garrevex.simplyNotes;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxRecord;
import com.garrevex.simplyNotes.data.NotesContract;

import java.util.Set;

public class CloudChangeHandler {
    private static final String LOG_TAG = "JN";

    public static void listen(final Context context, DbxDatastore datastore) {
        // Returns before calling sync() unless the datastore reports incoming changes waiting.
        if (!datastore.getSyncStatus().hasIncoming) return;
        Set<DbxRecord> changes;
        try {
            changes = datastore.sync().get("todo");
            if (changes == null) return;
        } catch (DbxException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Can't handle onDatastoreStatusChange incoming");
            return;
        }

        // One handler is shared by every write in this call; each write uses token 0 and a null
        // cookie.
        AsyncQueryHandler queryHandler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onInsertComplete(int token, Object cookie, Uri uri) {
                switch (token) {
                    case 0:
                        Log.d(LOG_TAG, "Note saved locally by a remote trigger successfully: " + uri);
                }
            }

            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                // result is the number of rows touched, so success means exactly one note matched
                // the id-based URI.
                if (token == 0 && result == 1) {
                    Log.d(LOG_TAG, "Note updated locally by a remote trigger successfully");
                } else {
                    Log.e(LOG_TAG, "Cannot update the note locally");
                }
            }

            @Override
            protected void onDeleteComplete(int token, Object cookie, int result) {
                if (token == 0 && result == 1) {
                    Log.d(LOG_TAG, "Note deleted locally by a remote trigger successfully _id: " + cookie);
                } else {
                    Log.e(LOG_TAG, "Cannot delete note locally");
                }
            }
        };

        // The lookup finds how many local rows already carry this record's id: 0, 1, or more.
        for (DbxRecord r : changes) {
            Cursor c = context.getContentResolver().query(
                    NotesContract.NotesEntry.CONTENT_URI,
                    new String[]{"_id", "cloud_id"},
                    "cloud_id = ?",
                    new String[]{r.getId()},
                    null);

            if (!r.isDeleted()) {
                ContentValues cv = new ContentValues();
                cv.put("subject", r.getString("subject"));
                cv.put("text", r.getString("text"));
                cv.put("date", r.getLong("date"));
                cv.put("deleted", r.getLong("deleted"));
                cv.put("sticky", r.getLong("sticky"));
                // Every remote insert or update writes "0" to ellipsized, whatever its local value
                // was.
                cv.put("ellipsized", "0");
                cv.put("color", r.getLong("color"));
                cv.put("cloud_id", r.getId());
                // No local row yet, so the note is created with its cloud_id set. A count of 2 or
                // more matches neither this branch nor the next, and the record is skipped.
                if (c.getCount() == 0) { // insert
                    queryHandler.startInsert(0, null, NotesContract.NotesEntry.CONTENT_URI, cv);
                } else if (c.moveToFirst() && c.getCount() == 1) { // update
                    long _id = c.getLong(c.getColumnIndex("_id"));
                    queryHandler.startUpdate(0,
                            null,
                            ContentUris.withAppendedId(NotesContract.NotesEntry.CONTENT_URI, _id),
                            cv, null, null);
                }
            } else { // delete
                // A delete runs only when exactly one local row matches; otherwise it is just
                // logged.
                if (c.moveToFirst() && c.getCount() == 1) {
                    long _id = c.getLong(c.getColumnIndex("_id"));
                    queryHandler.startDelete(0, null,
                            ContentUris.withAppendedId(NotesContract.NotesEntry.CONTENT_URI, _id), null, null);
                } else {
                    Log.d(LOG_TAG, "Can't find row in the local db to delete or find more than one");
                }
            }
            // Closes the cursor on every pass, since a new query is opened for each record.
            c.close();
        }
    }

}
