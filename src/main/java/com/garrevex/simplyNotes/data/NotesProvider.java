/*
 * Exposes the notes table through a ContentProvider, resolving each URI with a static UriMatcher
 * and rejecting unknown ones before the database is touched. For a single-note URI, query, update
 * and delete fold the _id from the path into the caller's selection and arguments, so the same SQL
 * call serves both URI shapes. Query cursors watch CONTENT_URI. Update and delete notify
 * CONTENT_URI only when rows changed, and insert notifies the URI it was given, so open lists
 * refresh after writes. dbHelper is set in onCreate, which the platform runs before the other
 * calls.
 */
package com.garrevex.simplyNotes.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.garrevex.simplyNotes.data.NotesContract.NotesEntry;

/**
 * Serves the notes table of NotesDbHelper under NotesEntry.CONTENT_URI (all notes) and
 * CONTENT_URI/# (one note by _id).
 */
public class NotesProvider extends ContentProvider {

    /**
     * Codes uriMatcher returns: NOTES for the whole table, NOTE_ID for one row.
     */
    private static final int NOTES = 100;
    private static final int NOTE_ID = 101;

    /**
     * The root code is NO_MATCH, so any URI not added below yields NO_MATCH and match() throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(NotesContract.AUTHORITY, NotesContract.PATH_NOTES, NOTES);
        // "#" accepts only a numeric last segment, so CONTENT_URI/abc matches nothing and is
        // rejected.
        uriMatcher.addURI(NotesContract.AUTHORITY, NotesContract.PATH_NOTES + "/#", NOTE_ID);
    }

    private NotesDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; the get*Database calls below open it on
        // first use.
        dbHelper = new NotesDbHelper(getContext());
        return true;
    }

    /**
     * For a single note's URI the _id is added to the selection as a parameter.
     */
    private static String withId(String selection) {
        // Parentheses keep an OR in the caller's clause from escaping the id test: "a = ? OR b =
        // ?" becomes "(a = ? OR b = ?) AND _id = ?".
        String byId = NotesEntry._ID + " = ?";
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    private static String[] withId(Uri uri, String[] selectionArgs) {
        // The id goes last, matching the "?" that withId(String) appends last: args {"x"} with URI
        // CONTENT_URI/7 become {"x", "7"}.
        String id = String.valueOf(ContentUris.parseId(uri));
        if (selectionArgs == null) return new String[]{id};
        String[] args = new String[selectionArgs.length + 1];
        System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        args[selectionArgs.length] = id;
        return args;
    }

    /**
     * Every entry point goes through here, so an unknown URI throws UnsupportedOperationException
     * before any database work.
     */
    private int match(Uri uri) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return match;
    }

    @Override
    public String getType(Uri uri) {
        // Any matched URI that is not the table is the one-note pattern.
        return match(uri) == NOTES ? NotesEntry.CONTENT_TYPE : NotesEntry.CONTENT_ITEM_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (match(uri) == NOTE_ID) {
            selectionArgs = withId(uri, selectionArgs);
            selection = withId(selection);
        }
        Cursor cursor = dbHelper.getReadableDatabase().query(NotesEntry.TABLE_NAME, projection,
                selection, selectionArgs, null, null, sortOrder);
        // A single-note cursor also watches the whole-table URI, so it is refreshed by a change to
        // any note.
        cursor.setNotificationUri(getContext().getContentResolver(), NotesEntry.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Called only for its check, so an item URI is accepted too; the database assigns the new
        // row's id either way. insertOrThrow throws on failure, so no notification goes out for a
        // failed insert.
        match(uri);
        long id = dbHelper.getWritableDatabase().insertOrThrow(NotesEntry.TABLE_NAME, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(NotesEntry.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (match(uri) == NOTE_ID) {
            selectionArgs = withId(uri, selectionArgs);
            selection = withId(selection);
        }
        int rows = dbHelper.getWritableDatabase().update(NotesEntry.TABLE_NAME, values, selection,
                selectionArgs);
        // No notification when the selection matched nothing, so observers do not requery for no
        // change.
        if (rows > 0) getContext().getContentResolver().notifyChange(NotesEntry.CONTENT_URI, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (match(uri) == NOTE_ID) {
            selectionArgs = withId(uri, selectionArgs);
            selection = withId(selection);
        }
        int rows = dbHelper.getWritableDatabase().delete(NotesEntry.TABLE_NAME, selection,
                selectionArgs);
        if (rows > 0) getContext().getContentResolver().notifyChange(NotesEntry.CONTENT_URI, null);
        return rows;
    }
}
