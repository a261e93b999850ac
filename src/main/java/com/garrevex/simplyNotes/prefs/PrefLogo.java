/*
 * Replaces the standard preference row with the logo layout, so this entry shows the layout
 * instead of a title and summary.
 */
package com.garrevex.simplyNotes.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrevex.simplyNotes.R;

public class PrefLogo extends Preference {

    public PrefLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        /*
        Uses the logo layout as the pref view
         */
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for layout parameters. The list attaches the returned view
        // itself.
        return inflater.inflate(R.layout.pref_logo,
                parent, false);
    }
}
