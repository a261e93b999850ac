/*
 * Fills a navigation drawer with three items, for the main list, the trash and the settings, then
 * registers and returns an ActionBarDrawerToggle as its listener. Each item compares the runtime
 * class of the stored context with its target activity: when they match it just closes the drawer,
 * otherwise it closes the drawer and starts the target 250 ms later. The context has to be an
 * Activity, because the toggle casts it to one.
 */
package com.garrevex.simplyNotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import com.heinrichreimersoftware.materialdrawer.DrawerFrameLayout;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * DrawerBuilder fills the main navigation drawer with its items and creates its toggle.
 */
public class DrawerBuilder {
    /**
     * Used for resources, for the class comparison in the item listeners and for starting
     * activities; it must be an Activity for getNavDrawerToggle.
     */
    private Context context;

    DrawerBuilder(Context context) {
        this.context = context;
    }

    public ActionBarDrawerToggle buildDrawer(final DrawerFrameLayout navDrawer) {
        // Items are added first, then the toggle is set as the drawer listener; the returned
        // toggle is that same listener instance.
        navDrawer.addItems(getNavDrawerItems(navDrawer));

        ActionBarDrawerToggle navToggle = getNavDrawerToggle(navDrawer);
        navDrawer.setDrawerListener(navToggle);

        return navToggle;
    }

    private List<DrawerItem> getNavDrawerItems(final DrawerFrameLayout navDrawer) {
        List<DrawerItem> items = new ArrayList<>();
        items.add(new DrawerItem()
                        .setImage(context.getResources().getDrawable(R.drawable.ic_nav_drawer_logo))
                        .setTextPrimary(context.getResources().getString(R.string.activity_main_title))
                        .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                            @Override
                            public void onClick(DrawerItem drawerItem, int position, int id) {
                                // An exact class comparison, so a subclass of the target activity
                                // would still launch a new one.
                                if (!context.getClass().equals(MainActivity.class)) {
                                    selectNavDrawerItem(context, MainActivity.class, navDrawer);
                                } else {
                                    navDrawer.closeDrawer();
                                }
                            }
                        })
        );
        items.add(new DrawerItem()
                        .setImage(context.getResources().getDrawable(R.drawable.ic_delete))
                        .setTextPrimary(context.getResources().getString(R.string.activity_trash_title))
                        .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                            @Override
                            public void onClick(DrawerItem drawerItem, int position, int id) {
                                if (!context.getClass().equals(TrashCanActivity.class)) {
                                    selectNavDrawerItem(context, TrashCanActivity.class, navDrawer);
                                } else {
                                    navDrawer.closeDrawer();
                                }
                            }
                        })
        );
        items.add(new DrawerItem()
                        .setImage(context.getResources().getDrawable(R.drawable.ic_settings))
                        .setTextPrimary(context.getResources().getString(R.string.activity_settings_title))
                        .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                            @Override
                            public void onClick(DrawerItem drawerItem, int position, int id) {
                                if (!context.getClass().equals(SettingsActivity.class)) {
                                    selectNavDrawerItem(context, SettingsActivity.class, navDrawer);
                                } else {
                                    navDrawer.closeDrawer();
                                }
                            }
                        })
        );
        return items;
    }

    private void selectNavDrawerItem(final Context context, final Class activityToLaunch, final DrawerFrameLayout navDrawer) {
        // Closing starts first; the launch is posted 250 ms later on a Handler bound to the
        // calling thread, so the new activity starts after the drawer has begun to close. This
        // context parameter shadows the field with the same value.
        navDrawer.closeDrawer();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                context.startActivity(new Intent(context, activityToLaunch));
            }
        }, 250);
    }

    private ActionBarDrawerToggle getNavDrawerToggle(DrawerFrameLayout navDrawer) {
        // The two string resources are the accessibility descriptions the toggle uses when the
        // drawer opens and closes.
        return new ActionBarDrawerToggle((Activity) context, navDrawer,
                R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                // Both overrides only call the superclass, so behavior matches a plain toggle.
                super.onDrawerOpened(drawerView);
            }
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
    }
}
