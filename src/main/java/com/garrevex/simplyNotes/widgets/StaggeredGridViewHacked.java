package com.garrevex.simplyNotes.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.etsy.android.grid.StaggeredGridView;

/**
 * The notes grid: etsy's StaggeredGridView, inflated from the layouts. Etsy's grid works out its
 * column positions when the column count is set; set before the grid has a size, every column
 * would start at the left edge and the cards would cover each other. So a count set before the
 * first layout waits until the grid has its size.
 */
public class StaggeredGridViewHacked extends StaggeredGridView {

    private int pendingColumnCountPortrait;
    private int pendingColumnCountLandscape;

    public StaggeredGridViewHacked(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setColumnCountPortrait(int columnCountPortrait) {
        if (getWidth() == 0) {
            pendingColumnCountPortrait = columnCountPortrait;
        } else {
            super.setColumnCountPortrait(columnCountPortrait);
        }
    }

    @Override
    public void setColumnCountLandscape(int columnCountLandscape) {
        if (getWidth() == 0) {
            pendingColumnCountLandscape = columnCountLandscape;
        } else {
            super.setColumnCountLandscape(columnCountLandscape);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && pendingColumnCountPortrait > 0) {
            super.setColumnCountPortrait(pendingColumnCountPortrait);
            pendingColumnCountPortrait = 0;
        }
        if (w > 0 && pendingColumnCountLandscape > 0) {
            super.setColumnCountLandscape(pendingColumnCountLandscape);
            pendingColumnCountLandscape = 0;
        }
    }
}
