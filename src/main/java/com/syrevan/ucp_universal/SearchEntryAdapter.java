/*
 * Fills a list with two-line rows for search entries, the first line the entry's name and the
 * second its category. Rows come from the category_list_item layout, and getView recycles them
 * through a holder in each row's tag, so only new rows pay for findViewById.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrevan.ucp.R;

import java.util.ArrayList;

/**
 * List adapter over SearchEntry items. The superclass gets no data or mapping; count, items and
 * row views all come from entries.
 */
public class SearchEntryAdapter extends SimpleAdapter {

    private LayoutInflater inflater;

    /**
     * Held by reference, so later changes to this list change what the adapter reports.
     */
    private ArrayList<SearchEntry> entries;

    public SearchEntryAdapter(Context context, ArrayList<SearchEntry> entries) {
        super(context, null, 0, null, null);
        inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int i) {
        // An out-of-range index throws IndexOutOfBoundsException from ArrayList.get.
        return entries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change if the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        CategoryViewHolder viewHolder = null;
        // Rows are recycled. A row is inflated and its holder stored as the tag only when no view
        // is passed in; recycled rows reuse the stored TextViews.
        if (view == null) {
            // With a null parent, the layout root's layout parameters are dropped.
            view = inflater.inflate(R.layout.category_list_item, null);
            viewHolder = new CategoryViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.category_name);
            viewHolder.descriptionView = (TextView) view.findViewById(R.id.category_description);
            view.setTag(viewHolder);
        } else {
            viewHolder = (CategoryViewHolder) view.getTag();
        }

        // Both texts are set on every call, because a recycled row still shows the texts of its
        // earlier entry.
        viewHolder.nameView.setText(entries.get(position).name);
        // The second line shows the entry's category field.
        viewHolder.descriptionView.setText(entries.get(position).category);

        return view;
    }

    /**
     * Caches the two TextViews of a row.
     */
    class CategoryViewHolder {
        TextView nameView;
        TextView descriptionView;
    }
}
