/*
 * Replaces the list preference's platform dialog with a Material single-choice list. The row
 * matching the stored value starts checked, and tapping a row closes the dialog and commits it. A
 * row is committed only after the change listener approves it. The custom view or message from the
 * base class fills the dialog body.
 */
package com.garrevex.simplyNotes.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrevex.simplyNotes.R;

public class PrefFontSize extends ListPreference {

    private MaterialDialog.Builder mBuilder;
    private Context context;

    public PrefFontSize(Context context) {
        super(context);
        this.context = context;
    }

    public PrefFontSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Looks up the stored value among the entry values; findIndexOfValue gives -1 when nothing
     * matches, and then no row starts checked.
     */
    private int getValueIndex() {
        return findIndexOfValue(this.getValue());
    }

    @Override
    protected void showDialog(Bundle state) {
        // Passing null as the positive text leaves only the cancel button, because tapping a row
        // commits the choice by itself.
        mBuilder = new MaterialDialog.Builder(context)
                .title(getTitle())
                .icon(getIcon())
                .positiveText(null)
                .negativeText(R.string.cancel)
                .negativeColor(Color.BLACK)
                .items(this.getEntries())
                .itemsCallbackSingleChoice(getValueIndex(), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence text) {
                        // Reports a positive click to the base dialog preference, as if a confirm
                        // button had been pressed.
                        onClick(null, DialogInterface.BUTTON_POSITIVE);
                        materialDialog.dismiss();
                        // Skips storing when no row index was given or the preference has no entry
                        // values, so the array lookup cannot fail.
                        if (which >= 0 && getEntryValues() != null) {
                            String value = getEntryValues()[which].toString();
                            // The listener can veto. If it returns false, the stored value stays
                            // as it was.
                            if (callChangeListener(value)) {
                                setValue(value);
                            }
                        }
                        return true;
                    }
                });

        // Uses the base class's optional custom view and binds it first. Without one, the dialog
        // message is shown as plain content.
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            mBuilder.customView(contentView, false);
        } else {
            mBuilder.content(getDialogMessage());
        }

        mBuilder.show();
    }
}
