package com.garrevex.simplyNotes;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import com.heinrichreimersoftware.materialdrawer.DrawerFrameLayout;

/**
 * The launcher screen: the notes list inside the navigation drawer. TrashCanActivity shows the
 * trash in the same frame.
 */
public class MainActivity extends ActionBarActivity {

    private ActionBarDrawerToggle navToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        navToggle = new DrawerBuilder(this).buildDrawer((DrawerFrameLayout) findViewById(R.id.drawer));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, createFragment())
                    .commit();
        }
    }

    /**
     * The fragment this screen shows in its container.
     */
    protected Fragment createFragment() {
        return new MainFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        navToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        navToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return navToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
