/*
 * Supplies a list view with one text row per category, showing each category's name. The parent
 * adapter gets no data, so count, item, id and row all come from the overrides reading the held
 * vector, and getView reuses rows through a holder kept in each row's tag.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * Lists Category names in the platform's one-line list layout.
 */
public class CategoryNameAdapter extends SimpleAdapter{
    private LayoutInflater inflater;
    /**
     * The caller's vector is kept, not copied, so later changes to it change what the adapter
     * reports.
     */
    private Vector<Category> categories;
    
    public CategoryNameAdapter(Context context, Vector<Category> categories) {
        // No data or layout is passed to the parent. getCount, getItem and getView below supply
        // everything from the vector.
        super(context, null, 0, null, null);
        inflater = LayoutInflater.from(context);
        this.categories = categories;        
    }
    
    public int getCount() {
        return categories.size();
    }

    public Object getItem(int position) {
        // An out-of-range position throws ArrayIndexOutOfBoundsException from elementAt.
        return categories.elementAt(position);
        }

    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
        }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder in its tag, so findViewById runs only for
        // newly inflated rows.
        if (convertView == null) {
            // Inflating with a null parent drops any layout parameters set on the layout's root.
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            holder = new ViewHolder();
            holder.textView = (TextView)convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.textView.setText(categories.elementAt(position).getName());
        return convertView;
    }

    class ViewHolder {
        TextView textView;
        }

}
