/*
 * SQLiteOpenHelper for the notes database at schema version 3. A fresh install creates the full
 * table in onCreate. A database at version 1 or 2 gets its missing columns added with ALTER TABLE
 * in onUpgrade, and a newer stored version makes onDowngrade drop and recreate the table.
 * SQLiteOpenHelper chooses among these callbacks by comparing the stored version with
 * DATABASE_VERSION when the database is first opened.
 */
package com.garrevex.simplyNotes.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotesDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "db";

    /**
     * Raising this makes onUpgrade run with the stored version. Each upgrade case lists its full
     * set of missing columns, so a new column belongs in onCreate and in every case.
     */
    private static final int DATABASE_VERSION = 3;


    public NotesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist. Every column is NOT NULL, so inserts
     * must supply all eight values besides _ID.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Create the ToDo table.
        sqLiteDatabase.execSQL("CREATE TABLE " + NotesContract.NotesEntry.TABLE_NAME +
                " (" + NotesContract.NotesEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                NotesContract.NotesEntry.COLUMN_SUBJ + " TEXT NOT NULL, " +
                NotesContract.NotesEntry.COLUMN_TEXT + " TEXT NOT NULL, " +
                NotesContract.NotesEntry.COLUMN_DATE + " INTEGER NOT NULL, " +
                NotesContract.NotesEntry.COLUMN_DELETED + " INTEGER NOT NULL, " +
                NotesContract.NotesEntry.COLUMN_STICKY + " INTEGER NOT NULL, " +
                NotesContract.NotesEntry.COLUMN_ELL + " INTEGER NOT NULL, " +
                NotesContract.NotesEntry.COLUMN_COLOR + " INTEGER NOT NULL, " +
                NotesContract.NotesEntry.COLUMN_CLOUD_ID + " TEXT NOT NULL " +
                " );");
    }

    /**
     * Column additions used by onUpgrade. SQLite accepts ADD COLUMN with NOT NULL only when a
     * non-null default is given, hence DEFAULT 0 or '-1' on those; existing rows take these
     * defaults.
     */
    private final String ADD_ELL = "ALTER TABLE " + NotesContract.NotesEntry.TABLE_NAME + " " +
            "ADD COLUMN "
            + NotesContract.NotesEntry.COLUMN_ELL + " integer default 0;";
    private final String ADD_COLOR = "ALTER TABLE " + NotesContract.NotesEntry.TABLE_NAME + " " +
            "ADD COLUMN "
            + NotesContract.NotesEntry.COLUMN_COLOR + " integer default -1;";
    private final String ADD_DATE = "ALTER TABLE " + NotesContract.NotesEntry.TABLE_NAME + " " +
            "ADD COLUMN "
            + NotesContract.NotesEntry.COLUMN_DATE + " INTEGER NOT NULL DEFAULT 0;";
    private final String ADD_DELETED = "ALTER TABLE " + NotesContract.NotesEntry.TABLE_NAME + " "
            + "ADD COLUMN "
            + NotesContract.NotesEntry.COLUMN_DELETED + " INTEGER NOT NULL DEFAULT 0;";
    private final String ADD_STICKY = "ALTER TABLE " + NotesContract.NotesEntry.TABLE_NAME +
            " ADD COLUMN "
            + NotesContract.NotesEntry.COLUMN_STICKY + " INTEGER NOT NULL DEFAULT 0;";
    private final String ADD_CLOUD_ID = "ALTER TABLE " + NotesContract.NotesEntry.TABLE_NAME + " "
            + "ADD COLUMN "
            + NotesContract.NotesEntry.COLUMN_CLOUD_ID + " TEXT NOT NULL DEFAULT '-1';";

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if(newVersion > oldVersion){

            // Cases do not fall through: version 1 adds all six columns and version 2 adds the
            // four it lacks. An ALTER for a column that already exists fails with a
            // duplicate-column error, so no case may repeat one.
            switch (oldVersion){
                case 1:
                    // add ell, color & more...
                    sqLiteDatabase.execSQL(ADD_ELL);
                    sqLiteDatabase.execSQL(ADD_COLOR);
                    sqLiteDatabase.execSQL(ADD_DATE);
                    sqLiteDatabase.execSQL(ADD_DELETED);
                    sqLiteDatabase.execSQL(ADD_STICKY);
                    sqLiteDatabase.execSQL(ADD_CLOUD_ID);
                    break;
                case 2:
                    // add date, deleted, sticky, cloud_id
                    sqLiteDatabase.execSQL(ADD_DATE);
                    sqLiteDatabase.execSQL(ADD_DELETED);
                    sqLiteDatabase.execSQL(ADD_STICKY);
                    sqLiteDatabase.execSQL(ADD_CLOUD_ID);
                    break;
                // Any other old version, including 3 itself, changes nothing.
                default:
                    break;
            }
        }

    }

    /**
     * A stored version above 3 discards the table and every note in it, then rebuilds the version
     * 3 schema through onCreate.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + NotesContract.NotesEntry.TABLE_NAME);
        onCreate(sqLiteDatabase);
    }
}
