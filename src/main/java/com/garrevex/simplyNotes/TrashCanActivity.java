package com.garrevex.simplyNotes;

import android.app.Fragment;

/**
 * The trash screen: MainActivity's drawer frame holding TrashCanFragment.
 */
public class TrashCanActivity extends MainActivity {

    @Override
    protected Fragment createFragment() {
        return new TrashCanFragment();
    }
}
