/*
 * Robolectric tests of the note editor, DetailActivity, reached the way the main screen reaches
 * it. Each test takes the intent the main screen starts, launches the editor from it, drives the
 * text fields, the sticky switch, the menu and the back and up keys, then reads the notes table
 * back through the TestSupport helpers. Between them they cover inserting and updating notes, the
 * blank-note warning, when the date changes, the discard dialog, the palette's effect on colours,
 * and the share item.
 */
package com.garrevex.simplyNotes;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.GridLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garrevex.simplyNotes.widgets.colorpicker.ColorPickerSwatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import static com.garrevex.simplyNotes.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests expect each run to begin with only the Welcome note stored, as
 * saveOfABlankNoteWarnsAndStays checks.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * A timestamp far in the past, so a save that restamps the date always leaves it greater than
     * this.
     */
    private static final long DATE = 1000;

    /**
     * Opens the editor as the main screen does: the floating button for a new note, a long press
     * on the note's card for an existing one.
     */
    private static DetailActivity openEditor(String subject) {
        // The editor is started from the intent the main screen actually sent, so the extras it
        // reads are the real ones.
        MainActivity main = launchMain();
        if (subject == null) {
            main.findViewById(R.id.btn_floating_action).performClick();
        } else {
            card((AdapterView<?>) main.findViewById(R.id.lv_notes), subject).performLongClick();
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        return start(DetailActivity.class, intent).get();
    }

    private static void type(DetailActivity editor, int field, String text) {
        ((EditText) editor.findViewById(field)).setText(text);
    }

    private static void save(DetailActivity editor) {
        editor.findViewById(R.id.btn_floating_action).performClick();
    }

    private static Cursor note(String subject) {
        // The assert fails the test when no row has this subject; the returned cursor already sits
        // on the first match.
        Cursor cursor = notes("subject = ?", subject);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    private static long longOf(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    @Test
    public void saveInsertsANewNoteAndClosesTheEditor() {
        DetailActivity editor = openEditor(null);
        type(editor, R.id.et_subject, "Shopping");
        type(editor, R.id.et_text, "milk");
        ((SwitchCompat) editor.findViewById(R.id.cb_stick_to_the_top)).setChecked(true);
        save(editor);

        Cursor row = note("Shopping");
        assertEquals("milk", row.getString(row.getColumnIndex("text")));
        assertEquals(1, longOf(row, "sticky"));
        // A note saved without touching the palette gets white.
        assertEquals(Color.WHITE, longOf(row, "color"));
        assertEquals(0, longOf(row, "deleted"));
        // A new note's cloud_id is stored as the text "-1".
        assertEquals("-1", row.getString(row.getColumnIndex("cloud_id")));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void saveOfABlankNoteWarnsAndStays() {
        DetailActivity editor = openEditor(null);
        // Whitespace only counts as blank; the unchanged subject list proves that no row was
        // inserted.
        type(editor, R.id.et_text, "   ");
        save(editor);
        assertEquals("The note is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(Arrays.asList("Welcome"), subjects(null));
    }

    @Test
    public void longPressOpensTheNoteAndSaveUpdatesIt() {
        // The 1 in third place is the sticky flag, which is why the switch shows checked once the
        // note is open.
        insertNote("Plan", "first", 1, DATE, 0, Color.RED, "-1");
        DetailActivity editor = openEditor("Plan");
        assertEquals("first", ((EditText) editor.findViewById(R.id.et_text)).getText().toString());
        assertTrue(((SwitchCompat) editor.findViewById(R.id.cb_stick_to_the_top)).isChecked());

        type(editor, R.id.et_text, "second");
        save(editor);
        Cursor row = note("Plan");
        assertEquals("second", row.getString(row.getColumnIndex("text")));
        // Changing the text restamps the date.
        assertTrue(longOf(row, "date") > DATE);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void dateIsKeptWhenOnlyStickyOrColourChanged() {
        insertNote("Plan", "first", 0, DATE, 0, Color.RED, "-1");
        DetailActivity editor = openEditor("Plan");
        ((SwitchCompat) editor.findViewById(R.id.cb_stick_to_the_top)).setChecked(true);
        save(editor);
        Cursor row = note("Plan");
        assertEquals(1, longOf(row, "sticky"));
        // Toggling only sticky kept the date at its old value of 1000.
        assertEquals(DATE, longOf(row, "date"));
    }

    @Test
    public void backClosesAtOnceWhenBlankOrUnchangedAndAsksOtherwise() {
        DetailActivity blank = openEditor(null);
        // A new note left blank closes on back without asking.
        blank.onBackPressed();
        assertTrue(blank.isFinishing());

        insertNote("Plan", "first", 0, DATE, 0, Color.RED, "-1");
        DetailActivity unchanged = openEditor("Plan");
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        DetailActivity edited = openEditor("Plan");
        ((SwitchCompat) edited.findViewById(R.id.cb_stick_to_the_top)).setChecked(true);
        edited.onBackPressed();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Negative keeps the editor open; up then raises the same question again.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(edited.isFinishing());
        shadowOf(edited).clickMenuItem(android.R.id.home);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(edited.isFinishing());
        // The positive answer discards rather than saves: the row keeps sticky 0.
        assertEquals(0, longOf(note("Plan"), "sticky"));
    }

    @Test
    public void paletteColourThemesTheEditorAndIsSaved() {
        DetailActivity editor = openEditor(null);
        menu(editor).performIdentifierAction(R.id.action_palette, 0);
        settle();
        DialogFragment picker = (DialogFragment) editor.getFragmentManager().findFragmentByTag("color_picker");
        GridLayout grid = find(picker.getDialog().getWindow().getDecorView(), GridLayout.class).get(0);
        // Eight colours in four columns. The tick on the first swatch shows that it holds a new
        // note's current colour.
        assertEquals(4, grid.getColumnCount());
        assertEquals(8, grid.getChildCount());
        assertEquals("\u2713", ((ColorPickerSwatch) grid.getChildAt(0)).getText().toString());

        // Picking the seventh swatch dismisses the picker, as ColorPickerDialog.onColorSelected
        // does after reporting.
        grid.getChildAt(6).performClick();
        settle();
        assertFalse(picker.isAdded());
        int blue = Color.parseColor("#64b5f6");
        assertEquals(blue, ((ColorDrawable) editor.findViewById(R.id.fl_editor_text_module_container).getBackground()).getColor());
        // The subject area gets a darker shade of the picked colour than the text area.
        assertEquals(Utils.makeDarker(blue),
                ((ColorDrawable) editor.findViewById(R.id.rl_editor_subj_module_container).getBackground()).getColor());
        type(editor, R.id.et_text, "blue note");
        save(editor);
        // No subject was typed, so the saved row is looked up by an empty subject.
        assertEquals(blue, longOf(note(""), "color"));
    }

    @Test
    public void shareOffersTheTextOfAnExistingNoteOnly() {
        // A new note has nothing to share, so the item is hidden.
        assertFalse(menu(openEditor(null)).findItem(R.id.action_share).isVisible());

        insertNote("Plan", "first", 0, DATE, 0, Color.RED, "-1");
        DetailActivity editor = openEditor("Plan");
        assertTrue(menu(editor).findItem(R.id.action_share).isVisible());
        // The share intent is kept in the support library's ActivityChooserModel under the default
        // share history file; the test reaches it by reflection.
        Object model = ReflectionHelpers.callStaticMethod(
                ShareActionProvider.class.getClassLoader(), "android.support.v7.widget.ActivityChooserModel", "get",
                ClassParameter.from(Context.class, editor),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The note's text is shared, not its subject.
        assertEquals("first", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
