/*
 * Builds a colour picker as a DialogFragment. newInstance packs title, colours, selected colour,
 * column count and size into the arguments Bundle, and onCreateDialog reads them back to lay out
 * one ColorPickerSwatch per colour in a GridLayout inside an AlertDialog. Each swatch reports its
 * tap to this dialog, which forwards the colour to the listener and dismisses itself. The listener
 * is a plain field, not an argument, so it has to be set on every instance that should report
 * picks.
 */
package com.garrevex.simplyNotes.widgets.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.GridLayout;

/**
 * A dialog that shows its title and the given colours as swatches in a grid, the selected one
 * ticked. Picking a swatch hands its colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment
        implements ColorPickerSwatch.OnColorSelectedListener {

    /**
     * The size argument: 1 gives large swatches (tablets), any other value small ones.
     */
    private static final int SIZE_LARGE = 1;

    /**
     * Keys shared by newInstance and onCreateDialog; both must use the same names.
     */
    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";

    private ColorPickerSwatch.OnColorSelectedListener listener;

    /**
     * Values go into the arguments rather than fields so they are still there when the framework
     * recreates the fragment.
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, int size) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Masks the size bits of screenLayout; LARGE and XLARGE screens pass, smaller ones do not.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int selectedColor = args.getInt(KEY_SELECTED_COLOR);
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels: size 1 at density 2.0 gives 64 × 2 = 128 px sides; any other size
        // at density 1.5 gives 48 × 1.5 = 72 px.
        int side = (int) ((args.getInt(KEY_SIZE) == SIZE_LARGE ? 64 : 48) * density);
        // A 4 dp gap around each swatch; the grid's padding below is four times that, 16 dp.
        int margin = (int) (4 * density);

        GridLayout grid = new GridLayout(getActivity());
        // Rows follow from the colour count: 8 colours in 4 columns make two rows.
        grid.setColumnCount(args.getInt(KEY_COLUMNS));
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        // The colours array must not be null: the loop reads it with no check.
        for (int color : args.getIntArray(KEY_COLORS)) {
            ColorPickerSwatch swatch =
                    new ColorPickerSwatch(getActivity(), color, color == selectedColor, this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = side;
            params.height = side;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        // The dialog has no buttons; a swatch tap or cancelling are the only ways to close it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(KEY_TITLE_ID))
                .setView(grid)
                .create();
    }

    @Override
    public void onColorSelected(int color) {
        // Without a listener the pick is dropped, but the dialog still closes.
        if (listener != null) {
            listener.onColorSelected(color);
        }
        dismiss();
    }
}
