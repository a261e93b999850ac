/*
 * Shared helpers for the tests. start runs a screen's loader queries inline and then drains the
 * main looper, so each returned screen already shows its notes. Notes are inserted and read
 * through the app's content provider, and views are found by walking a screen's view tree by type
 * or by shown text. The executor override in start is static, so it holds for every later
 * AsyncTask in the same test.
 */
package com.garrevex.simplyNotes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garrevex.simplyNotes.data.NotesContract.NotesEntry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: starting screens, waiting for their loads, and reading the notes.
 */
public final class TestSupport {

    /**
     * Every getInstance call in the process must pass this same key and secret, or the account
     * manager throws.
     */
    public static final String DBX_APP_KEY = "YOUR_DBX_APP_KEY";
    public static final String DBX_APP_SECRET = "YOUR_DBX_APP_SECRET";

    private TestSupport() {
    }

    /**
     * Runs what the main looper has queued: the loaders' results, notifications and dialogs.
     */
    public static void settle() {
        // Runs the tasks due at the current clock time; anything posted with a delay stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // The loaders' background queries run at once, so each screen has its notes when settled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup takes the screen through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    public static MainActivity launchMain() {
        // The intent a launcher would send, so the screen sees the same action and category as on
        // a real start.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(MainActivity.class, launcher).get();
    }

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    public static long insertNote(String subject, String text, int sticky, long date, long deleted,
                           int color, String cloudId) {
        ContentValues cv = new ContentValues();
        cv.put("subject", subject);
        cv.put("text", text);
        cv.put("date", date);
        cv.put("deleted", deleted);
        cv.put("sticky", sticky);
        cv.put("ellipsized", 0);
        cv.put("color", color);
        cv.put("cloud_id", cloudId);
        // The returned URI ends in the new row's _id.
        return ContentUris.parseId(resolver().insert(NotesEntry.CONTENT_URI, cv));
    }

    public static long insertNote(String subject, long date, long deleted) {
        // A live, non-sticky white note with cloud_id -1, the value an upgraded row also gets.
        return insertNote(subject, "text of " + subject, 0, date, deleted, 0xffffffff, "-1");
    }

    /**
     * The notes' rows, by _id.
     */
    public static Cursor notes(String selection, String... args) {
        // Ordered by _id, so rows come back in the order they were inserted.
        return resolver().query(NotesEntry.CONTENT_URI, null, selection, args, "_id");
    }

    public static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndex(name)));
        // The cursor is closed here, so each call needs a fresh one.
        cursor.close();
        return values;
    }

    public static List<String> subjects(String selection, String... args) {
        return column(notes(selection, args), "subject");
    }

    /**
     * The subjects on the cards that a list shows, in its order.
     */
    public static List<String> cardSubjects(AdapterView<?> grid) {
        List<String> subjects = new ArrayList<>();
        // Only the child views that exist, that is the cards laid out, not every adapter item.
        for (int i = 0; i < grid.getChildCount(); i++) {
            subjects.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_item_subj)).getText().toString());
        }
        return subjects;
    }

    /**
     * The card that shows the note with this subject.
     */
    public static View card(AdapterView<?> grid, String subject) {
        // With no card showing the subject, indexOf gives -1 and getChildAt returns null.
        return grid.getChildAt(cardSubjects(grid).indexOf(subject));
    }

    /**
     * The action bar's menu of a screen, as the user opens it.
     */
    public static Menu menu(Activity activity) {
        List<ActionMenuView> menus = find(activity.getWindow().getDecorView(), ActionMenuView.class);
        // The first action menu in depth-first order; a screen without one throws here.
        return menus.get(0).getMenu();
    }

    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order with the root first, so the list follows layout order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    public static TextView withText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            // Case is ignored, so Undo also matches a button showing UNDO; the first match in
            // layout order wins.
            if (view.getText().toString().equalsIgnoreCase(text)) return view;
        }
        throw new AssertionError("No view shows " + text);
    }
}
