package com.garrevex.simplyNotes.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.etsy.android.grid.StaggeredGridView;

/**
 * The notes grid: etsy's StaggeredGridView, inflated from the layouts.
 */
public class StaggeredGridViewHacked extends StaggeredGridView {

    public StaggeredGridViewHacked(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
