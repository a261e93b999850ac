package com.garrevex.simplyNotes;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxDatastoreManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.garrevex.simplyNotes.data.NotesContract;

public class SettingsActivity extends ActionBarActivity
{
	private static final String LOG_TAG = "JN";
	/**
	 * Parent intent reference
	 */
	private static Intent parentIntent = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Fills the newly created local database from those records which were uploaded to the cloud before.
	 */
	boolean initialDbSyncing(DbxDatastoreManager dbxDatastoreManager)
	{
		DbxDatastore dbxDatastore = null;
		DbxTable dbxTable;

		try
		{
			// Returns false on every path: a null or shut-down manager, a DbxException, or a
			// finished loop. Any copying happens later, in the handlers' callbacks.
			if (dbxDatastoreManager == null) return false;
			if(dbxDatastoreManager.isShutDown())
			{
				return false;
			}

			dbxDatastore = dbxDatastoreManager.openDefaultDatastore();
			dbxTable = dbxDatastore.getTable("todo");
			final DbxTable.QueryResult results = dbxTable.query();

			// Each record gets its own handler. The record is captured in finalRecord so the
			// callback reads the record it was created for.
			for (DbxRecord record : results)
			{
				/* Query to the local database with the cloud_id to perform an insert local
				 * note independently was this note unique or not.
				 */
				final DbxRecord finalRecord = record;
				AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getContentResolver())
				{
					@Override
					protected void onQueryComplete(int token, Object cookie, Cursor cursor)
					{
						switch (token)
						{
							case 0:
								int recordsCount = cursor.getCount();
								cursor.close();
								// Inserting only when no local row carries this cloud_id means a
								// repeated initial sync does not duplicate notes.
								if (recordsCount == 0) // if there are no records with such a cloud_id in the local database
								{
									AsyncQueryHandler asyncInsertHandler = new AsyncQueryHandler(getContentResolver())
									{
										@Override
										protected void onInsertComplete(int token, Object cookie, Uri uri)
										{
											switch (token)
											{
												case 0:
													Log.d(LOG_TAG, "Note saved locally by a remote trigger on an initial syncing successfully: " + uri);
													break;
												default:
													break;
											}
										}
									};

									ContentValues cv = new ContentValues();
									cv.put("subject", finalRecord.getString("subject"));
									cv.put("text", finalRecord.getString("text"));
									cv.put("date", finalRecord.getLong("date"));
									cv.put("deleted", finalRecord.getLong("deleted"));
									cv.put("sticky", finalRecord.getLong("sticky"));
									cv.put("ellipsized", "0"); // the only string in boolean
									cv.put("color", finalRecord.getLong("color"));
									// The datastore record id becomes cloud_id, the key used to
									// find this note again in the table.
									cv.put("cloud_id", finalRecord.getId());

									asyncInsertHandler.startInsert(0, null, NotesContract.NotesEntry.CONTENT_URI, cv);
								}

								break;
						}

					}
				};
				asyncQueryHandler.startQuery(0, null, NotesContract.NotesEntry.CONTENT_URI,
						new String[]{"_id"}, "cloud_id = ?", new String[]{finalRecord.getId()}, null);
			}


		} catch (DbxException e)
		{
			e.printStackTrace();
			// Opening the datastore or the table failed, so nothing is copied.
			Log.e(LOG_TAG, "Can't get the dbxDatastore object while initial syncing");
		} finally
		{
			if (dbxDatastore != null) dbxDatastore.close();
		}

		return false;
	}

	@Override
	public Intent getSupportParentActivityIntent()
	{
		// Resolves the parent from the manifest declaration. The static parentIntent set in
		// onCreate is not read.
		return NavUtils.getParentActivityIntent(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		parentIntent = getIntent();


	}

}
