/*
 * Hosts a DetailFragment in R.id.container and passes back presses to that fragment. setDialogLook
 * can shrink the window into a dimmed floating dialog sized from intent extras.
 */
package com.garrevex.simplyNotes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.view.WindowManager;

public class DetailActivity extends ActionBarActivity {

    public static final String WINDOW_WIDTH_KEY = "width";
    public static final String WINDOW_HEIGHT_KEY = "height";

    /**
     * Make the activity act like a non-fullscreen floating dialog
     */
    private void setDialogLook(Activity activity) {
        final int height = getIntent().getExtras().getInt(WINDOW_HEIGHT_KEY);
        final int width = getIntent().getExtras().getInt(WINDOW_WIDTH_KEY);

        // Asks for an action bar even in dialog form; window features must be requested before
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Size is shrunk from the passed pixel dimensions, e.g. extras of 800 high and 480 wide
        // give a 730 by 440 window.
        lp.height = height - 70;
        lp.width = width - 40;
        lp.alpha = 1f;
        lp.dimAmount = 0.5f; // dim
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one, so none is doubled.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new DetailFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        DetailFragment frag =
                (DetailFragment)getFragmentManager().findFragmentById(R.id.container);
        // super.onBackPressed is not called, so leaving the screen is up to the fragment.
        frag.onBackPressed();
    }
}
