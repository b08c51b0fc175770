/*
 * Feeds a Spinner from a Vector of Category objects. The count, items, ids and both kinds of row
 * view come from the vector, not from SimpleAdapter's own data. The closed spinner and the
 * dropdown rows both show the category name. Each recycles convertView through a ViewHolder stored
 * in the view's tag.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.Vector;

/*
The CategoryAdapter class provides the list of categories for a spinner.
 */
public class CategoryAdapter extends SimpleAdapter {

	private LayoutInflater inflater; //Sets up the Inflater object
	private Vector<Category> categories; //A local reference to the vector of Category objects

	public CategoryAdapter(Context context, Vector<Category> _categories) {

		// The superclass gets no data, layout or mapping. Each method the spinner needs for
		// drawing is overridden below, reading the vector instead.
		super(context, null, 0, null, null);

		inflater = LayoutInflater.from(context);
		// The vector is kept by reference, so the caller's later additions or removals change what
		// getCount and the views report.
		categories = _categories;
	}

	/**
	 * The spinner shows exactly as many rows as the vector holds, so an empty vector gives an
	 * empty spinner.
	 */
	@Override
	public int getCount(){  return categories.size(); }

	@Override
	public View getDropDownView (int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;

		// A recycled convertView already carries its ViewHolder from an earlier call. Only a new
		// row is inflated, from the platform dropdown layout, and it is not attached to parent
		// because the list adds it itself.
		if (convertView == null) {
	    	// This is the first time the method is called for this object.

	        //Inflate the view for the single entry of the combo box and assign it to convertView
			view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

			holder = new ViewHolder();

	        //Assign the textview in the layout to holder.label
	        holder.label = (TextView)view.findViewById(android.R.id.text1);

	        //Stores the ViewHolder object as the convertView tag
	        view.setTag(holder);
	    }
		else {
	        //Retrieve the ViewHolder instance from the convertView Tag
			holder = (ViewHolder)view.getTag();
	    }

	    //Updates the label in the combo box list with the category name
		holder.label.setText(categories.elementAt(position).getName());

		//Return the view that contains the TextView to be displayed
	    return view;
	}

	/**
	 * elementAt throws ArrayIndexOutOfBoundsException for a position outside 0 to size-1, and both
	 * view methods index the vector the same way.
	 */
	@Override
	public Object getItem(int position) {
		//Returns the entire Category object
		return categories.elementAt(position);
	}

	/**
	 * The id is just the position, so an id follows the slot, not the Category, when the vector is
	 * reordered.
	 */
	@Override
	public long getItemId(int position) {
		//Returns the index of the Category in the vector
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;

	    // Recycles rows the same way as getDropDownView, but uses the compact simple_spinner_item
	    // layout shown in the closed spinner.
	    if (convertView == null) {
	    	//This is the first time the method is called for this object

	        //Inflate the view for the string array and assign it to convertView
	        view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);

	        //Create an instance of te ViewHolder class
	        holder = new ViewHolder();

	        //Assign the textview in the layout to holder.label
	        holder.label = (TextView)view.findViewById(android.R.id.text1);

	        //Stores the ViewHolder object as the convertView tag
	        view.setTag(holder);
	    }
		else {
	        //Retrieve the ViewHolder instance from the convertView Tag
			holder = (ViewHolder)view.getTag();
	    }

	    //Updates the label in the combo box list with the category name
		holder.label.setText(categories.elementAt(position).getName());

		//Return the view that contains the TextView to be displayed
	    return view;
	}

	//This static class is used to reduce the number of repetitive calls to findViewById() when instantiating entries in a ListView.
	static class ViewHolder {
		/**
		 * The row's text1 view, found once per inflated row and reused on every rebind.
		 */
		TextView label;
	}
}
