/*
 * Binds each cursor row to a single text1 view. When abbreviations are enabled and the row has
 * one, it shows the trimmed unit name followed by a comma and the abbreviation; otherwise it shows
 * the name.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * UnitCursorAdapter
 * Uses SimpleCursorAdapter to display UCP unit cursor, with addition of being able to format the units "Name" field
 * to optionally display the units "Abbreviation" field.
 */
public class UnitCursorAdapter extends SimpleCursorAdapter {

    private int   layoutResource;
    private boolean showAbbreviations = true;
    final LayoutInflater inflater;

    public UnitCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        layoutResource = layout;
        inflater       = LayoutInflater.from(context);
    }

    public void setShowAbbreviations(boolean showAbbreviations) {
        this.showAbbreviations = showAbbreviations;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column indexes are looked up by name on every bind, so the cursor needs a Name column,
        // and an Abbreviation column while abbreviations are shown.
        final String unitName   = cursor.getString(cursor.getColumnIndex("Name"));

        String name = unitName;
        if (showAbbreviations) {
            final String abbreviation = cursor.getString(cursor.getColumnIndex("Abbreviation"));
            // A null or empty abbreviation leaves the name untrimmed; name "Metre " with "m" shows
            // "Metre, m".
            if (abbreviation != null && !abbreviation.equals("")) {
                name = unitName.trim() + ", " + abbreviation;
            }
        }

        TextView tv = view.findViewById(android.R.id.text1);
        // If the layout has no text1 view, the row text is simply not set.
        if (tv != null) tv.setText(name);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(layoutResource, parent, false);
    }
}
