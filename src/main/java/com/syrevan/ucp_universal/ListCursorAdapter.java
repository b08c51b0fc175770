/*
 * Binds unit rows that have a name column and a value column; each row's value is taken by its
 * position from a subtitles array. The value column's width is measured lazily:
 * setMeasurementSamples stores three sample strings and a maximum width, and the next bindView
 * measures them with the row's paint. Each row keeps its widgets, colour parity and applied width
 * in a ViewHolder tag. bindView changes colour or width only when they differ from what the
 * recycled row already has.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syrevan.ucp.R;

/**
 * ListCursorAdapter
 * Extends SimpleCursorAdapter to show each unit's name (optionally with its abbreviation)
 * next to a value column, alternating text colours between even and odd rows.
 * Row widgets are kept in a ViewHolder stored in the row view's tag.
 */
public class ListCursorAdapter extends SimpleCursorAdapter {

    private int            layoutResource;   // layout resource ID
    private boolean        showAbbreviations = true;
    private String[]       subtitles;
    final LayoutInflater   inflater;
    private int            nameColumn;
    private int            abbreviationColumn;
    private Context        context;

    /**
     * Value-column width in pixels, recomputed on the next bind after new samples are set.
     */
    private int                valueWidth;
    private String             firstSample, secondSample, thirdSample;
    private int                maxColumnWidth;
    /**
     * Starts false, so no measuring happens until samples have been supplied.
     */
    private boolean            needsMeasure;
    private ColorStateList     textColor;
    private ColorStateList     highlightColor;

    public ListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.context    = context;
        this.layoutResource = layout;
        inflater        = LayoutInflater.from(context);
        // With a null cursor the column indexes stay 0.
        if (c != null) {
            nameColumn         = c.getColumnIndex("Name");
            abbreviationColumn = c.getColumnIndex("Abbreviation");
        }

        // Theme attributes supply the even-row (primary) and odd-row (highlighted) colours; the
        // TypedArray is recycled once both are read.
        TypedArray colors = context.obtainStyledAttributes(new int[]{
                R.attr.customPrimaryTextColor,
                R.attr.customHighlightedTextColor});
        textColor      = colors.getColorStateList(0);
        highlightColor = colors.getColorStateList(1);
        colors.recycle();
    }

    // Width of the value column: widest sample plus 10dp, at most half of maxColumnWidth.
    private void measureValueWidth(View view) {
        Rect bounds = new Rect();
        TextView col2 = view.findViewById(R.id.to_list_value);
        Paint paint = col2.getPaint();

        // Takes the widest of the three samples as drawn with the value view's paint.
        paint.getTextBounds(firstSample, 0, firstSample.length(), bounds);
        valueWidth = bounds.width();
        paint.getTextBounds(secondSample, 0, secondSample.length(), bounds);
        if (valueWidth < bounds.width()) valueWidth = bounds.width();
        paint.getTextBounds(thirdSample, 0, thirdSample.length(), bounds);
        if (valueWidth < bounds.width()) valueWidth = bounds.width();

        // Example: a widest sample of 80px plus 10dp at density 2.0 gives 100px; with
        // maxColumnWidth 150 it is capped at 75.
        float px10 = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        valueWidth = (int) (valueWidth + px10);
        if (valueWidth > (maxColumnWidth / 2)) valueWidth = (maxColumnWidth / 2);
        needsMeasure = false;
    }

    public void setMeasurementSamples(String w1, String w2, String w3, int maxColumnWidth) {
        firstSample   = w1;
        secondSample  = w2;
        thirdSample   = w3;
        this.maxColumnWidth = maxColumnWidth;
        needsMeasure  = true;
    }

    public void setShowAbbreviations(boolean showAbbreviations) {
        this.showAbbreviations = showAbbreviations;
    }

    public void setSubtitles(String[] subtitles) {
        this.subtitles = subtitles;
    }

    /**
     * ViewHolder: widget references stored in row view tag at creation time.
     */
    class ViewHolder {
        TextView name;
        TextView value;
        boolean  isEven;
        public int valueWidth;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (needsMeasure) measureValueWidth(view);

        ViewHolder holder = (ViewHolder) view.getTag();
        boolean changed = false;

        String name = cursor.getString(nameColumn);
        if (showAbbreviations) {
            String abbr = cursor.getString(abbreviationColumn);
            if (abbr != null && !abbr.equals(""))
                name = name.trim() + ", " + abbr;
        }

        int rowNum = cursor.getPosition();
        String value = "";
        // Rows beyond the subtitles array, or all rows when none are set, show an empty value.
        if (subtitles != null && rowNum < subtitles.length)
            value = subtitles[rowNum];

        if (holder.name  != null) holder.name.setText(name);
        if (holder.value != null) holder.value.setText(value);

        // Colours change only when the row's parity differs from the recycled view's; a view last
        // used for row 3 and now bound to row 4 switches to the primary colour.
        if (holder.isEven != ((rowNum % 2) == 0)) {
            if ((rowNum % 2) == 0) {
                holder.name.setTextColor(textColor);
                holder.value.setTextColor(textColor);
                holder.isEven = true;
            } else {
                holder.name.setTextColor(highlightColor);
                holder.value.setTextColor(highlightColor);
                holder.isEven = false;
            }
            changed = true;
        }

        // newView starts each holder at Integer.MIN_VALUE, so a new row always gets its width on
        // the first bind; later binds reapply it only after a remeasure changes valueWidth.
        if (holder.valueWidth != valueWidth) {
            holder.valueWidth = valueWidth;
            holder.value.setWidth(holder.valueWidth);
            changed = true;
        }

        if (changed) view.setTag(holder);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(layoutResource, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.name      = view.findViewById(R.id.to_list_name);
        holder.value     = view.findViewById(R.id.to_list_value);
        // New rows start in the even-row colour, consistent with isEven being true.
        holder.isEven    = true;
        holder.valueWidth = Integer.MIN_VALUE;
        holder.name.setTextColor(textColor);
        holder.value.setTextColor(textColor);
        view.setTag(holder);
        return view;
    }
}
