/*
 * Robolectric tests of SettingsActivity: the font size list, the header, the licences dialog, the
 * feedback mail and the up action. Helpers at the end find the PreferenceFragment by id and tap a
 * preference by locating its row in the fragment's ListView, so each check goes through the same
 * list click a user would make. The font size test also relaunches the main screen to check that
 * the stored choice reaches the cards.
 */
package com.garrevex.simplyNotes;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.garrevex.simplyNotes.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void fontSizeListSetsTheSummaryAndTheCardsTextSize() {
        SettingsActivity settings = start(SettingsActivity.class, null).get();
        Preference fontSize = preference(settings, "pref_font_size_key");
        // Before any choice is made the summary reads Medium.
        assertEquals("Medium", fontSize.getSummary().toString());

        click(settings, "pref_font_size_key");
        ListView choices = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 is the third entry; it stores "3" and shows "Large".
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(settings).getString("pref_font_size_key", null));
        assertEquals("Large", fontSize.getSummary().toString());
        // The main screen is launched after the preference is written, so its first card picks up
        // the large size; the delta of 0 requires an exact match.
        TextView cardText = (TextView) launchMain().findViewById(R.id.tv_item_text);
        assertEquals(settings.getResources().getDimension(R.dimen.pref_font_size_large_note_text),
                cardText.getTextSize(), 0);
    }

    @Test
    public void logoLicencesFeedbackAndUp() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class, null).get();
        // Checks that the app name appears in the settings window.
        withText(settings.getWindow().getDecorView(), "Simply Notes");

        click(settings, "pref_licenses");
        MaterialDialog licences = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Licences", licences.getTitleView().getText().toString());
        WebView page = find(licences.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
        // The asset opens and its first read returns a byte greater than 0, so the file exists and
        // is not empty.
        assertTrue(settings.getAssets().open("licenses.html").read() > 0);

        click(settings, "pref_send_feedback");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The subject must be "Simply Notes feedback (a/b)" with text on both sides of the slash.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("Simply Notes feedback \\(.+/.+\\)"));

        // Up is handled and leads to the manifest's parent, the main screen.
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        // The manifest's parent for settings is the main screen.
        assertEquals(MainActivity.class.getName(),
                settings.getSupportParentActivityIntent().getComponent().getClassName());
    }

    /**
     * The fragment is declared in the layout under settings_fragment.
     */
    static PreferenceFragment fragment(SettingsActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    static Preference preference(SettingsActivity settings, String key) {
        return fragment(settings).findPreference(key);
    }

    /**
     * Taps the preference's row in the settings list.
     */
    static void click(SettingsActivity settings, String key) {
        // The list is the first ListView inside the fragment's view.
        ListView list = find(fragment(settings).getView(), ListView.class).get(0);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Adapter items are the Preference objects themselves, so identity finds the row;
            // category rows never match.
            if (rows.getItem(i) == preference(settings, key)) {
                // getChildAt(i) assumes the row is laid out and the list is not scrolled, so the
                // child index equals the adapter position.
                list.performItemClick(list.getChildAt(i), i, rows.getItemId(i));
                settle();
                return;
            }
        }
        // A key with no row fails the test rather than tapping nothing.
        throw new AssertionError("No row for " + key);
    }
}
