/*
 * A plain preference that adds no behavior to the base class and only forwards construction.
 */
package com.garrevex.simplyNotes.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class PrefSync extends Preference {

    public PrefSync(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
