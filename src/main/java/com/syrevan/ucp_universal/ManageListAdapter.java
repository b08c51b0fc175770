/*
 * Shows a Vector of RankedEntry as a list of checkbox rows, changing the entries in place rather
 * than copying them. The bulk methods set or flip the hidden flag on every entry, and the two move
 * methods swap the entry at selectedPosition with its neighbour and carry the selection along.
 * Each of these, and the per-row checkbox listener, sets changed, which the caller reads with
 * isChanged and can reset with setChanged. The listener also makes its row the selected one and
 * calls notifyDataSetChanged, so the visible marker text view moves to that row.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrevan.ucp.R;

import java.util.Vector;

/**
 * Shows a Vector of RankedEntry edited in place. Checking a box shows its entry.
 * selectedPosition marks the row that can be moved, and changed records any edit.
 */
public class ManageListAdapter  extends SimpleAdapter {
	
	static class ViewHolder {
		CheckBox checkBox;
		TextView textView;
	}

	private Vector<RankedEntry> items;
	private LayoutInflater inflater;
	/**
	 * Starts at 0, so row 0 can be moved before any box is touched; only the checkbox listener and
	 * the move methods change it.
	 */
	private int selectedPosition = 0;
	
	private boolean changed = false;

	public ManageListAdapter(Context context, Vector<RankedEntry> items) {
		// SimpleAdapter gets no data or mapping; getCount, getItem, getItemId and getView are
		// overridden to read items instead.
		super(context, null, 0, null, null);
		inflater = LayoutInflater.from(context);
		this.items = items;
	}
	
	public Vector<RankedEntry> getItems() {
		return items;
	}
	
	public void setChanged(boolean state) {
		changed = state;
	}
	
	public void toggleAll() {
		
		// Flips each entry on its own, so [hidden, shown] becomes [shown, hidden]. No
		// notifyDataSetChanged is issued, so rows show the new state only once the list is
		// refreshed.
		for (int i = 0; i < items.size(); i++)
			items.elementAt(i).setHidden(!items.elementAt(i).isHidden());
		
		changed = true;
		
	}
	
	public boolean isChanged() {
		return changed;
	}
	
	public void markAllHidden() {
		for (int i = 0; i < items.size(); i++)
			items.elementAt(i).setHidden(true);
		changed = true;
	}
	
	public void markAllVisible() {
		for (int i = 0; i < items.size(); i++)
			items.elementAt(i).setHidden(false);
		changed = true;
	}
	
	public int moveSelectedDown() {

		// With 3 items and selectedPosition 1, elements 1 and 2 are swapped and 2 is returned; at
		// 2 the result is -1 because 2 + 1 equals the size. For an empty vector the second test
		// fails (0 < 0), so -1 is returned.
		if (selectedPosition + 1 != items.size() && selectedPosition < items.size()) {
			
			RankedEntry item = items.elementAt(selectedPosition);
			items.setElementAt(items.elementAt(selectedPosition + 1), selectedPosition);
			items.setElementAt(item, selectedPosition + 1);
			selectedPosition++;
			
			changed = true;
			return selectedPosition;
			
		} else
			
			return -1;

	}

	public int moveSelectedUp() {

		// The mirror of moveSelectedDown: at 0, or when the index is past the end, nothing moves
		// and -1 is returned; from 2 it swaps with 1 and returns 1.
		if (selectedPosition != 0 && selectedPosition < items.size()) {
			
			RankedEntry item = items.elementAt(selectedPosition);
			items.setElementAt(items.elementAt(selectedPosition - 1), selectedPosition);
			items.setElementAt(item, selectedPosition - 1);
			selectedPosition--;
			
			changed = true;
			return selectedPosition;
			
		} else
			
			return -1;
		
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so after a move an id refers to the slot and not to the entry that
		// was in it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.manage_list_item, null);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.manage_list_checkbox);
			holder.textView = (TextView) convertView.findViewById(R.id.manage_list_textview);
			convertView.setTag(holder);
		} 
		else
		{
			holder = (ViewHolder) convertView.getTag();
			if (holder.checkBox.isPressed()) {
				// checkbox is being pressed: use a freshly inflated view instead
				convertView = inflater.inflate(R.layout.manage_list_item, null);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.manage_list_checkbox);
				holder.textView = (TextView) convertView.findViewById(R.id.manage_list_textview);
				convertView.setTag(holder);
			}
		} 
	                            
		holder.checkBox.setText(items.elementAt(position).getName());
		// Holders are reused across positions, so the row index goes on the checkbox itself for
		// the listener to read back.
		holder.checkBox.setTag(new Integer(position));
		// The old listener is removed before setChecked, so restoring a recycled box's state does
		// not edit the previous row's entry, move the selection or set changed.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(!items.elementAt(position).isHidden ());
		
		holder.checkBox.setOnCheckedChangeListener( 
			new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					int position = (Integer)buttonView.getTag();
					items.elementAt(position).setHidden(!isChecked);
					selectedPosition = position;
					
					setChanged(true);
					
					notifyDataSetChanged();
				}

			}
		);

		// INVISIBLE rather than GONE keeps every row the same size whether or not it is selected.
		holder.textView.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);

		return convertView;
	}
	
}
