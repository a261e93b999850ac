/*
 * Stand-in for the material drawer library, which no package registry serves: a support
 * DrawerLayout whose start panel lists the DrawerItems it is given.
 */
package com.heinrichreimersoftware.materialdrawer;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heinrichreimersoftware.materialdrawer.structure.DrawerItem;

import java.util.List;

public class DrawerFrameLayout extends DrawerLayout {

    private final LinearLayout panel;

    public DrawerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
    }

    /**
     * The panel goes after the inflated content, so it is drawn above it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int width = (int) (280 * getResources().getDisplayMetrics().density);
        addView(panel, new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));
    }

    /**
     * Adds a row for each item. A tap on a row calls the item's listener with the item and its
     * position, which also serves as its id.
     */
    public void addItems(List<DrawerItem> items) {
        float density = getResources().getDisplayMetrics().density;
        for (final DrawerItem item : items) {
            final int position = panel.getChildCount();
            TextView row = new TextView(getContext());
            row.setText(item.getTextPrimary());
            row.setTextColor(Color.BLACK);
            row.setTextSize(16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablesWithIntrinsicBounds(item.getImage(), null, null, null);
            row.setCompoundDrawablePadding((int) (24 * density));
            row.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
            row.setMinHeight((int) (48 * density));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getOnItemClickListener() != null) {
                        item.getOnItemClickListener().onClick(item, position, position);
                    }
                }
            });
            panel.addView(row);
        }
    }

    public void closeDrawer() {
        closeDrawer(panel);
    }
}
