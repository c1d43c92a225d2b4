/*
 * Puts the palette, selected colour, column count and swatch size into the fragment arguments in
 * newInstance, and onCreateDialog rebuilds the whole grid from those arguments, so a dialog the
 * system recreates shows the same swatches. Each swatch calls onColorSelected on this dialog,
 * which passes the colour on to the listener and dismisses. The listener is a plain field and not
 * an argument, so it has to be set again on a recreated fragment.
 */
package com.mivavan.smsplus.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;
import android.widget.ScrollView;

import com.mivavan.smsplus.style.ColorGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing a grid of colour swatches of a palette. Choosing one hands the colour to the
 * listener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    private int mTitleResId;
    private List mColors;
    private int mSelectedColor;
    private int mColumns;
    private int mSize;
    private ColorPickerSwatch.OnColorSelectedListener mListener;

    public static ColorPickerDialog newInstance(int titleResId, ColorGenerator colors, int selectedColor, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        // The palette is copied into a new ArrayList when the dialog is built, so later changes to
        // the generator's colours do not reach an existing dialog.
        args.putIntegerArrayList("colors", new ArrayList<Integer>(colors.getColors()));
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mTitleResId = args.getInt("title_id");
        mColors = args.getIntegerArrayList("colors");
        mSelectedColor = args.getInt("selected_color");
        mColumns = args.getInt("columns");
        mSize = args.getInt("size");
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(mColumns);
        // The margin is an eighth of the swatch size on each side: size 48 gives 6, so each grid
        // cell takes 48 + 6 + 6 = 60 px.
        int margin = mSize / 8;
        for (Object c : mColors) {
            int color = (Integer) c;
            // A swatch is checked only when its colour equals the selected colour exactly, so
            // every duplicate of that colour in the palette shows the ring.
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color, color == mSelectedColor, this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = mSize;
            params.height = mSize;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        // The ScrollView lets a palette taller than the dialog be scrolled.
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(grid);
        return new AlertDialog.Builder(getActivity()).setTitle(mTitleResId).setView(scroll).create();
    }

    @Override
    public void onColorSelected(int color) {
        mSelectedColor = color;
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        // The dialog closes after the colour is passed on, whether or not a listener was set.
        dismiss();
    }
}
