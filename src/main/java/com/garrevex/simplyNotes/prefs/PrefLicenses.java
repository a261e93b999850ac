/*
 * On tap, inflates a layout holding a web view and loads an HTML page bundled in the app's assets
 * into it. It then shows that view in a Material dialog with a single cancel button.
 */
package com.garrevex.simplyNotes.prefs;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrevex.simplyNotes.R;

public class PrefLicenses extends Preference {

    /**
     * The folder constant plus this file name form the asset URL that the web view loads.
     */
    public static final String LICENSES_FILE_NAME = "licenses.html";
    public static final String ASSETS_FOLDER_PATH = "file:///android_asset/";

    public PrefLicenses(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the dialog's custom-view slot hosts it.
        final View formElementsView = inflater.inflate(R.layout.pref_licenses,
                null, false);

        WebView webViewLicenses = (WebView) formElementsView.findViewById(R.id.wv_licenses);
        webViewLicenses.loadUrl(ASSETS_FOLDER_PATH + LICENSES_FILE_NAME);

        // The builder offers only a cancel button, styled black.
        new MaterialDialog.Builder(this.getContext())
                .customView(formElementsView, false)
                .title(getContext().getString(R.string.dialog_licenses_title))
                .negativeText(getContext().getString(R.string.cancel))
                .negativeColor(Color.BLACK)
                .show();
    }
}
