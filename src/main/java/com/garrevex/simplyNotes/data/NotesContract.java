/*
 * Constants that name the notes content provider and its SQLite table, shared by NotesDbHelper and
 * Utils; the URIs and MIME types are built once from AUTHORITY and PATH_NOTES.
 */
package com.garrevex.simplyNotes.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class NotesContract {

    /**
     * Pattern used by Utils.getFormattedDate for display; COLUMN_DATE itself holds an integer
     * timestamp, not this text.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String AUTHORITY = "com.garrevex.simplynotes";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final String PATH_NOTES = "notes";

    /**
     * BaseColumns supplies _ID, which NotesDbHelper uses as the autoincrement primary key.
     */
    public static final class NotesEntry implements BaseColumns{

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_NOTES).build();

        /**
         * The MIME type of the {@link #CONTENT_URI} for a list of notes.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY + "/" + PATH_NOTES;

        /**
         * The MIME type of the {@link #CONTENT_URI} for a single note.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY + "/" + PATH_NOTES;


        /**
         * The SQL table name differs from PATH_NOTES, so SQL statements use this constant while
         * URIs use the path.
         */
        public final static String TABLE_NAME = "todo";

        public final static String COLUMN_SUBJ = "subject";
        public final static String COLUMN_TEXT = "text";
        public final static String COLUMN_DATE = "date";
        public final static String COLUMN_DELETED = "deleted";
        public final static String COLUMN_STICKY = "sticky";
        public final static String COLUMN_ELL = "ellipsized";
        public final static String COLUMN_COLOR = "color";
        /**
         * Stored as TEXT; rows that existed before an upgrade get '-1' here.
         */
        public final static String COLUMN_CLOUD_ID = "cloud_id";

    }

}
