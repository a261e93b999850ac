package com.garrevex.simplyNotes;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxDatastoreManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.garrevex.simplyNotes.data.NotesContract.NotesEntry;
import com.garrevex.simplyNotes.widgets.StaggeredGridViewHacked;

public class TrashCanFragment extends Fragment
		implements LoaderManager.LoaderCallbacks<Cursor>, DbxDatastore.SyncStatusListener
{
	public static final int TRASH_CAN_CLEANING_PERIOD_DAYS = 7;


	private final String DBX_APP_KEY = "YOUR_DBX_APP_KEY";
	private final String DBX_APP_SECRET = "YOUR_DBX_APP_SECRET";
	private static final String LOG_TAG = "JN";
	/**
	 * The only loader id; onCreateLoader, onLoadFinished and onLoaderReset throw
	 * UnsupportedOperationException for any other id.
	 */
	private static final int MAIN_LOADER_ID = 0;

	private TrashCanCursorAdapter trashAdapter;
	/**
	 * The same cursor the adapter shows; set in onLoadFinished and nulled in onLoaderReset.
	 */
	private Cursor trashCursor;
	private DbxAccountManager dbxAccountManager;
	/**
	 * Stays null when no account is linked or forAccount threw; onResume then opens nothing.
	 */
	private DbxDatastoreManager dbxDatastoreManager;
	/**
	 * dbxDatastore and dbxTable are non-null only between a successful open in onResume and
	 * onPause.
	 */
	private DbxDatastore dbxDatastore;
	private DbxTable dbxTable;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the clear-trash action never
		// appears.
		setHasOptionsMenu(true);

	}

	@Override
	public void onResume()
	{
		super.onResume();

		try
		{
			// If this is skipped, the fields keep the null values set in onPause, and restore and
			// clear run only their local steps.
			if(dbxDatastoreManager != null && !dbxDatastoreManager.isShutDown())
			{
				dbxDatastore = dbxDatastoreManager.openDefaultDatastore();
				dbxTable = dbxDatastore.getTable("todo");
				// Removed in onPause before the datastore is closed.
				dbxDatastore.addSyncStatusListener(this);
			}

		} catch (DbxException e)
		{
			Log.e(LOG_TAG, "Cannot get dbx entities while resuming");
			e.printStackTrace();
		}
		Utils.setPrefsColorTheme(getActivity(), ((ActionBarActivity)getActivity()).getSupportActionBar(), null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		getLoaderManager().initLoader(MAIN_LOADER_ID, null, this);
		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void clearTrash()
	{
		// Counts the cursor from the last load; with no cursor or no rows, nothing is deleted
		// locally or in the cloud.
		if (trashCursor != null && trashCursor.getCount() > 0)
		{
			try
			{
				// result is the row count of the whole delete, and the cookie is passed as null,
				// so the logged _id is null.
				final AsyncQueryHandler asyncDeleteHandler = new AsyncQueryHandler(getActivity().getContentResolver())
				{
					@Override
					protected void onDeleteComplete(int token, Object cookie, int result)
					{
						switch (token)
						{
							case 0:
								if (result == 1)
								Log.d(LOG_TAG, "Note deleted locally successfully _id: " + cookie);
								else
								Log.e(LOG_TAG, "Cannot delete note locally _id: " + cookie);
								break;
							default:
								Log.e(LOG_TAG, "Cannot delete note locally _id: " + cookie);
								break;
						}
					}
				};

				if(trashCursor.moveToFirst())
				{
					// The cloud records are deleted only while the datastore is open; the local
					// delete below runs in either case.
					if(dbxDatastore!=null && dbxTable!=null)
					{
						do
						{
							// Each trashed row's cloud_id is looked up; a row with no matching
							// record is only logged.
							String cloudId = trashCursor.getString(trashCursor.getColumnIndex("cloud_id"));
							DbxRecord record = dbxTable.get(cloudId);
							if (record!=null) {
								record.deleteRecord();
								Log.d(LOG_TAG, "Note deleted in the dbxDatastore by a remote trigger successfully cloud_id: " + cloudId);
							}
							else
								Log.d(LOG_TAG,"Can't find a record to delete in the dbxDatastore cloud_id: "+cloudId);

						}
						while(trashCursor.moveToNext());
						// A single sync after the loop pushes all record deletions together.
						dbxDatastore.sync();
					}
					// Deletes by the loader's selection, deleted > 0, rather than by the ids
					// walked above.
					asyncDeleteHandler.startDelete(0, null, NotesEntry.CONTENT_URI, "deleted >?", new String[]{"0"});
				}

			} catch (DbxException e)
			{
				e.printStackTrace();
				Log.e(LOG_TAG,"Can't empty the trash can in the dbxDatastore");
			}
		}

	}

    /**
	 * Creates the trash can view
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// getting the DbxDatastoreManager object if the account has been linked
		try
		{
			// Runs each time the view is created, before onResume needs dbxDatastoreManager.
			dbxAccountManager = DbxAccountManager.getInstance(getActivity().getApplicationContext(), DBX_APP_KEY, DBX_APP_SECRET);
			if(dbxAccountManager.hasLinkedAccount())
			{
				dbxDatastoreManager = DbxDatastoreManager.forAccount(dbxAccountManager.getLinkedAccount());
			}
		} catch (DbxException.Unauthorized unauthorized)
		{
			unauthorized.printStackTrace();
			Log.e(LOG_TAG, "Dbx account was unlinked remotely");
		} catch (DbxAccountManager.ConfigurationMismatchException cmException)
		{
			cmException.printStackTrace();
			Log.e(LOG_TAG, "The app key or secret given doesn't match an earlier call.");
		}


		View rootView = inflater.inflate(R.layout.fragment_trash_can, container, false);

		// Starts with no cursor; onLoadFinished supplies it.
		trashAdapter = new TrashCanCursorAdapter(getActivity(), null, 0);
		StaggeredGridViewHacked sgvNotes = (StaggeredGridViewHacked) rootView.findViewById(R.id.lv_trash_can);

		sgvNotes.setAdapter(trashAdapter);
		sgvNotes.setColumnCountPortrait(Utils.getPortraitColumnCount(getActivity()));
		sgvNotes.setColumnCountLandscape(Utils.getLandscapeColumnCount(getActivity()));

		TextView tvOrange = (TextView) rootView.findViewById(R.id.tv_trash_can_orange_warning);
		// The warning text uses the same size as the card body text.
		tvOrange.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getTextSizeForTextCard(getActivity()));

		return rootView;
	}

	@Override
	//	инициализация системного меню
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.trash_fragment, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_clear_trash:
				clearTrash();
				break;
			default:
				break;
		}
		// The superclass result is returned for every item, including after clearTrash.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Removes old records from the trash can by a calling from a new universal - AsyncQuery trick
	 *
	 * @param days number of days counting from current timestamp
	 */
	public static void deleteOldNotesFromTheTrashCan(final Context context, final DbxDatastore dbxDatastore,
													 final DbxTable dbxTable, final int days)
	{
		String[] projectionForDelete = {
				"_id",
				"date",
				"deleted",
				"cloud_id"
		};

		// Chains the steps: a query for the old trashed rows, a cloud delete for each row's
		// record, one sync, then one local delete with the same selection. The cutoff is
		// recomputed for the delete, so it can be slightly later than the query's.
		AsyncQueryHandler asyncCRUDHandler = new AsyncQueryHandler(context.getContentResolver())
		{
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor)
			{
				switch (token)
				{
					case 0:
						// With no matching rows, the cursor is closed and neither sync nor delete
						// runs.
						if (cursor.getCount() <= 0)
						{
							cursor.close();
							return;
						}

						try
						{
							final AsyncQueryHandler asyncDeleteHandler = new AsyncQueryHandler(context.getContentResolver())
							{
								@Override
								protected void onDeleteComplete(int token, Object cookie, int result)
								{
									switch (token)
									{
										case 0:
											if (result == 1)
												Log.d(LOG_TAG, "Note deleted locally successfully _id: " + cookie);
											else
												Log.e(LOG_TAG, "Cannot delete note locally _id: " + cookie);
											break;
										default:
											Log.e(LOG_TAG, "Cannot delete note locally _id: " + cookie);
											break;
									}
								}
							};

							if(cursor.moveToFirst())
							{
								do
								{
									int _id = cursor.getInt(cursor.getColumnIndex("_id"));
									String cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));

									// When dbxTable is null only the local rows are removed. When
									// it is non-null, dbxDatastore must be non-null too, because
									// it is synced below.
									if(dbxTable!=null) {
										DbxRecord record = dbxTable.get(cloudId);
										if (record != null) {
											record.deleteRecord();
											Log.d(LOG_TAG, "Note deleted in the dbxDatastore by a remote trigger successfully cloud_id: " + cloudId);
										} else
											Log.d(LOG_TAG, "Can't find a record to delete in the dbxDatastore cloud_id: " + cloudId);
									}

								}
								while(cursor.moveToNext());

								if(dbxTable!=null)
									dbxDatastore.sync();

								// For days = 7, this removes rows with deleted > 0 and deleted <=
								// the value Utils.getTimestampNDaysAgo(7) returns; live notes,
								// whose deleted is 0, are never matched.
								asyncDeleteHandler.startDelete(0, null, NotesEntry.CONTENT_URI, NotesEntry.COLUMN_DELETED +
										" >?  AND " + NotesEntry.COLUMN_DELETED + " <=?", new String[]{"0",
										String.valueOf(Utils.getTimestampNDaysAgo(days))});
							}

						}
						catch (DbxException e)
						{
							e.printStackTrace();
							Log.e(LOG_TAG,"Can't delete old records in the dbxDatastore");
						}
						finally
						{
							// Closes the cursor on both the normal and the exception path.
							cursor.close();
						}
						break;
				}
			}
		};
		// Oldest first by date; the order only affects the sequence of cloud deletions.
		asyncCRUDHandler.startQuery(0,null, NotesEntry.CONTENT_URI,projectionForDelete,
				NotesEntry.COLUMN_DELETED + " >?  AND " +
					NotesEntry.COLUMN_DELETED + " <=?",
				new String[]{"0", String.valueOf(Utils.getTimestampNDaysAgo(days))},
				NotesEntry.COLUMN_DATE + " ASC");
	}

	public class TrashCanCursorAdapter extends CursorAdapter
	{
		private LayoutInflater inflater;
		/**
		 * Caps each card's body text at 7 lines.
		 */
		private int DEF_MAX_LINES = 7;

		public TrashCanCursorAdapter(Context context, Cursor c, int flags)
		{
			super(context, c, flags);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = inflater.inflate(R.layout.list_item_lv_trash_can, parent, false);
			ViewHolderForTrashCanCursorAdapter viewHolder = new ViewHolderForTrashCanCursorAdapter();

			// Get references to views
			viewHolder.rlCardInnerLayout = (ViewGroup) view.findViewById(R.id.rl_card_inner_layout);
			viewHolder.rlBottomToolBarCard = (ViewGroup) view.findViewById(R.id.rl_bottom_tool_bar_card);
			viewHolder.tvSubj = (TextView) view.findViewById(R.id.tv_item_subj);
			viewHolder.tvText = (TextView) view.findViewById(R.id.tv_item_text);
			viewHolder.btnRestore = (Button) view.findViewById(R.id.btn_restore_note);

			// Cache the viewHolder in the view, to speed up future calls
			view.setTag(viewHolder);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// _id and cloudId are final so that the restore listener below captures this row's
			// values.
			final long _id = cursor.getLong(cursor.getColumnIndex("_id"));
			String subj = cursor.getString(cursor.getColumnIndex("subject"));
			String text = cursor.getString(cursor.getColumnIndex("text"));
			int color = cursor.getInt(cursor.getColumnIndex("color"));

			final String cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));


			ViewHolderForTrashCanCursorAdapter viewHolder = (ViewHolderForTrashCanCursorAdapter) view.getTag();

			viewHolder.rlCardInnerLayout.setBackgroundColor(color);
			viewHolder.rlBottomToolBarCard.setBackgroundColor(Color.WHITE);

			// Views are recycled, so the visible branch must set VISIBLE again after an earlier
			// row hid the view.
			if (subj == null || subj.equals(""))
			{
				viewHolder.tvSubj.setVisibility(View.GONE);
			} else
			{
				viewHolder.tvSubj.setVisibility(View.VISIBLE);
				viewHolder.tvSubj.setText(subj);
				viewHolder.tvSubj.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getTextSizeForSubjCard(getActivity()));
			}

			if (text == null || text.equals(""))
			{
				viewHolder.tvText.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.tvText.setVisibility(View.VISIBLE);
				viewHolder.tvText.setText(text);
				viewHolder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getTextSizeForTextCard(getActivity()));
				viewHolder.tvText.setMaxLines(DEF_MAX_LINES);
			}

			// A new listener is set on each bind, replacing the one from the row this view showed
			// before.
			viewHolder.btnRestore.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AsyncQueryHandler asyncCRUDHandler = new AsyncQueryHandler(getActivity().getContentResolver())
					{
						@Override
						protected void onUpdateComplete(int token, Object cookie, int result)
						{
							switch (token)
							{
								case 0:
									if (result == 1)
									{
										Log.d(LOG_TAG, "Note restored from the trash can [updated] locally successfully");
										Toast.makeText(getActivity(), getActivity().getString(R.string.toast_note_restored), Toast.LENGTH_SHORT).show();
									}
									else
										Log.e(LOG_TAG, "Can't restore from the trash can [update] the note locally");
									break;
								default:
									Log.e(LOG_TAG, "Can't restore from the trash can [update] the note locally");
									break;
							}
						}
					};

					try
					{
						// A failure in the cloud update is only logged; the local restore below
						// still runs.
						if(dbxTable != null && !cloudId.equals("-1")) // if this is not a local ghost note and the dropbox is in use
						{
							DbxRecord dbxRecord = dbxTable.get(cloudId);

							if(dbxRecord!=null) {
								// updating the deleted field with 0
								dbxRecord.set("deleted", 0L);

								// Synced immediately, so the restore reaches the cloud without
								// waiting for another change.
								dbxDatastore.sync();
								Log.d(LOG_TAG, "Note restored from the trash can [updated] in the dbxDatastore successfully cloud_id: " + cloudId);
							}
						}
					} catch (DbxException e)
					{
						e.printStackTrace();
						Log.e(LOG_TAG, "Can't restore from the trash can [update] in the dbxDatastore cloud_id: " + cloudId);
					}

					ContentValues cv = new ContentValues();
					// With deleted set to 0, the row no longer matches the loader's deleted > 0
					// selection.
					cv.put("deleted", 0);

					// Targets the single row by appending _id to the URI, so no selection is
					// needed.
					asyncCRUDHandler.startUpdate(0,
							null,
							ContentUris.withAppendedId(NotesEntry.CONTENT_URI, _id),
							cv,
							null,
							null);

				}
			});

		}

	}

	private static class ViewHolderForTrashCanCursorAdapter
	{
		public Button btnRestore;
		public ViewGroup rlCardInnerLayout;
		public ViewGroup rlBottomToolBarCard;
		public TextView tvSubj;
		public TextView tvText;

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		switch (id) {
			case MAIN_LOADER_ID:
				String[] projection = {
						"_id",
						"subject",
						"text",
						"date",
						"color",
						"deleted",
						"cloud_id"
				};

				// Trashed notes are shown newest first by date.
				return new CursorLoader(
						getActivity(),   // родительская активность
						NotesEntry.CONTENT_URI,  // таблица
						projection, // столбцы
						NotesEntry.COLUMN_DELETED + " >?",             // условия выборки
						new String[]{"0"},                 // значения условия
						NotesEntry.COLUMN_DATE + " DESC");
			default:
				// An invalid id was passed in
				throw new UnsupportedOperationException("Cannot determine main loader id: " + id);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		switch (loader.getId()) {
			case MAIN_LOADER_ID:
				trashAdapter.swapCursor(data);
				// Kept in step with the adapter's cursor so that clearTrash sees the rows the user
				// sees.
				trashCursor = data;
				break;
			default:
				// An invalid id was passed in
				throw new UnsupportedOperationException("Cannot determine main loader id: " + loader.getId());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		switch (loader.getId()) {
			case MAIN_LOADER_ID:
				trashAdapter.swapCursor(null);
				// Cleared together with the adapter, so clearTrash then does nothing.
				trashCursor = null;
				break;
			default:
				// An invalid id was passed in
				throw new UnsupportedOperationException("Cannot determine main loader id: " + loader.getId());
		}
	}

	// to avoid memory leaks we have to close the dbxDatastore
	@Override
	public void onPause()
	{
		super.onPause();
		// The table is cleared together with the datastore, so the cloud steps stay off until the
		// next open.
		if (dbxDatastore !=null)
		{
			dbxDatastore.removeSyncStatusListener(this);
			dbxDatastore.close();
			// Cleared so that a resume that opens no datastore leaves the cloud steps skipped.
			dbxDatastore = null;
			dbxTable = null;
		}
	}

	/**
	 * Called on sync status changes only while the listener is registered, from onResume to
	 * onPause.
	 */
	@Override
	public void onDatastoreStatusChange(DbxDatastore ds)
	{
		// check if our local database has been updated from the cloud
		CloudChangeHandler.listen(getActivity(), ds);
	}
}
