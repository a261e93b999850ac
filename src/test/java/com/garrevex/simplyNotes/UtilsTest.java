/*
 * Tests the static helpers of Utils: column counts from the grid_type preference and the screen
 * size, card text sizes from the font size preference, darker and lighter shades of a colour, and
 * a timestamp some days back. Preferences are written with commit, so each read that follows sees
 * the new value.
 */
package com.garrevex.simplyNotes;

import android.app.Activity;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static void gridType(Activity activity, boolean tiles) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("grid_type", tiles).commit();
    }

    private static void fontSize(Activity activity, String value) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_font_size_key), value).commit();
    }

    @Test
    public void columnCountsForGridAndListOnPhonesAndTablets() {
        // Default qualifiers and no grid_type set give tiles: 2 columns upright, 3 sideways.
        Activity phone = Robolectric.setupActivity(Activity.class);
        assertEquals(2, Utils.getPortraitColumnCount(phone));
        assertEquals(3, Utils.getLandscapeColumnCount(phone));
        // List mode gives one column either way on a phone.
        gridType(phone, false);
        assertEquals(1, Utils.getPortraitColumnCount(phone));
        assertEquals(1, Utils.getLandscapeColumnCount(phone));

        // Preferences are app-wide, so the tablet starts with grid_type still false from the
        // phone: list mode gives 1 and 2 columns, tiles 2 and 3.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        Activity tablet = Robolectric.setupActivity(Activity.class);
        assertEquals(1, Utils.getPortraitColumnCount(tablet));
        assertEquals(2, Utils.getLandscapeColumnCount(tablet));
        gridType(tablet, true);
        assertEquals(2, Utils.getPortraitColumnCount(tablet));
        assertEquals(3, Utils.getLandscapeColumnCount(tablet));
    }

    @Test
    public void fontSizesOneToThreeAndTheMediumFallback() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Expected text and subject sizes for values 1, 2 and 3 in order; the unknown value 7
        // falls back to medium.
        int[][] dimens = {
                {R.dimen.pref_font_size_small_note_text, R.dimen.pref_font_size_small_note_subj},
                {R.dimen.pref_font_size_medium_note_text, R.dimen.pref_font_size_medium_note_subj},
                {R.dimen.pref_font_size_large_note_text, R.dimen.pref_font_size_large_note_subj},
                {R.dimen.pref_font_size_medium_note_text, R.dimen.pref_font_size_medium_note_subj}};
        String[] values = {"1", "2", "3", "7"};
        for (int i = 0; i < values.length; i++) {
            fontSize(activity, values[i]);
            // Delta 0, since both sides read the same dimension resource.
            assertEquals(activity.getResources().getDimension(dimens[i][0]), Utils.getTextSizeForTextCard(activity), 0);
            assertEquals(activity.getResources().getDimension(dimens[i][1]), Utils.getTextSizeForSubjCard(activity), 0);
        }
        // Text and subject sizes differ at the medium fallback, the last value set.
        assertNotEquals(Utils.getTextSizeForTextCard(activity), Utils.getTextSizeForSubjCard(activity), 0);
    }

    @Test
    public void darkerAndLighterScaleOnlyTheValue() {
        float[] hsv = new float[3];
        // Value 0.8 becomes 0.44 while hue and saturation stay; the loose hue delta absorbs
        // rounding to 8-bit channels.
        Color.colorToHSV(Utils.makeDarker(Color.HSVToColor(new float[]{200f, 0.5f, 0.8f})), hsv);
        assertEquals(200f, hsv[0], 1f);
        assertEquals(0.5f, hsv[1], 0.01f);
        assertEquals(0.44f, hsv[2], 0.01f);

        Color.colorToHSV(Utils.makeLighter(Color.HSVToColor(new float[]{200f, 0.5f, 0.5f})), hsv);
        assertEquals(200f, hsv[0], 1f);
        // Lighter raises value 0.5 to 0.775, hue unchanged.
        assertEquals(0.775f, hsv[2], 0.01f);
    }

    @Test
    public void timestampNDaysAgoDoesNotOverflow() {
        long before = System.currentTimeMillis();
        long thirtyDaysAgo = Utils.getTimestampNDaysAgo(30);
        long after = System.currentTimeMillis();
        // Thirty days is 30 × 86,400,000 = 2,592,000,000 ms, above Integer.MAX_VALUE
        // (2,147,483,647), so int arithmetic would wrap; the result must lie between the two clock
        // readings minus that span.
        assertTrue(thirtyDaysAgo >= before - 2_592_000_000L && thirtyDaysAgo <= after - 2_592_000_000L);
    }
}
