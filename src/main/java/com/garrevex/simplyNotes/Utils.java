/*
 * Static helpers shared across the app's screens. They format timestamps with the contract's date
 * pattern and read the user's color, font-size and grid preferences from the default
 * SharedPreferences. Those preferences become action-bar and floating-button colors, text sizes
 * and grid column counts. Both column-count methods first sort the screen into a bucket of 5, 7 or
 * 10 through getSmallestWidth, then pick a count from that bucket and the grid flag. Color and
 * text-size lookups fall back to resource defaults when no preference is stored. clearDbxCloud,
 * the only instance method, deletes every record of a Dropbox datastore table and syncs.
 */
package com.garrevex.simplyNotes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.melnykov.fab.FloatingActionButton;
import com.garrevex.simplyNotes.data.NotesContract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * Tag for the Log.e calls made when a preference or screen bucket has no matching case.
     */
    private final static String LOG_TAG = "JN";

    /**
     * Builds a new SimpleDateFormat on each call from NotesContract.DATE_FORMAT, so the
     * millisecond timestamp comes out as year-month-day and 24-hour time to the second, in the
     * default locale and time zone.
     */
    public static String getFormattedDate(long time){

        Date date = new Date(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat(NotesContract.DATE_FORMAT, Locale.getDefault());
        return dateFormat.format(date);

    }

    public static long getTimestampNDaysAgo (int n){
        // The 24L literal makes the whole product long; for n = 30 it is 2,592,000,000 ms, which
        // would overflow int (max 2,147,483,647).
        return System.currentTimeMillis()-(n*24L*3600*1000);
    }

    /**
     * Paints the action bar with the stored first color. When a button is given, it gets the
     * second color, plus a darker pressed shade from makeDarker. fab may be null, actionBar may
     * not.
     */
    public static void setPrefsColorTheme(Context context, ActionBar actionBar, FloatingActionButton fab){

        actionBar.setBackgroundDrawable(new ColorDrawable(getColorOne(context)));
        if (fab!= null){
            fab.setColorNormal(getColorTwo(context));
            fab.setColorPressed(makeDarker(getColorTwo(context)));
        }

    }

    /**
     * Parses each string in the given string-array resource with Color.parseColor. It returns null
     * rather than an empty array when the resource has no entries, and an entry parseColor cannot
     * read throws IllegalArgumentException.
     */
    public static int[] createColorArray (Context context, int paletteArrayInt){

        String[] colorStrings =
                context.getResources().getStringArray(paletteArrayInt);
        int[] paletteColors = null;

        if(colorStrings != null && colorStrings.length > 0) {
            paletteColors = new int[colorStrings.length];
            for(int i=0; i<colorStrings.length; i++) {
                paletteColors[i] = Color.parseColor(colorStrings[i]);
            }
        }
        return paletteColors;
    }

    /**
     * Maps the display's shorter side, in dp, to a size bucket of 10, 7 or 5. Example: 1080 x 1920
     * px at density 3.0 gives 360 x 640 dp, smallest 360, so 5. The tests are strict, so exactly
     * 600 dp still yields 5 and exactly 720 yields 7.
     */
    private static double getSmallestWidth(Activity activity) {

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // device height
        int height = dm.heightPixels;

        // device width
        int width = dm.widthPixels;

        // Convert the pixels to dps, based on density scale
        float density = dm.density;

        float dpHeight = height / density;
        float dpWidth = width / density;

        // use smallest dimension.
        float smallest_width = Math.min(dpWidth, dpHeight);

        double screen_size;

        if (smallest_width > 720) {
            // found tablet size dimension.
            screen_size=10;
        } else if (smallest_width > 600) {
            // found 7" tablet size dimension.
            screen_size=7;
        } else {
            // found phone size dimension.
            screen_size=5;
        }
        return  screen_size;
    }

    /**
     * Estimates the physical diagonal by Pythagoras over the width and height in inches, using the
     * separate x and y dpi. Example: 1080 and 1920 px at 400 dpi give 2.7 and 4.8 in, so the
     * result is sqrt(7.29 + 23.04) ≈ 5.51.
     */
    private static double getDiagonalInches (Activity activity){

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // device height
        float height = dm.heightPixels;

        // device width
        float width = dm.widthPixels;

        float xdpi = dm.xdpi;
        float ydpi = dm.ydpi;

        float widthInches = width/xdpi;
        float heightInches = height/ydpi;

        return Math.sqrt((widthInches*widthInches)+(heightInches*heightInches));

    }

    /**
     * Portrait count. The grid_type preference is treated as on when unset. A 5 bucket takes the
     * first branch and the 7 and 10 buckets take the second; both give 2 columns in grid mode and
     * 1 in list mode.
     */
    public static int getPortraitColumnCount(Activity activity){

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean itNeedsAGrid = sharedPreferences.getBoolean("grid_type",true);
        int column_count;

        double screenSize = getSmallestWidth(activity);

        if (screenSize < 7){

            column_count = itNeedsAGrid? 2 : 1;

        } else {
            if (screenSize >= 7){
                column_count = itNeedsAGrid? 2 : 1;
            } else {
                if (screenSize >= 10){
                    column_count = itNeedsAGrid? 3 : 1;
                } else {
                    Log.e(LOG_TAG,"Cannot determine correct column_count");
                    column_count = itNeedsAGrid? 2 : 1;
                }
            }

        }

        return column_count;
    }

    /**
     * Landscape count. A 5 bucket gives 3 columns in grid mode and 1 otherwise. The 7 and 10
     * buckets reach the second branch and give 3 in grid mode and 2 otherwise.
     */
    public static int getLandscapeColumnCount(Activity activity){

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean itNeedsAGrid = sharedPreferences.getBoolean("grid_type",true);
        int column_count;

        double screenSize = getSmallestWidth(activity);

        if (screenSize < 7){

            column_count = itNeedsAGrid? 3 : 1;

        } else {
            if (screenSize >= 7){
                column_count = itNeedsAGrid? 3 : 2;
            } else {
                if (screenSize >= 10){
                    column_count = itNeedsAGrid? 5 : 2;
                } else {
                    Log.e(LOG_TAG,"Cannot determine correct column_count");
                    column_count = itNeedsAGrid? 3 : 1;
                }
            }

        }

        return column_count;
    }

    /**
     * Uses the first entry of the palette_colors_set array as the default note color; an empty
     * array would throw ArrayIndexOutOfBoundsException.
     */
    public static int getDefaultNoteColor (Context context){

        String[] colorStrings =
                context.getResources().getStringArray(R.array.palette_colors_set);

        return Color.parseColor(colorStrings[0]);

    }

    /**
     * The font-size preference is stored as a string, defaulting to the medium value, and parsed
     * to an int. 1, 2 and 3 select the small, medium and large note-text dimensions. Any other
     * number logs an error and falls back to medium, and a non-numeric string makes
     * Integer.valueOf throw NumberFormatException. getDimension returns the size in pixels.
     */
    public static float getTextSizeForTextCard (Context context){

        float textSize;
        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String size = sharedPreferences
                .getString(context.getString(R.string.pref_font_size_key), context
                        .getString(R.string.pref_font_size_medium_value));
        int fontSize = Integer.valueOf(size);

        switch (fontSize){
            case 1:textSize = resources.getDimension(R.dimen.pref_font_size_small_note_text);
                break;
            case 2:textSize = resources.getDimension(R.dimen.pref_font_size_medium_note_text);
                break;
            case 3:textSize = resources.getDimension(R.dimen.pref_font_size_large_note_text);
                break;
            default:Log.e(LOG_TAG,"Can't get proper text size for text in card");
                    textSize = resources.getDimension(R.dimen.pref_font_size_medium_note_text);
                break;
        }
        return textSize;
    }

    /**
     * Same lookup as getTextSizeForTextCard but with the subject dimensions. It reads the same
     * preference key, so subject and body always switch between small, medium and large together.
     */
    public static float getTextSizeForSubjCard (Context context){

        float textSize;
        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String size = sharedPreferences
                .getString(context.getString(R.string.pref_font_size_key), context
                        .getString(R.string.pref_font_size_medium_value));
        int fontSize = Integer.valueOf(size);

        switch (fontSize){
            case 1:textSize = resources.getDimension(R.dimen.pref_font_size_small_note_subj);
                break;
            case 2:textSize = resources.getDimension(R.dimen.pref_font_size_medium_note_subj);
                break;
            case 3:textSize = resources.getDimension(R.dimen.pref_font_size_large_note_subj);
                break;
            default:Log.e(LOG_TAG,"Can't get proper text size for subj in card");
                textSize = resources.getDimension(R.dimen.pref_font_size_medium_note_subj);

        }
        return textSize;
    }

    /**
     * Primary theme color: the int stored under the color-one key, or the pref_color_one_default
     * resource color when none is stored.
     */
    public static int getColorOne (Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt(context.getString(R.string.pref_color_one_key),
                context.getResources().getColor(R.color.pref_color_one_default));

    }

    /**
     * Accent color for the floating button, with the same fallback scheme as getColorOne.
     */
    public static int getColorTwo (Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt(context.getString(R.string.pref_color_two_key),
                context.getResources().getColor(R.color.pref_color_two_default));

    }

    /**
     * Scales the HSV value (brightness) by 0.55 and keeps hue and saturation, so a color with
     * value 1.0 ends at 0.55.
     */
    public static int makeDarker (int color) {

        float PRESSED_STATE_MULTIPLIER = 0.55f;
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= PRESSED_STATE_MULTIPLIER;
        return Color.HSVToColor(hsv);

    }

    /**
     * Scales the HSV value by 1.55 with hue and saturation unchanged; a value of 0.4 becomes 0.62.
     */
    public static int makeLighter (int color) {

        float PRESSED_STATE_MULTIPLIER = 1.55f;
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= PRESSED_STATE_MULTIPLIER;
        return Color.HSVToColor(hsv);

    }

    /**
     * Deletes every record the unfiltered query returns, then sync() sends the deletions. Nothing
     * happens if either argument is null. A DbxException prints its stack trace and ends the loop,
     * so later records are not deleted and sync is not reached. Unlike the other helpers, it needs
     * a Utils instance.
     */
    public void clearDbxCloud(DbxDatastore dbxDatastore, DbxTable dbxTable){

        if(dbxDatastore != null) {

            if (dbxTable != null){

                try {
                    DbxTable.QueryResult results = dbxTable.query();
                    for (DbxRecord record : results){
                        record.deleteRecord();
                    }
                    dbxDatastore.sync();
                } catch (DbxException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
