package com.garrevex.simplyNotes;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBarActivity;
import android.text.Layout;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxDatastoreManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.melnykov.fab.FloatingActionButton;
import com.garrevex.simplyNotes.data.NotesContract;
import com.garrevex.simplyNotes.widgets.StaggeredGridViewHacked;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Besides being the fragment, it receives loader callbacks for MAIN_LOADER_ID and sync status
 * callbacks from the datastore opened in onResume.
 */
public class MainFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        DbxDatastore.SyncStatusListener {

    /**
     * The grid type preference is stored as one boolean: true means tiles and false means rows.
     * Every read here defaults to tiles when the key is absent.
     */
    public static final boolean GRID_TYPE_ROWS = false;
    public static final boolean GRID_TYPE_TILES = true;

    public static final String GRID_TYPE_KEY = "grid_type";
    /**
     * Carries the long row id to DetailActivity so it opens an existing note instead of a blank
     * one.
     */
    public static final String INTENT_EXTRA_KEY = "note_id";
    /**
     * Carries the recognized speech text to DetailActivity as the body of a new note.
     */
    public static final String INTENT_MIC_KEY = "note_by_mic";

    private static final String LOG_TAG = "JN";

    /**
     * Also passed as the AsyncQueryHandler token, which the update callbacks compare against
     * before logging success.
     */
    private static final int MAIN_LOADER_ID = 0;
    /**
     * Matched in onActivityResult to pick out the recognizer's reply.
     */
    private static final int REQ_SPEECH_RECOGNIZER_CODE = 1;

    /**
     * Static, so it is shared by every instance. onResume reads it and, when it is true, makes
     * every visible card rebind, then resets it to false.
     */
    public static boolean adapterReloadRequired = false;

    /**
     * Null until onCreateView runs, so the loader is started only later, in onActivityCreated.
     */
    private NotesCursorAdapter mainAdapter;
    /**
     * Shared by every card, not kept per note. bindView reuses the last computed value, but never
     * fewer than DEF_LINES_NUMBER, for any expanded card and falls back to DEF_LINES_NUMBER while
     * it is still -1.
     */
    private int maxLines = -1; //initially =-1 meaning that was not calculated yet
    /**
     * Besides showing cards, its height is the space limit that getMaxLines uses for an expanded
     * card.
     */
    private StaggeredGridViewHacked sgvNotes;
    private FloatingActionButton fab;
    /**
     * Holds the last delete snackbar so that onPause can dismiss it if it is still visible.
     */
    private Snackbar snackbar;

    private final String DBX_APP_KEY = "YOUR_DBX_APP_KEY";
    private final String DBX_APP_SECRET = "YOUR_DBX_APP_SECRET";
    /**
     * Passed to DbxAccountManager.getInstance together with the secret below.
     */
    private DbxAccountManager dbxAccountManager;
    /**
     * Stays null when no account is linked or setup throws. In that case onResume opens nothing,
     * dbxDatastore and dbxTable stay null, and every cloud step in delete and undo is skipped.
     */
    private DbxDatastoreManager dbxDatastoreManager;
    private DbxDatastore dbxDatastore; //pay attention that dbxDatastore is closed in onPause
    private DbxTable dbxTable;

    /**
     * Reads as true until the welcome insert completes. If the insert never completes, the next
     * onCreate tries again.
     */
    private final String FIRST_LAUNCH_KEY = "first_launch";
    private final int PALETTE_COLUMN_COUNT = 3;

    public MainFragment() {
    }

    /**
     * The welcome note is queued before any view exists. setHasOptionsMenu is what makes
     * onCreateOptionsMenu get called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addNoteForTheFirstLaunch();
        setHasOptionsMenu(true);
    }

    /**
     * Order matters: the datastore opens and registers this listener first, so old trash is purged
     * with the open table. Then a pending adapter reload runs, and last the theme color is applied
     * to the action bar and the FAB.
     */
    @Override
    public void onResume() {
        super.onResume();

        /*<-- The following lines are for the Dropbox datastore access -->*/
        try {
            // The manager exists only when an account was linked in onCreateView. A shut-down
            // manager is skipped, so the datastore and table stay as onPause left them, null.
            if ((dbxDatastoreManager != null) && !dbxDatastoreManager.isShutDown()) {
                dbxDatastore = dbxDatastoreManager.openDefaultDatastore();
                dbxTable = dbxDatastore.getTable("todo");
                dbxDatastore.addSyncStatusListener(this);
            }

            // Runs even without a cloud connection, and then passes a null datastore and table, so
            // only local trash older than the cleaning period is removed.
            TrashCanFragment.deleteOldNotesFromTheTrashCan(getActivity(), dbxDatastore, dbxTable,
                    TrashCanFragment.TRASH_CAN_CLEANING_PERIOD_DAYS);
        } catch (DbxException e) {
            Log.e(LOG_TAG, "Cannot get dbx entities while resuming");
            e.printStackTrace();
        }

        /*<--The following lines enable changes (such as color) in preferences be applied instantly after its changing -->*/
        if (adapterReloadRequired) {
            mainAdapter.notifyDataSetChanged();
            adapterReloadRequired = false;
        }
        // The cast assumes the hosting activity is an ActionBarActivity.
        Utils.setPrefsColorTheme(getActivity(), ((ActionBarActivity)getActivity()).getSupportActionBar(), fab);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the speech request is handled here. A cancelled recognizer or a null intent leaves
        // nothing to show.
        switch (requestCode) {
            case REQ_SPEECH_RECOGNIZER_CODE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The recognizer returns candidate phrases, and only the first one, its top
                    // match, is offered to the user.
                    launchSpeechRecognizerResultDialog(text.get(0));
                }
                break;
        }
    }

    /**
     * The three buttons lead to separate flows: yes opens a new note with the text, retry
     * relaunches the recognizer, and cancel just closes the dialog.
     */
    private void launchSpeechRecognizerResultDialog(final String text) {

        new MaterialDialog.Builder(getActivity())
                .title(getActivity().getString(R.string.mic_result_dialog_title))
                .content(text)
                .positiveText(getActivity().getString(R.string.yes))
                .neutralText(getActivity().getString(R.string.mic_result_dialog_retry))
                .negativeText(getActivity().getString(R.string.cancel))
                .positiveColor(Utils.getColorTwo(getActivity()))
                .neutralColor(Color.BLACK)
                .negativeColor(Color.BLACK)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(getActivity(), DetailActivity.class);
                        // Upper-cases only the first character. For example, "buy milk" becomes
                        // "Buy milk".
                        intent.putExtra(INTENT_MIC_KEY, Character.toUpperCase(text.charAt(0)) + text.substring(1));
                        getActivity().startActivity(intent);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        dialog.dismiss();
                        launchSpeechRecognizer();
                    }
                })
                .icon(getResources().getDrawable(R.drawable.ic_mic))
                .show();
    }

    /**
     * Asks for free-form recognition in the device's default locale, and the result arrives
     * through onActivityResult with REQ_SPEECH_RECOGNIZER_CODE.
     */
    private void launchSpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The recogniser reads a language tag string; toLanguageTag needs API 21.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Build.VERSION.SDK_INT >= 21
                ? Locale.getDefault().toLanguageTag() : Locale.getDefault().toString().replace('_', '-'));

        try {
            startActivityForResult(intent, REQ_SPEECH_RECOGNIZER_CODE);
        } catch (ActivityNotFoundException e) {
            Log.d(LOG_TAG, "Cannot launch speech recognition");
            Toast.makeText(getActivity(), getActivity().getString(R.string.toast_mic_cannot_launch), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts the welcome note only while the first-launch flag is true. The flag is cleared in
     * the insert callback, not here, so it changes only after the insert returns.
     */
    private void addNoteForTheFirstLaunch() {
        final SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (shPrefs.getBoolean(FIRST_LAUNCH_KEY, true)) {
            AsyncQueryHandler asyncCRUDHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                @Override
                protected void onInsertComplete(int token, Object cookie, Uri uri) {
                    super.onInsertComplete(token, cookie, uri);
                    Log.d(LOG_TAG, "Welcome note saved locally successfully: " + uri);
                    shPrefs.edit().putBoolean(FIRST_LAUNCH_KEY, false).apply();
                }
            };
            // The welcome row is built to appear at once. deleted 0 passes the loader's selection,
            // sticky 1 sorts it to the top, and cloud_id "-1" marks it as having no cloud record.
            ContentValues cv = new ContentValues();
            cv.put("subject",
                    getActivity().getString(R.string.welcome_note_subj));
            cv.put("text",
                    getActivity().getString(R.string.welcome_note_entry));
            cv.put("date", System.currentTimeMillis());
            cv.put("deleted", 0);
            cv.put("ellipsized", "0");
            cv.put("color", Color.parseColor("#64b5f6"));
            cv.put("sticky", 1);
            cv.put("cloud_id", "-1");

            // The insert runs off the main thread. Token and cookie are not read in
            // onInsertComplete.
            asyncCRUDHandler.startInsert(MAIN_LOADER_ID, null,
                    NotesContract.NotesEntry.CONTENT_URI, cv);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called after onCreateView, so mainAdapter already exists when onLoadFinished swaps in
        // the first cursor.
        getLoaderManager().initLoader(MAIN_LOADER_ID, null, this);
    }

    /**
     * Dropbox setup runs before the layout is inflated. Either caught exception is only logged,
     * leaving the datastore manager null and the fragment working locally.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            dbxAccountManager = DbxAccountManager.getInstance(getActivity().getApplicationContext(), DBX_APP_KEY, DBX_APP_SECRET);
            // Without a linked account no datastore manager is created.
            if (dbxAccountManager.hasLinkedAccount())
                dbxDatastoreManager = DbxDatastoreManager.forAccount(dbxAccountManager.getLinkedAccount());

        } catch (DbxException.Unauthorized unauthorized) {
            Log.e(LOG_TAG, "Dbx account was unlinked remotely");
            unauthorized.printStackTrace();
        } catch (DbxAccountManager.ConfigurationMismatchException cmException) {
            Log.e(LOG_TAG, "The app key or secret given doesn't match an earlier call.");
            cmException.printStackTrace();
        }

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        fab = (FloatingActionButton) rootView.findViewById(R.id.btn_floating_action);
        // Starts DetailActivity with no extras, which the note id and mic keys use to tell editing
        // from creating.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                getActivity().startActivity(intent);
            }
        });
        // Starts with a null cursor, so expandedViews stays null until the loader's first
        // swapCursor.
        mainAdapter = new NotesCursorAdapter(getActivity(), null, 0);
        sgvNotes = (StaggeredGridViewHacked) rootView.findViewById(R.id.lv_notes);
        // The empty view is shown while the adapter has no rows, for example before the first load
        // or when every note is in the trash.
        sgvNotes.setEmptyView(rootView.findViewById(R.id.rl_empty_view));
        sgvNotes.setAdapter(mainAdapter);
        fab.attachToListView(sgvNotes);

        return rootView;
    }

    /**
     * The grid-type item shows the layout a tap would switch to: in tiles mode it shows the rows
     * icon and title, and in rows mode the reverse.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_fragment, menu);

        MenuItem itemGridType = menu.findItem(R.id.action_grid_type);
        SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (shPrefs.getBoolean(GRID_TYPE_KEY, GRID_TYPE_TILES)) { //M:TILES
            itemGridType.setIcon(R.drawable.ic_action_grid_type_rows);
            itemGridType.setTitle(R.string.menu_frag_main_action_grid_type_list_title);
        } else {
            itemGridType.setIcon(R.drawable.ic_action_grid_type_tiles);
            itemGridType.setTitle(R.string.menu_frag_main_action_grid_type_tiles_title);
        }

        // Column counts are reapplied here because this runs once the menu is built and sgvNotes
        // already exists.
        sgvNotes.setColumnCountPortrait(Utils.getPortraitColumnCount(getActivity()));
        sgvNotes.setColumnCountLandscape(Utils.getLandscapeColumnCount(getActivity()));
    }

    /**
     * Returns true for the two handled items and leaves others to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_mic:
                launchSpeechRecognizer();
                break;
            case R.id.action_grid_type:
                SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Flips the stored layout and swaps the item's icon and title to the other mode,
                // then reapplies the column counts from Utils.
                if (shPrefs.getBoolean(GRID_TYPE_KEY, GRID_TYPE_TILES)) { //M:TILES
                    shPrefs.edit().putBoolean(GRID_TYPE_KEY, GRID_TYPE_ROWS).commit();
                    item.setIcon(R.drawable.ic_action_grid_type_tiles);
                    item.setTitle(R.string.menu_frag_main_action_grid_type_tiles_title);
                } else {
                    shPrefs.edit().putBoolean(GRID_TYPE_KEY, GRID_TYPE_TILES).commit();
                    item.setIcon(R.drawable.ic_action_grid_type_rows);
                    item.setTitle(R.string.menu_frag_main_action_grid_type_list_title);
                }
                sgvNotes.setColumnCountPortrait(Utils.getPortraitColumnCount(getActivity()));
                sgvNotes.setColumnCountLandscape(Utils.getLandscapeColumnCount(getActivity()));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case MAIN_LOADER_ID:
                String[] projection = {
                        "_id",
                        "subject",
                        "text",
                        "date",
                        "deleted",
                        "sticky",
                        "color",
                        "cloud_id"
                };
                // Sort order: Descending, by sticky, then by date
                String selection = "deleted =?";
                String[] selectionArgs = {"0"};
                // Sticky notes (1) come before others (0), and within each group the newest date
                // comes first.
                String sortOrder = "sticky DESC, date DESC";

                return new CursorLoader(getActivity(),
                        NotesContract.NotesEntry.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
            default:
                throw new UnsupportedOperationException("Cannot determine main loader id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case MAIN_LOADER_ID:
                mainAdapter.swapCursor(data);
                break;
            default:
                throw new UnsupportedOperationException("Cannot determine main loader id: " + loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case MAIN_LOADER_ID:
                mainAdapter.swapCursor(null);
                break;
            default:
                throw new UnsupportedOperationException("Cannot determine main loader id: " + loader.getId());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        /*<-- The following line is for the Dropbox datastore access -->*/
        if (dbxDatastore != null) {
            dbxDatastore.removeSyncStatusListener(this);
            dbxDatastore.close();
            // Cleared so that a resume that opens no datastore leaves the cloud steps skipped.
            dbxDatastore = null;
            dbxTable = null;
        }
        if ((snackbar != null) && (snackbar.isShowing())) snackbar.dismiss();
    }

    @Override
    public void onDatastoreStatusChange(DbxDatastore dbxDatastore) {
        //Needed for the Dropbox datastore access
        //Cloud changes are managed here
        CloudChangeHandler.listen(getActivity(), dbxDatastore);
    }

    /**
     * Caches each card's child views in the view's tag, so bindView avoids repeated findViewById
     * calls. tvDate is never filled by newView.
     */
    private static class ViewHolderForNotesCursorAdapter {

        public ViewGroup rlCardInnerLayout;
        public ViewGroup rlBottomToolBarCard;
        public TextView tvDate;
        public TextView tvSubj;
        public TextView tvText;
        public Button btnDelete;
        public ImageView tvSticky;
    }

    /**
     * Non-static inner class, so bindView and its listeners can reach the fragment's sgvNotes,
     * maxLines, fab, snackbar and Dropbox fields.
     */
    public class NotesCursorAdapter extends CursorAdapter {

        private LayoutInflater inflater;
        /**
         * Indexed by cursor position and recreated all-false for each new cursor, so expansion
         * does not survive a reload.
         */
        public boolean[] expandedViews; // track each cursor item if it is expanded or not
        /**
         * Line count of a collapsed card, and the smallest line count any card is given.
         */
        private int DEF_LINES_NUMBER = 5;

        public NotesCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            if (c != null)
                expandedViews = new boolean[c.getCount()];
            inflater = LayoutInflater.from(context);
        }

        /**
         * Resizes the expansion array to the new row count before handing the cursor to the
         * superclass. A null cursor leaves the old array in place.
         */
        @Override
        public Cursor swapCursor(Cursor newCursor) {
            if (newCursor != null) expandedViews = new boolean[newCursor.getCount()];
            return super.swapCursor(newCursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Inflated without attaching to the parent; the grid adds it itself.
            View view = inflater.inflate(R.layout.list_item_lv_notes, parent, false);

            ViewHolderForNotesCursorAdapter viewHolder = new ViewHolderForNotesCursorAdapter();
            viewHolder.rlCardInnerLayout = (ViewGroup) view.findViewById(R.id.rl_card_inner_layout);
            viewHolder.rlBottomToolBarCard = (ViewGroup) view.findViewById(R.id.rl_bottom_tool_bar_card);
            viewHolder.tvSubj = (TextView) view.findViewById(R.id.tv_item_subj);
            viewHolder.tvText = (TextView) view.findViewById(R.id.tv_item_text);
            viewHolder.tvSticky = (ImageView) view.findViewById(R.id.tv_item_sticky);
            viewHolder.btnDelete = (Button) view.findViewById(R.id.btn_delete_note);
            view.setTag(viewHolder);

            return view;
        }

        // In this method we find MAX TextView lines number that may be inserted in the note card
        private int getMaxLines(TextView tvText, ViewGroup rlCardInnerLayout) {

            // Worked example: tvText 100 px at 5 lines gives 20 px per line. A card of 160 px
            // leaves 60 px of other content, and a grid of 805 px gives (805 - 60) / 20 = 37.25,
            // truncated to 37 lines. This assumes the text currently shows exactly
            // DEF_LINES_NUMBER lines, which is the collapsed state it is called from.
            final double textBlockHeight = tvText.getHeight();
            final double cardHeight = rlCardInnerLayout.getHeight();
            final double listViewHeight = sgvNotes.getHeight();
            final double nonTextFieldHeight = cardHeight - textBlockHeight;
            final double textLineHeight = textBlockHeight / DEF_LINES_NUMBER;

            return (int) ((listViewHeight - nonTextFieldHeight) / textLineHeight);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {

            final int position = cursor.getPosition();
            final long _id = cursor.getLong(cursor.getColumnIndex("_id"));
            String subj = cursor.getString(cursor.getColumnIndex("subject"));
            String text = cursor.getString(cursor.getColumnIndex("text"));
            final int sticky = cursor.getInt(cursor.getColumnIndex("sticky"));
            int color = cursor.getInt(cursor.getColumnIndex("color"));
            final String cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
            final ViewHolderForNotesCursorAdapter viewHolder = (ViewHolderForNotesCursorAdapter) view.getTag();

            viewHolder.rlCardInnerLayout.setBackgroundColor(color);
            viewHolder.rlBottomToolBarCard.setBackgroundColor(Color.WHITE);

            // An empty or null subject hides its view instead of leaving a blank gap, and a
            // recycled view is made visible again when text is present.
            if ((subj == null) || subj.equals("")) {
                viewHolder.tvSubj.setVisibility(View.GONE);
            } else {
                viewHolder.tvSubj.setVisibility(View.VISIBLE);
                viewHolder.tvSubj.setText(subj);
                // Sizes come from Utils in pixels, so preference changes apply on the next bind.
                viewHolder.tvSubj.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getTextSizeForSubjCard(getActivity()));
            }
            if ((text == null) || text.equals("")) {
                viewHolder.tvText.setVisibility(View.GONE);
            } else {
                viewHolder.tvText.setVisibility(View.VISIBLE);
                viewHolder.tvText.setText(text);
                viewHolder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getTextSizeForTextCard(getActivity()));
            }
            if (sticky == 1) {
                viewHolder.tvSticky.setVisibility(View.VISIBLE);
            } else
                viewHolder.tvSticky.setVisibility(View.GONE);

            // An expanded card uses the shared maxLines, never below the default. For example, a
            // stored 3 still gives 5 lines. Before any expansion, maxLines is -1 and the card
            // stays at 5.
            if ((expandedViews != null) && (expandedViews[position]) && (maxLines != -1)) {
                viewHolder.tvText.setMaxLines(Math.max(maxLines, DEF_LINES_NUMBER));
            } else {
                viewHolder.tvText.setMaxLines(DEF_LINES_NUMBER);
            }

            // A tap on a collapsed card expands it only if its text is cut off. A tap on an
            // expanded card collapses it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expandedViews != null)
                        if (!expandedViews[position]) {
                            Layout l = viewHolder.tvText.getLayout();
                            // The layout is null before the first layout pass, and then the tap
                            // does nothing.
                            if (l != null && viewHolder.tvText.getLineCount() > 0) {
                                //Detecting if TextView has ellipsize
                                if (viewHolder.tvText.getLayout().getEllipsisCount(viewHolder.tvText.getLineCount() - 1) > 0) {
                                    // Stores the result in the shared field, so later binds of any
                                    // expanded card reuse this card's measurement.
                                    maxLines = getMaxLines(viewHolder.tvText, viewHolder.rlCardInnerLayout);
                                    // When the grid is too short for more lines than the default,
                                    // the card keeps 5 lines but is still marked expanded.
                                    if (maxLines > DEF_LINES_NUMBER) {
                                        viewHolder.tvText.setMaxLines(maxLines);
                                    } else {
                                        viewHolder.tvText.setMaxLines(DEF_LINES_NUMBER);
                                    }

                                    expandedViews[position] = true;
                                }
                            }
                        } else { //if expanded deflated
                            viewHolder.tvText.setMaxLines(DEF_LINES_NUMBER);
                            expandedViews[position] = false;
                        }
                }
            });

            // Only rows with a positive id open the editor, and the listener returns true only in
            // that case.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean isClick = false;
                    if (_id > 0) {
                        Intent intent = new Intent(getActivity(), DetailActivity.class).putExtra(INTENT_EXTRA_KEY, _id);
                        getActivity().startActivity(intent);
                        isClick = true;
                    }
                    return isClick;
                }
            });

            // Moves the note to the trash by writing the current time into "deleted" in the cloud
            // record and the local row, then offers undo in a snackbar.
            viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AsyncQueryHandler asyncCRUDHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {

                        @Override
                        protected void onUpdateComplete(int token, Object cookie, int result) {
                            // Success means the token matches and exactly one row was updated.
                            if ((token == MAIN_LOADER_ID) && result == 1) {
                                Log.d(LOG_TAG, "Note moved to the trash can [updated] locally successfully");
                            } else {
                                Log.e(LOG_TAG, "Can't move to the trash can [update]  the note locally");
                            }
                        }
                    };
                    /*
                     * <-- this code marks the cloud record as moved to the trash can by setting
                     * its "deleted" field to the current time
                     */
                    try {
                        // The cloud step runs only while a table is open and the note has a cloud
                        // record. "-1" marks a note without one, like the welcome note.
                        if ((dbxTable != null) && !cloudId.equals("-1")) {
                            DbxRecord dbxRecord = dbxTable.get(cloudId);
                            if (dbxRecord != null) {
                                dbxRecord.set("deleted", (System.currentTimeMillis()));
                                // Sync is requested right after the change so the trash mark goes
                                // out to the cloud.
                                dbxDatastore.sync();
                                Log.d(LOG_TAG, "Note moved to the trash can [updated] in the dbxDatastore successfully cloud_id: " + cloudId);
                            } else {
                                Log.d(LOG_TAG, "Can't find a record to move to the trash can [update] in the dbxDatastore cloud_id: " + cloudId);
                            }
                        }
                    } catch (DbxException e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Can't move to the trash can [update] a record in the dbxDatastore cloud_id: " + cloudId);
                    }

                    // Updates the single row addressed by its id URI, with no extra selection. The
                    // loader's "deleted = 0" filter then leaves this row out.
                    ContentValues cv = new ContentValues();
                    cv.put("deleted", (System.currentTimeMillis()));
                    asyncCRUDHandler.startUpdate(MAIN_LOADER_ID, null,
                            ContentUris.withAppendedId(NotesContract.NotesEntry.CONTENT_URI, _id),
                            cv, null, null);
                    // Kept in the field so that onPause can dismiss it.
                    snackbar = Snackbar.with(getActivity())
                            .text(R.string.toast_note_moved_to_trash)
                            .actionLabel(getActivity().getString(R.string.undo))
                            .actionColor(Utils.getColorTwo(getActivity()))
                            .actionListener(new ActionClickListener() {
                                // Works from the captured _id and cloudId, so it restores the
                                // right note even after the card view has been rebound to another
                                // row.
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    AsyncQueryHandler asyncCRUDHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {

                                        @Override
                                        protected void onUpdateComplete(int token, Object cookie, int result) {
                                            if ((token == MAIN_LOADER_ID) && result == 1) {
                                                Log.d(LOG_TAG, "Note restored from the trash can [updated] locally successfully");
                                            } else {
                                                Log.e(LOG_TAG, "Can't restore from the trash can [update] the note locally");
                                            }
                                        }
                                    };
                                    /*
                                     * <-- this code is undoing the logical deleting by setting
                                     * "deleted" flag =0 with update operation on the local sql and
                                     * the dbxTable
                                     */
                                    try {
                                        // The same guards as the delete path apply, so notes
                                        // without a cloud record or without an open table are
                                        // restored locally only.
                                        if ((dbxTable != null) && !cloudId.equals("-1")) {
                                            DbxRecord dbxRecord = dbxTable.get(cloudId);
                                            if (dbxRecord != null) {
                                                // Written as a long to match the timestamp type
                                                // stored on delete.
                                                dbxRecord.set("deleted", 0L);
                                                dbxDatastore.sync();
                                                Log.d(LOG_TAG, "Note restored from the trash can [updated] in the dbxDatastore successfully cloud_id: " + cloudId);
                                            }
                                        }
                                    } catch (DbxException e) {
                                        e.printStackTrace();
                                        Log.e(LOG_TAG, "Can't restore from the trash can [update] in the dbxDatastore cloud_id: " + cloudId);
                                    }

                                    ContentValues cv = new ContentValues();
                                    // Setting 0 makes the row match the loader's selection again.
                                    cv.put("deleted", 0);

                                    asyncCRUDHandler.startUpdate(MAIN_LOADER_ID, null,
                                            ContentUris.withAppendedId(NotesContract.NotesEntry.CONTENT_URI, _id),
                                            cv, null, null);
                                }
                            })
                            .eventListener(new EventListener() {
                                @Override
                                public void onShow(Snackbar snackbar) {
                                    fab.setTranslationY(-snackbar.getHeight());
                                }

                                @Override
                                public void onShowByReplace(Snackbar snackbar) {
                                    fab.setTranslationY(-snackbar.getHeight());
                                }

                                @Override
                                public void onShown(Snackbar snackbar) {
                                }

                                @Override
                                public void onDismiss(Snackbar snackbar) {
                                    fab.setTranslationY(0);
                                }

                                @Override
                                public void onDismissByReplace(Snackbar snackbar) {
                                    fab.setTranslationY(0);
                                }

                                @Override
                                public void onDismissed(Snackbar snackbar) {
                                }
                            });
                    // Every delete builds a new snackbar and hands it to SnackbarManager to
                    // display.
                    SnackbarManager.show(snackbar);
                }
            });
        }
    }
}
