/*
 * Presents a list of categories for a ListView with two optional extra rows: a search entry at the
 * top and a show or hide toggle at the bottom. getCount and getItem shift positions around these
 * extra rows. getView draws the extra rows in italics with the description color and the real
 * categories in the primary text color. The three flags are read on every call, so they must stay
 * the same across one layout pass.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrevan.ucp.R;

import java.util.Vector;

public class CategoryListAdapter extends SimpleAdapter
{
	private LayoutInflater inflater;
	private Vector <Category> items;
	private Category searchItem, hideItem, showItem;
	private boolean showSearch = true, showToggle = true, showHidden = false;
	private ColorStateList descriptionColor = null;
    private ColorStateList primaryTextColor;
	
	public CategoryListAdapter (Context context, Vector <Category> resultArray) 
	{
		// The superclass gets no data or layout, so every row comes from the overridden getCount,
		// getItem and getView.
		super (context, null, 0, null, null);
		inflater = LayoutInflater.from (context);
		this.items = resultArray;
		searchItem = new Category (context.getResources().getString(R.string.search_title), context.getResources().getString(R.string.search_description));
		hideItem = new Category(context.getResources().getString(R.string.hide_title), context.getResources().getString(R.string.hide_description));
		showItem = new Category(context.getResources().getString(R.string.show_title), context.getResources().getString(R.string.show_description));

        // The theme's primary text color is kept so a recycled row that was highlighted can be
        // reset to it.
        TypedArray a=context.obtainStyledAttributes(new int[]{R.attr.customPrimaryTextColor});
        primaryTextColor = a.getColorStateList(0);
        a.recycle();
        }

    static class ViewHolder
	{
		TextView nameView;
		TextView descriptionView;
		boolean highlighted;
	}
	
	public void setShowToggle (boolean show)
	{
		showToggle = show;
	}
	
	public void setShowHidden (boolean show)
	{
		showHidden = show;
	}
	
	public void setShowSearch (boolean show)
	{
		showSearch = show;
	}
	
	@Override
	public int getCount() 
	{
		// For example, 5 categories with both extra rows shown give a count of 7.
		int count = items.size();
	
		if (showSearch)
			count ++;
	
		if (showToggle)
			count ++;
	
		return count;
	}
	
	@Override
	public Object getItem (int position) 
	{
		if (showSearch)
		{
			if (position == 0)
				return searchItem;
	
			// Shifts past the search row so position now indexes items; with search shown,
			// position 6 of 7 becomes 5.
			position --;
		}
	
		if (showToggle)
		{
			int listSize = items.size();
	
			// Any position at or past the end of items is the toggle row. It offers the show entry
			// while hidden categories are not shown, and the hide entry while they are.
			if (position >= listSize)
				return !showHidden? showItem: hideItem;
		}
	
		// Positions must stay below getCount, since elementAt throws for an index past the end of
		// items.
		return items.elementAt(position);
	}
	
	@Override
	public long getItemId (int position) 
	{
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) 
	{
		Category category;
		ViewHolder holder;
	
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.category_list_item, null);
			holder = new ViewHolder ();
			holder.nameView = (TextView) convertView.findViewById(R.id.category_name);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.category_description);
			holder.highlighted = false;
	
			// The first inflated row's description color is kept and reused as the name color of
			// highlighted rows.
			if (descriptionColor == null)
				descriptionColor = holder.descriptionView.getTextColors();
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
	
		category = (Category) getItem(position);
	
		// The search entry and the show/hide entry are drawn in italics with the description color
		if ((showSearch && position == 0) || (showToggle && !showSearch && position >= items.size ()) || (showToggle && showSearch && position > items.size ()))
		{
			// highlighted records the color state of a recycled view, so the name color only
			// changes when a row switches between highlighted and plain.
			if (! holder.highlighted)
			{
				if (descriptionColor != null)
					holder.nameView.setTextColor(descriptionColor);
	
				holder.highlighted = true;
			}
	
			SpannableString name = new SpannableString(category.getName());
			name.setSpan (new StyleSpan (Typeface.ITALIC), 0, name.length (), 0);
			holder.nameView.setText(name);
			SpannableString description = new SpannableString(category.getDescription());
			description.setSpan (new StyleSpan (Typeface.ITALIC), 0, description.length (), 0);
			holder.descriptionView.setText(description);
		}
		else
		{
			if (holder.highlighted)
			{
                holder.nameView.setTextColor(primaryTextColor);
				holder.highlighted = false;
			}

			holder.nameView.setText (category.getName());
			holder.descriptionView.setText (category.getDescription());
		}

        return convertView;
	}
}
