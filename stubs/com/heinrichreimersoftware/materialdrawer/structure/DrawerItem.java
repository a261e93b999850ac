/*
 * Stand-in for the material drawer library, which no package registry serves: a support
 * DrawerLayout whose start panel lists the DrawerItems it is given.
 */
package com.heinrichreimersoftware.materialdrawer.structure;

import android.graphics.drawable.Drawable;

/**
 * One row of the drawer: an image, a primary text and a click listener.
 */
public class DrawerItem {

    public interface OnItemClickListener {
        void onClick(DrawerItem item, int position, int id);
    }

    private Drawable image;
    private String textPrimary;
    private OnItemClickListener onItemClickListener;

    public DrawerItem setImage(Drawable image) {
        this.image = image;
        return this;
    }

    public DrawerItem setTextPrimary(String textPrimary) {
        this.textPrimary = textPrimary;
        return this;
    }

    public DrawerItem setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public Drawable getImage() {
        return image;
    }

    public String getTextPrimary() {
        return textPrimary;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }
}
