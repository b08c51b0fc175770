/*
 * Builds a sorted, searchable list of category and unit names from UnitDao and wraps it in
 * SearchEntryAdapter instances. Category rows carry the search-category label as their category,
 * and unit rows carry their category's name and id. The getters use that label to tell the two
 * kinds apart. createAdapter must run first: it fills units, which filterAdapter narrows into
 * filteredUnits, the list that positions in the getters refer to.
 */
package com.syrevan.ucp_universal;

import android.database.Cursor;
import android.widget.SimpleAdapter;

import com.syrevan.ucp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UnitSearch {

	private ArrayList<SearchEntry> units;
	private androidx.appcompat.app.AppCompatActivity activity;
	private UnitDao dbHelper;
	private String categoryLabel;
	private ArrayList<SearchEntry> filteredUnits;

	public UnitSearch(androidx.appcompat.app.AppCompatActivity activity, int languageSelection) {

		this.activity = activity;
		dbHelper = new UnitDao(activity, languageSelection);
		categoryLabel = activity.getResources().getString(R.string.search_category);
	}

	public SimpleAdapter createAdapter() {

		final Cursor cursor = dbHelper.queryCategories(true, false, 0);
		units = new ArrayList<>();
		if (cursor.moveToFirst()) {
			int columnIndexName = cursor.getColumnIndexOrThrow("Name");
			int columnIndexId = cursor.getColumnIndexOrThrow("_id");
			String name, categoryName;
			int id;

			do {
				name = cursor.getString(columnIndexName);
				categoryName = categoryLabel;
				id = cursor.getInt(columnIndexId);
				units.add(new SearchEntry(name, categoryName, id));
			} while (cursor.moveToNext());
		}
		cursor.close();

		int categoryId;
		String categoryName;
		// The size is taken before the loop, so only the category entries are visited and not the
		// unit entries appended inside it.
		int size = units.size();
		for (int i = 0; i < size; i++) {
			categoryId = units.get(i).id;
			categoryName = units.get(i).name;
			Cursor cursor2 = dbHelper.queryUnits(categoryId, true, false, 0);
			if (cursor2.moveToFirst()) {
				int columnIndexName = cursor2.getColumnIndexOrThrow("Name");
				String name;

				do {
					name = cursor2.getString(columnIndexName);
					// Unit rows store the category id, not an id of their own.
					units.add(new SearchEntry(name, categoryName, categoryId));
				} while (cursor2.moveToNext());
			}
			cursor2.close();
		}
		Collections.sort(units, new Comparator<SearchEntry>() {
			@Override
			public int compare(SearchEntry entry1, SearchEntry entry2) {
				return entry1.searchKey.compareToIgnoreCase(entry2.searchKey);
			}
		});
		filteredUnits = units;
		return new SearchEntryAdapter(activity, units);
	}

	/**
	 * searchKey is matched as given against normalized keys, so it should go through
	 * SearchEntry.normalize first. Each call filters the full sorted list again.
	 */
	public SimpleAdapter filterAdapter(String searchKey, boolean useStartsWith) {

		filteredUnits = new ArrayList<>();
		if (useStartsWith) {
			for (int i = 0; i < units.size(); i++) {
				if (units.get(i).searchKey.startsWith(searchKey)) filteredUnits.add(units.get(i));
			}
		} else {
			for (int i = 0; i < units.size(); i++) {
				if (units.get(i).searchKey.contains(searchKey)) filteredUnits.add(units.get(i));
			}
		}
		return new SearchEntryAdapter(activity, filteredUnits);
	}

	/**
	 * A category row returns its own name and a unit row returns its category; an out-of-range
	 * position gives "".
	 */
	public String getCategoryName(int position) {
		if ((filteredUnits.size() > position) && (position >= 0)) {
			if (categoryLabel.equals(filteredUnits.get(position).category)) {
				return filteredUnits.get(position).name;
			} else {
				return filteredUnits.get(position).category;
			}
		} else {
			return "";
		}
	}

	/**
	 * Returns null for a category row or an out-of-range position.
	 */
	public String getUnitName(int position) {
		if ((filteredUnits.size() > position) && (position >= 0)) {
			if (!categoryLabel.equals(filteredUnits.get(position).category)) {
				return filteredUnits.get(position).name;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
