/*
 * Lets the user create or edit one note and save it both to a cloud datastore and to the local
 * notes content provider. When the launching intent carries a note_id, onCreateView reads that
 * row, fills the fields and keeps the loaded values; otherwise the editor starts empty, or with
 * the text from the note_by_mic extra. The floating button saves: a new note is first inserted
 * into the datastore table opened in onResume, then inserted locally with that record id or "-1".
 * An existing note updates its cloud record when it has one, then its local row; the activity
 * finishes once the local write completes. Back and Up both go through exitCheck, and
 * selectedColor is shared by the palette, the theme, saving and the saved state.
 */
package com.garrevex.simplyNotes;

import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxDatastoreManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.melnykov.fab.FloatingActionButton;
import com.garrevex.simplyNotes.data.NotesContract;
import com.garrevex.simplyNotes.widgets.colorpicker.ColorPickerDialog;
import com.garrevex.simplyNotes.widgets.colorpicker.ColorPickerSwatch;

/**
 * Fragment for creating and editing a note. The picked color is kept in the saved state
 * so that it persists after rotation.
 */
public class DetailFragment extends Fragment {
    private static final int DETAIL_NOTE_LOADER = 0;
    private static final String LOG_TAG = "JN";
    private static final String STATE_COLOR = "state_color";

    /**
     * Columns read by initDetailView; passed to the single-note query in onCreateView.
     */
    private final String[] projection = {"_id",
            "subject",
            "text",
            "date",
            "deleted",
            "sticky",
            "color",
            "cloud_id"
    };
    /**
     * Number of swatch columns passed to ColorPickerDialog in onOptionsItemSelected.
     */
    private final int PALETTE_COLUMN_COUNT = 4;

    private EditText etSubj;
    private EditText etText;
    private TextView tvSticky;
    private TextView tvDate;
    private FloatingActionButton btnFloatingSave;
    private FrameLayout flTextModuleContainer;
    private RelativeLayout rlSubjModuleContainer;
    private SwitchCompat scSticky;

    /**
     * Set to true in onCreateView when a note_id was given; it decides between insert and update
     * on save, enables the comparison in isUnchanged and shows the share item.
     */
    private boolean isInEditMode = false;
    /**
     * Stays -1 when the intent has no note_id extra, which marks a new note.
     */
    private long noteId;

    /**
     * Snapshot of the loaded row, compared against the views in isUnchanged and on save. cloudId
     * stays null for a new note and is "-1" for a note that has no cloud record.
     */
    private String initSubj, initText, cloudId;
    private int initSticky;
    private long initDate;

    /**
     * selectedColor is the color currently shown and saved; initColor is the color of the loaded
     * row.
     */
    private int selectedColor, initColor;

    private ShareActionProvider shareActionProvider;

//  Data sync section ***********************************************************************************
    final private String DBX_APP_KEY = "YOUR_DBX_APP_KEY";
    /**
     * Passed with the key to DbxAccountManager.getInstance in onCreateView.
     */
    final private String DBX_APP_SECRET = "YOUR_DBX_APP_SECRET";
    /**
     * The manager is created only when an account is linked; the datastore and table exist only
     * between onResume and onPause, and the save paths skip all cloud work while dbxTable is null.
     */
    private DbxAccountManager dbxAccountManager;
    private DbxDatastore dbxDatastore;
    private DbxDatastoreManager dbxDatastoreManager;
    private DbxTable dbxTable;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the picked color across rotation; onCreate reads it back under the same key.
        outState.putInt(STATE_COLOR, selectedColor);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load default color from Settings; the saved color of an existing note is applied in initDetailView.
        selectedColor = Utils.getDefaultNoteColor(getActivity());

        // Load saved state for the color picker status.
        if (savedInstanceState != null) {
            // Falls back to the settings default when the bundle lacks the key.
            selectedColor = savedInstanceState.getInt(STATE_COLOR, Utils.getDefaultNoteColor(getActivity()));
        }
        setHasOptionsMenu(true);

        // A missing extra yields -1, the new-note marker checked in onCreateView.
        noteId = getActivity().getIntent().getLongExtra("note_id", -1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new datastore is opened on every resume and closed in onPause.
        try {
            // onCreateView runs before onResume, so the manager is already set here; it is null
            // when no account is linked, leaving dbxTable null and the cloud steps skipped.
            if(dbxDatastoreManager != null && !dbxDatastoreManager.isShutDown()) {
                dbxDatastore = dbxDatastoreManager.openDefaultDatastore();
                dbxTable = dbxDatastore.getTable("todo");
            }
        } catch (DbxException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Can't get the dbxDatastore object");
        }

        // Reapplies the theme on every resume, so a color restored from saved state is shown after
        // rotation.
        setColorTheme(selectedColor);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(dbxDatastore != null) {
            dbxDatastore.close();
            // Cleared so that a resume that opens no datastore leaves the cloud steps skipped.
            dbxDatastore = null;
            dbxTable = null;
        }
    }

    /**
     * Not a Fragment callback; the hosting activity has to forward its back press here.
     */
    public void onBackPressed() {
        exitCheck();
    }

    private boolean isFieldEmpty(TextView tv) {
        // A null view returns false, so it never counts as empty; whitespace-only text does, for
        // example "  " trims to length 0.
        return tv != null && tv.getText().toString().trim().length() == 0;
    }

    private boolean isUnchanged() {
        // Only meaningful in edit mode: true when subject, text, sticky flag and color all equal
        // the loaded values. A new note always counts as changed, so for it exitCheck relies on
        // the emptiness test alone.
        int sticky;
        if(isInEditMode) {
            if(scSticky.isChecked()) {
                sticky = 1;
            } else {
                sticky = 0;
            }
            if(etSubj.getText().toString().equals(initSubj) && etText.getText().toString().equals(initText) && sticky == initSticky && selectedColor == initColor) {
                return true;
            }
        }
        return false;
    }

    private void exitCheck() {
        // Finishes at once when both fields are blank or nothing changed; otherwise a Yes/No
        // dialog where Yes finishes and drops the edits and No only dismisses.
        if((isFieldEmpty(etSubj) && isFieldEmpty(etText)) || isUnchanged()) {
            getActivity().finish();
        } else {
            new MaterialDialog.Builder(getActivity())
                    .title(getActivity().getResources().getString(R.string.dialog_exit_without_saving_title))
                    .content(getActivity().getResources().getString(R.string.dialog_exit_without_saving_text))
                    .positiveText(getActivity().getResources().getString(R.string.yes))
                    .negativeText(getActivity().getResources().getString(R.string.no))
                    .positiveColor(Utils.getColorTwo(getActivity()))
                    .negativeColor(Color.BLACK)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // This callback method will be called when the positive button is pressed
                            getActivity().finish();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // This callback method will be called when the negative button is clicked
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Dbx account manager.
        try {
            // Failures are only logged, leaving dbxDatastoreManager null so the fragment keeps
            // working with the local database alone.
            dbxAccountManager = DbxAccountManager.getInstance(getActivity().getApplicationContext(), DBX_APP_KEY, DBX_APP_SECRET);
            if(dbxAccountManager.hasLinkedAccount())
                dbxDatastoreManager = DbxDatastoreManager.forAccount(dbxAccountManager.getLinkedAccount());
        } catch (DbxException.Unauthorized unauthorized) {
            unauthorized.printStackTrace();
            Log.e(LOG_TAG, "Dbx account was unlinked remotely");
        } catch (DbxAccountManager.ConfigurationMismatchException cmException) {
            cmException.printStackTrace();
            Log.e(LOG_TAG, "The app key or secret given doesn't match an earlier call.");
        }

        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);

        etSubj = (EditText) rootView.findViewById(R.id.et_subject);
        etText = (EditText) rootView.findViewById(R.id.et_text);
        tvSticky = (TextView) rootView.findViewById(R.id.tv_sticky);
        btnFloatingSave = (FloatingActionButton) rootView.findViewById(R.id.btn_floating_action);
        rlSubjModuleContainer = (RelativeLayout) rootView.findViewById(R.id.rl_editor_subj_module_container);
        // ScrollView is a FrameLayout subclass, so it fits the field type used by setColorTheme.
        flTextModuleContainer = (ScrollView) rootView.findViewById(R.id.fl_editor_text_module_container);

        scSticky = (SwitchCompat) rootView.findViewById(R.id.cb_stick_to_the_top);
        // Shows the label white while the switch is on and grey while off; this also fires when
        // initDetailView checks the switch.
        scSticky.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    tvSticky.setTextColor(Color.WHITE);
                } else {
                    tvSticky.setTextColor(Color.parseColor("#aaaaaa"));
                }
            }
        });

        btnFloatingSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subj = etSubj.getText().toString();
                String text = etText.getText().toString();
                // The sticky flag is stored as the integer 1 or 0 in both stores.
                int sticky = 0;

                if(scSticky.isChecked())
                    sticky = 1;

                // Token 0 is used for both operations. The activity finishes only after the local
                // write completes, and an update must report exactly one changed row; otherwise
                // the error is logged and the editor stays open.
                AsyncQueryHandler asyncCudHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                    @Override
                    protected void onInsertComplete(int token, Object cookie, Uri uri) {
                        if(token == 0) {
                            Log.d(LOG_TAG, "Note saved locally successfully: " + uri);
                            getActivity().finish();
                        }
                    }
                    @Override
                    protected void onUpdateComplete(int token, Object cookie, int result) {
                        if(token == 0 && result == 1) {
                            Log.d(LOG_TAG, "Note updated locally successfully _id: " + noteId);
                            getActivity().finish();
                        } else {
                            Log.e(LOG_TAG, "Cannot update the note locally _id: " + noteId);
                        }
                    }
                };

                // Save the note_fragment in the DB if it's not empty.
                if(isFieldEmpty(etSubj) && isFieldEmpty(etText)) {
                    // Nothing is written for a note whose subject and text are both blank.
                    Toast.makeText(getActivity(), getActivity().getString(R.string.toast_empty_note_warning), Toast.LENGTH_SHORT).show();
                } else if (!isInEditMode) {

                    //Saving the note in the datastore.
                    DbxRecord dbxRecord = null;
                    // dbxTable is non-null only while resumed with a linked account; otherwise
                    // dbxRecord stays null and the local row gets "-1".
                    if(dbxTable != null) {
                        try {
                            // The record id is generated by the datastore.
                            dbxRecord = dbxTable.insert();

                            if(dbxRecord != null) {
                                DbxFields dbxFields = new DbxFields();
                                //Setting the note values to be saved in the datastore
                                dbxFields.set("subject", subj);
                                dbxFields.set("text", text);
                                dbxFields.set("date", System.currentTimeMillis());
                                dbxFields.set("deleted", 0L);
                                dbxFields.set("ellipsized", "0");
                                dbxFields.set("color", selectedColor);
                                dbxFields.set("sticky", sticky);

                                //Pushing note to the dbxDatastore
                                dbxRecord.setAll(dbxFields);
                            }

                            // Upload the changed records and fetch remote changes.
                            dbxDatastore.sync();
                            // If insert succeeded but sync throws, dbxRecord is kept, so the local
                            // row below still stores its id.
                            Log.d(LOG_TAG, "Note saved in the dbxDatastore successfully. cloud_id: " + dbxRecord.getId());
                        } catch (DbxException e) {
                            Log.e(LOG_TAG, "sync failed");
                            e.printStackTrace();
                        }
                    }

                    // New note, saved locally with its cloud id or "-1" if not synced.
                    ContentValues cv = new ContentValues();
                    // The local row uses its own timestamp, so its date can differ slightly from
                    // the one set on the cloud record.
                    cv.put("subject", etSubj.getText().toString());
                    cv.put("text", etText.getText().toString());
                    cv.put("date", System.currentTimeMillis());
                    cv.put("deleted", 0);
                    cv.put("ellipsized", "0");
                    cv.put("color", selectedColor);
                    cv.put("sticky", sticky);
                    // "-1" marks a note without a cloud record; the edit branch checks for it
                    // before touching the datastore.
                    if(dbxRecord != null)
                        cv.put("cloud_id", dbxRecord.getId());
                    else
                        cv.put("cloud_id", "-1");
                    // Asynchronous; onInsertComplete finishes the activity when the provider
                    // returns.
                    asyncCudHandler.startInsert(0, null, NotesContract.NotesEntry.CONTENT_URI, cv);

                } else {
                    // Editing the note

                    // Update date if something was changed rather than stickiness and color.
                    long date = System.currentTimeMillis();
                    // Keeps the old date only when sticky or color changed while subject and text
                    // are unchanged. For example, toggling sticky alone keeps initDate, editing
                    // the text gives a new timestamp, and saving with nothing changed also takes
                    // the current time because the first part is false.
                    if(
                        ((sticky != initSticky || selectedColor != initColor) && (etSubj.getText().toString().equals(initSubj))&&(etText.getText().toString().equals(initText)))
                    ) {
                        // Save original date.
                        date = initDate;
                    }

                    //Update the note on the cloud first
                    //Abort if we're not connected or if the note is not synced.
                    if(dbxTable != null && cloudId != null && !cloudId.equals("-1")) {
                        try {
                            // get returns null when no record has that id; then no fields are set
                            // but sync still runs.
                            DbxRecord dbxRecord = dbxTable.get(cloudId);
                            if(dbxRecord !=null) {
                                DbxFields dbxFields = new DbxFields();
                                dbxFields.set("subject", subj);
                                dbxFields.set("text", text);
                                dbxFields.set("date", date);
                                dbxFields.set("color", selectedColor);
                                dbxFields.set("sticky", sticky);
                                dbxRecord.setAll(dbxFields);
                            }
                            dbxDatastore.sync();
                            Log.d(LOG_TAG, "Note updated in the dbxDatastore successfully. cloud_id: " + cloudId);
                        } catch (DbxException e) {
                            Log.e(LOG_TAG, "sync failed");
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(LOG_TAG, "Can't update dbx record: either dbxAccount is not linked or cloudId = -1");
                    }
                    //Update local db
                    ContentValues cv = new ContentValues();
                    // deleted, ellipsized and cloud_id are not in the update, so the row keeps its
                    // stored values for them.
                    cv.put("subject", subj);
                    cv.put("text", text);
                    cv.put("date", date);
                    cv.put("sticky", sticky);
                    cv.put("color", selectedColor);
                    // No selection is given; the id appended to the URI picks the row.
                    asyncCudHandler.startUpdate(0, null, ContentUris.withAppendedId(NotesContract.NotesEntry.CONTENT_URI, noteId), cv, null, null);
                }
            }
        });

        // The query runs synchronously before the view is returned; the cursor is closed once
        // initDetailView has copied its values.
        if(noteId != -1) {
            isInEditMode = true;
            Uri noteUri = ContentUris.withAppendedId(NotesContract.NotesEntry.CONTENT_URI, noteId);
            Cursor data = getActivity().getContentResolver().query(noteUri, projection, null, null, null);
            initDetailView(data);
            if(data != null) {
                data.close();
            }
        } else {
            // If the detail activity wasn't launched by pressing plus button, but through giving notes by voice.
            if(getActivity().getIntent().getStringExtra("note_by_mic") != null)
            {
                // Dictated text goes into the text field only; the subject stays empty.
                etText.setText(getActivity().getIntent().getStringExtra("note_by_mic"));
            }
        }

//      Putting cursor in text field.
        etText.requestFocus();
        // Opens the soft keyboard along with the focused text field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return rootView;
    }

    private void initDetailView(Cursor noteCursor) {
        // Requires at least one row; when the note is missing only an error is logged and the
        // fields and init values keep their defaults.
        if(isInEditMode && noteCursor != null && noteCursor.moveToFirst()) {
            initSubj = noteCursor.getString(noteCursor.getColumnIndex("subject"));
            initText = noteCursor.getString(noteCursor.getColumnIndex("text"));
            initSticky = noteCursor.getInt(noteCursor.getColumnIndex("sticky"));
            initDate = noteCursor.getLong(noteCursor.getColumnIndex("date"));
            initColor = noteCursor.getInt(noteCursor.getColumnIndex("color"));
            // Changing theme to the saved one only if DetailFragment loaded first time.
            if(selectedColor == Utils.getDefaultNoteColor(getActivity())) {
                selectedColor = initColor;
                setColorTheme(selectedColor);
            }
            cloudId = noteCursor.getString(noteCursor.getColumnIndex("cloud_id"));
            etSubj.setText(initSubj);
            etText.setText(initText);
            // Only the checked case is set because the switch starts unchecked; checking it also
            // turns the label white through the listener.
            if(initSticky == 1) {
                scSticky.setChecked(true);
            }
        } else {
            Log.e(LOG_TAG, "Cannot init detail_fragment view");
        }
    }

    /**
     * Shares initText, the text as loaded from the database, not unsaved edits in the field.
     */
    private Intent createShareIntent() {
        return new Intent(Intent.ACTION_SEND)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, initText);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.detail_fragment, menu);

        // Share action provider.
        MenuItem itemShare = menu.findItem(R.id.action_share);
        // Hidden for new notes, which have no loaded text to share.
        itemShare.setVisible(isInEditMode);
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(itemShare);
        shareActionProvider.setShareIntent(createShareIntent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through the same unsaved-changes check as back; the palette dialog opens with
        // the current color selected.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                exitCheck();
                break;
            case R.id.action_palette:
                // Swatch size: 1 on tablets, 2 otherwise.
                ColorPickerDialog cpdlg = ColorPickerDialog.newInstance(
                        R.string.dialog_color_picker_title, Utils.createColorArray(getActivity(), R.array.palette_colors_set),
                        selectedColor, PALETTE_COLUMN_COUNT, ColorPickerDialog.isTablet(getActivity()) ? 1 : 2);
                cpdlg.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // The pick is applied to the screen at once but is written to the stores
                        // only when the note is saved.
                        selectedColor = color;
                        setColorTheme(selectedColor);
                    }
                });
                cpdlg.show(getFragmentManager(), "color_picker");
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * White uses the theme colors from preferences with a white text area; any other color paints
     * the action bar and subject area a darker shade and the text area the color itself, while the
     * button always takes color two from preferences.
     */
    private void setColorTheme(int color) {
        // Theme is default one when in white mode
        if(color == Color.WHITE) {
            Utils.setPrefsColorTheme(getActivity(), ((ActionBarActivity) getActivity()).getSupportActionBar(), btnFloatingSave);
            rlSubjModuleContainer.setBackgroundColor(Utils.getColorOne(getActivity()));
            flTextModuleContainer.setBackgroundColor(color);
        } else {
            btnFloatingSave.setColorNormal(Utils.getColorTwo(getActivity()));
            btnFloatingSave.setColorPressed(Utils.makeDarker(Utils.getColorTwo(getActivity())));
            (((ActionBarActivity) getActivity()).getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(Utils.makeDarker(color)));
            rlSubjModuleContainer.setBackgroundColor(Utils.makeDarker(color));
            flTextModuleContainer.setBackgroundColor(color);
        }
    }
}
