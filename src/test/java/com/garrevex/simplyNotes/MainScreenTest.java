/*
 * Robolectric tests of the main screen: the notes grid and its ordering, trashing with undo,
 * expanding long cards, the tiles and list switch, voice input, the purge of old trash on resume,
 * and the navigation drawer. Each test launches MainActivity through TestSupport, seeds or reads
 * the notes table, acts on views or menu items, and checks the views, preferences, dialogs, toasts
 * and intents that follow. Intents are read from the Robolectric shadow in the order they were
 * started.
 */
package com.garrevex.simplyNotes;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nispok.snackbar.SnackbarManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static com.garrevex.simplyNotes.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The notes grid is read as an AdapterView so tests can reach its laid-out cards.
     */
    private static AdapterView<?> grid(MainActivity activity) {
        return (AdapterView<?>) activity.findViewById(R.id.lv_notes);
    }

    /**
     * Plays the drawer's slide as the frames of a drawn screen would.
     */
    private static void animate(DrawerLayout drawer) {
        // Forty steps of 16 ms move the main looper 640 ms, and computeScroll advances the
        // drawer's slide at each step as a drawing pass would.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void listShowsLiveNotesStickyFirstThenNewestWithTheWelcomeNote() {
        // The short insertNote form takes subject, date and deleted time; Trashed has a non-zero
        // deleted time, so it is left out of the list.
        insertNote("Old", 1000, 0);
        insertNote("New", 2000, 0);
        insertNote("Trashed", 3000, 4000);
        MainActivity activity = launchMain();

        // Welcome leads because it is sticky, as checked below; then New (2000) comes before Old
        // (1000).
        assertEquals(Arrays.asList("Welcome", "New", "Old"), cardSubjects(grid(activity)));
        Cursor welcome = notes("subject = ?", "Welcome");
        welcome.moveToFirst();
        assertEquals(1, welcome.getInt(welcome.getColumnIndex("sticky")));
        assertEquals(Color.parseColor("#64b5f6"), welcome.getInt(welcome.getColumnIndex("color")));
        welcome.close();
        // The empty view stays hidden while the list has cards.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_empty_view).getVisibility());
    }

    @Test
    public void deleteButtonTrashesTheNoteAndUndoBringsItBack() {
        MainActivity activity = launchMain();
        View fab = activity.findViewById(R.id.btn_floating_action);

        // Welcome is the only note, so child 0 is its card.
        grid(activity).getChildAt(0).findViewById(R.id.btn_delete_note).performClick();
        settle();
        // Deleting sets deleted above 0 and keeps the row, which is what lets undo restore it.
        assertEquals(Arrays.asList("Welcome"), subjects("deleted > 0"));
        assertEquals(0, grid(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_empty_view).getVisibility());
        assertTrue(SnackbarManager.getCurrentSnackbar().isShowing());
        // The floating button has moved up, with a negative translation, while the snackbar shows.
        assertTrue(fab.getTranslationY() < 0);

        withText(SnackbarManager.getCurrentSnackbar(), "Undo").performClick();
        settle();
        // Undo sets deleted back to 0 and the card returns to the grid.
        assertEquals(Arrays.asList("Welcome"), subjects("deleted = 0"));
        assertEquals(Arrays.asList("Welcome"), cardSubjects(grid(activity)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapExpandsACutOffCardAndASecondTapCollapsesIt() {
        StringBuilder longText = new StringBuilder();
        // Forty repetitions of "line i " are far more than five lines at card width.
        for (int i = 0; i < 40; i++) longText.append("line ").append(i).append(' ');
        insertNote("Long", longText.toString(), 0, 5000, 0, Color.WHITE, "-1");
        MainActivity activity = launchMain();
        // Child 1, because the sticky Welcome note takes child 0.
        View card = grid(activity).getChildAt(1);
        TextView text = (TextView) card.findViewById(R.id.tv_item_text);
        // A collapsed card shows at most five lines.
        assertEquals(5, text.getMaxLines());

        card.performClick();
        assertTrue(text.getMaxLines() > 5);
        card.performClick();
        assertEquals(5, text.getMaxLines());
    }

    @Test
    public void gridTypeItemSwitchesBetweenTilesAndList() {
        MainActivity activity = launchMain();
        MenuItem item = menu(activity).findItem(R.id.action_grid_type);
        // The title names the layout the item will switch to, so "List" shows while tiles are
        // shown.
        assertEquals("List", item.getTitle().toString());

        AdapterView<?> grid = grid(activity);
        // Tiles are two columns: a 480 px grid gives 240 px cards, with integer division.
        assertEquals(grid.getWidth() / 2, grid.getChildAt(0).getWidth());

        menu(activity).performIdentifierAction(R.id.action_grid_type, 0);
        settle();
        // grid_type is false for the list layout and true for tiles.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("grid_type", true));
        assertEquals("Tiles", item.getTitle().toString());
        assertEquals(grid.getWidth(), grid.getChildAt(0).getWidth());
        menu(activity).performIdentifierAction(R.id.action_grid_type, 0);
        settle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("grid_type", false));
        assertEquals("List", item.getTitle().toString());
        assertEquals(grid.getWidth() / 2, grid.getChildAt(0).getWidth());
    }

    @Test
    public void micResultDialogRetriesCancelsOrOpensTheEditorCapitalised() {
        MainActivity activity = launchMain();
        menu(activity).performIdentifierAction(R.id.action_mic, 0);
        Intent recogniser = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recogniser.getAction());

        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("buy milk")));
        shadowOf(activity).receiveResult(recogniser, android.app.Activity.RESULT_OK, result);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("buy milk", withText(dialog.getView(), "buy milk").getText().toString());
        // Neutral retries: the recogniser is started again.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        recogniser = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recogniser.getAction());

        shadowOf(activity).receiveResult(recogniser, android.app.Activity.RESULT_OK, result);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Negative closes the dialog and starts nothing.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).receiveResult(recogniser, android.app.Activity.RESULT_OK, result);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), editor.getComponent().getClassName());
        // The recognised text is capitalised, "buy milk" to "Buy milk", and handed to the editor
        // under INTENT_MIC_KEY.
        assertEquals("Buy milk", editor.getStringExtra(MainFragment.INTENT_MIC_KEY));
    }

    @Test
    public void micWithoutARecogniserShowsAToast() {
        MainActivity activity = launchMain();
        // With this on, Robolectric fails startActivity for an intent no activity resolves, so a
        // missing recogniser leads to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(activity).performIdentifierAction(R.id.action_mic, 0);
        assertEquals("Speech recognition is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumingDeletesNotesTrashedMoreThanSevenDaysAgo() {
        // One day is 86,400,000 ms; eight days is past the seven-day limit, one day is within it.
        long day = 24L * 3600 * 1000;
        insertNote("Eight days", 1000, System.currentTimeMillis() - 8 * day);
        insertNote("One day", 1000, System.currentTimeMillis() - day);
        launchMain();
        // The old trashed row is gone from the table, not just hidden.
        assertEquals(Arrays.asList("One day"), subjects("deleted > 0"));
    }

    @Test
    public void drawerOpensFromTheToggleAndItsItemsOpenTheScreens() {
        MainActivity activity = launchMain();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer);
        // Home goes through the drawer toggle in MainActivity.onOptionsItemSelected.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        animate(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Choosing the screen already shown only closes the drawer and starts nothing.
        withText(drawer, "Notes").performClick();
        animate(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(shadowOf(activity).getNextStartedActivity());

        withText(drawer, "Trash").performClick();
        // Posted work on the main looper gets a second of clock time before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(TrashCanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The Trash intent was already taken from the queue, so the next one read is Settings.
        withText(drawer, "Settings").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
