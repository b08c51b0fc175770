/*
 * Loads categories and their units from a UnitDao and keeps them in memory so screens can refer to
 * them by list index. createCategorySpinnerAdapter fills categories, with a placeholder for the
 * custom category list at index 0. createCustomCategoryAdapter fills customCategories. loadUnits
 * fills allUnits with every unit of one category and visibleUnits with the visible ones only.
 * Later calls turn these indices into database ids for the UnitDao, so each list must be loaded
 * before it is indexed.
 */
package com.syrevan.ucp_universal;

import android.database.Cursor;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.syrevan.ucp.R;

import java.util.Vector;

public class CategoryManager
{
	/**
	 * Every read and write of categories, units and suggestions goes through this object.
	 */
	private UnitDao dbHelper;
	private String customCategoryName;
	/**
	 * Index 0 of categories is the placeholder for the custom list and has no database id, so
	 * indices from the category spinner line up with this vector.
	 */
	private Vector <Category> categories, customCategories;
	/**
	 * visibleUnits holds only units whose Visibility column is nonzero and carries their full
	 * details. allUnits holds every unit with only id, name, value, shift and direction, so
	 * indices into the two differ.
	 */
	private Vector <CurrencyRate> visibleUnits, allUnits;
    private AppCompatActivity activity;
	
	public CategoryManager (AppCompatActivity activity, int languageIndex)
	{
		this.activity = activity;
		dbHelper = new UnitDao (activity, languageIndex);
		
		customCategoryName = activity.getResources().getString(R.string.custom_category_list);
	}
	
	// Only the first unit with the given name is checked.
	private int indexOfUnit (String unitName, boolean inverse, double valueShift)
	{
		// The shift is compared with exact double equality, so 1.0 and 0.9999999 count as
		// different.
		for (int i = 0; i < allUnits.size (); i ++)
			if (unitName.equals(allUnits.elementAt(i).getName()))
			{
				// The value shift must match exactly and the direction must match too. Otherwise
				// this gives -1, even if a later unit has the same name.
				if (allUnits.elementAt(i).getValueShift () == valueShift && allUnits.elementAt(i).isInverse () == inverse)
					return i;
				else
					return -1;
			}
	
		return -1;
	}
	
	/**
	 * Returns the first unit with exactly the same value shift and direction whose name is not
	 * exclude, or -1 if there is none.
	 */
	private int indexOfEquivalentUnit (boolean inverse, double valueShift, String exclude)
	{
		for (int i = 0; i < allUnits.size (); i ++)
			if (allUnits.elementAt(i).getValueShift () == valueShift && allUnits.elementAt(i).isInverse () == inverse)
				if ( !exclude.equals(allUnits.elementAt(i).getName()))
					return i;
	
		return -1;
	}
	
	public int indexOfCategory (String name)
	{
		// Names are compared exactly and case-sensitively, and the first match wins, including the
		// placeholder at index 0.
		for (int i = 0; i < categories.size (); i ++)
			if (categories.elementAt(i).getName().equals(name))
				return i;
	
		return -1;
	}
	
	public CurrencySpinnerAdapter createUnitAdapter ()
	{
		// Gives null until loadUnits has filled allUnits.
		if (allUnits == null || activity == null)
			return null;
	
		return new CurrencySpinnerAdapter(activity, allUnits);
	}
	
	public void removeCustomCategory (int index)
	{
		// index refers to customCategories, so createCustomCategoryAdapter must have run first.
		int id = customCategories.elementAt(index).getId();
		dbHelper.dropCategory(id);
	}
	
	public void deleteUnit (int category, int index)
	{
		int cat_id = categories.elementAt(category).getId();
		// index is a position in visibleUnits, not allUnits; the two only match when every unit is
		// visible.
		int unit_id = visibleUnits.elementAt(index).getId();
		dbHelper.deleteUnit(cat_id, unit_id);
	}
	
	public void replaceUnit (int category, int index, CurrencyRate newUnit)
	{
		int cat_id = categories.elementAt(category).getId();
		int unit_id = visibleUnits.elementAt(index).getId();
		dbHelper.updateUnit(cat_id, unit_id, newUnit);
	}
	
	public void saveUnit (int category, CurrencyRate newUnit)
	{
		int cat_id = categories.elementAt(category).getId();
		dbHelper.insertUnit(cat_id, newUnit);
	}
	
	public void addCategory (Category category)
	{
		dbHelper.insertCategory(category);
	}
	
	public void submitSuggestion (Suggestion draft)
	{
		dbHelper.insertSuggestion(draft);
		// The draft is stored before the uploader starts, and the activity is passed to it as its
		// only argument.
		SuggestionUploader uploader = new SuggestionUploader();
		uploader.execute (activity);
	}
	
	public boolean unitNameUnused (int index, String unitName)
	{
		int id = categories.elementAt(index).getId();
		return dbHelper.unitNameUnused(id, unitName);
	}
	
	public int getMaxCategoryPosition ()
	{
		return dbHelper.getMaxCategoryPosition();
	}
	
	public String categoryIdent (int index)
	{
		// An index past the end gives an empty string instead of an exception; negative indices
		// still throw.
		if(index >= categories.size ())
			return "";

		return categories.elementAt(index).getIdent();
	}
	
	public String unitAbbreviation (int category, int index)
	{
		// Category 0 is the custom list, which has no units and so no abbreviation.
		if (category == 0)
			return "";
	
		if (index >= visibleUnits.size ())
			return "";
	
		return visibleUnits.elementAt(index).getAbbreviation();
	}
	
	public void renameCustomCategory (int index, String newName)
	{
		int id = customCategories.elementAt(index).getId();
		dbHelper.renameCategory(id, newName);
	}
	
	// Finds another unit with the same value shift and direction and stores the match in fromUnit.
	public boolean selectMatchingUnit (int index, CurrencyRate fromUnit)
	{
		// With a single unit there is nothing to convert against, so the unit index is set to 0
		// and false is returned.
		if (allUnits.size () == 1)
		{
			fromUnit.setUnitIndex(0);
			return false;
		}
	
		String name = visibleUnits.elementAt(index).getName();
		String eqName = visibleUnits.elementAt(index).getOrigin();
		boolean inverse = visibleUnits.elementAt(index).isInverse();
		double value = visibleUnits.elementAt(index).getValue();
		double valueShift = visibleUnits.elementAt(index).getValueShift();
		int j;
		
		// If no unit in allUnits has this name, j ends at allUnits.size() and that value is stored
		// as the unit index.
		for (j = 0; j < allUnits.size (); j ++)
			if (name.equals(allUnits.elementAt(j).getName()))
				break;
	
		fromUnit.setUnitIndex(j);
	
		int eq;

		// The named equivalent is tried first. If it is missing or does not match, any other unit
		// with the same value shift and direction is used.
		if (eqName == null || eqName.equals(""))
			eq = -1;
		else
			eq = indexOfUnit(eqName, inverse, valueShift);

		if (eq == -1)
			eq = indexOfEquivalentUnit(inverse, valueShift, name);
	
		if (eq != -1)
		{
			// The factor is the ratio of the two values. For example, values 2.5 and 0.5 give 5.
			fromUnit.setValue(value / allUnits.elementAt(eq).getValue());
			// The reference index points into allUnits, like the unit index set above.
			fromUnit.setReferenceIndex(eq);
		}
	
		// When no match is found, fromUnit keeps its old value and reference index, but its unit
		// index has already been updated.
		return eq != -1;
	}
	
	public boolean categoryNameUnused (String name)
	{
		return dbHelper.categoryNameUnused(name);
	}
	
	public SimpleAdapter createCategorySpinnerAdapter () 
	{
		Category category;
		Cursor cursor = dbHelper.queryCategories(true, false, 2);
		// categories is rebuilt on every call, so it follows the latest query.
		categories = new Vector<Category> ();
		// The placeholder goes in first, so database rows start at index 1.
		category = new Category(customCategoryName);
		categories.add(category);
	
		if (cursor.moveToFirst ())
		{
			int nameColumn = cursor.getColumnIndexOrThrow("Name");
			int idColumn = cursor.getColumnIndexOrThrow("_id");
			int identColumn = cursor.getColumnIndexOrThrow("Ident");
			
			do 
			{
				category = new Category(cursor.getInt(idColumn), cursor.getString(nameColumn), cursor.getString(identColumn));
				categories.add(category);
			}
			while (cursor.moveToNext ());	
		}
	
		cursor.close();
		SimpleAdapter adapter = new CategoryAdapter (activity, categories);
		adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
					
		return adapter;
	}
	
	public String categoryName (int index)
	{
		if(index>= categories.size ())
			return "";
	
		return categories.elementAt(index).getName();
	}
	
	public String itemName (int category, int index)
	{
		RankedEntry entity = null;
	
		// For category 0 the index is into customCategories; otherwise it is into visibleUnits of
		// the loaded category.
		if (category == 0)
		{
			if (index >= customCategories.size ())
				return "";
	
			entity = customCategories.elementAt(index);
		}
		else
		{
			if (index >= visibleUnits.size ())
				return "";
	
			entity = visibleUnits.elementAt(index);
		}
	
		return entity.getName();
	}
	
	public CurrencyRate getUnit (int index)
	{
		if (index >= allUnits.size ())
			return null;
	
		// A new CurrencyRate is built from the stored entry instead of handing out the entry
		// itself.
		return new CurrencyRate(allUnits.elementAt(index));
	}
	
	public CategoryNameAdapter createCustomCategoryAdapter ()
	{
		Cursor cursor = dbHelper.queryCategories(true, true, 2);
		Category catg;
		customCategories = new Vector<Category> ();
	
		if (cursor.moveToFirst ())
		{
			int nameColumn = cursor.getColumnIndexOrThrow("Name");
			int idColumn = cursor.getColumnIndexOrThrow("_id");
	
			do 
			{
				catg = new Category(cursor.getInt(idColumn), cursor.getString(nameColumn));
				customCategories.add(catg);
			}
			while (cursor.moveToNext ());	
		}
	
		cursor.close();
	
		return new CategoryNameAdapter (activity, customCategories);
	}
	
	public int getMaxUnitPosition (int category)
	{
		int catID = categories.elementAt(category).getId();
		return dbHelper.getMaxUnitPosition(catID);
	}
	
	public SimpleAdapter createAdapterForCategory (int category)
	{
		// Category 0 shows the custom category list instead of units.
		if (category == 0)
			return createCustomCategoryAdapter ();
		else
			return loadUnits (category);
	}
	
	public UnitListAdapter loadUnits (int category)
	{
		int catID = categories.elementAt(category).getId();
		Cursor cursor = dbHelper.queryUnits(catID, true, false, 2);
		int id, idColumn, nameColumn, abbreviationColumn, valueColumn, valueShiftColumn, inverseColumn, positionColumn, visibilityColumn, hiddenColumn, originColumn;
		String name, abbreviation, origin;
		double value, valueShift;
		boolean inverse, visible, hidden;
		CurrencyRate unit;
		// Both unit vectors are replaced on every call, so they describe only the most recently
		// loaded category.
		visibleUnits = new Vector <CurrencyRate>();
		allUnits = new Vector <CurrencyRate>();
	
		if (cursor.moveToFirst ())
		{
			idColumn = cursor.getColumnIndexOrThrow("_id");
			nameColumn = cursor.getColumnIndexOrThrow("Name");
			valueColumn = cursor.getColumnIndexOrThrow("Value");
			valueShiftColumn = cursor.getColumnIndexOrThrow("ValueShift");
			inverseColumn = cursor.getColumnIndexOrThrow("Inverse");
			abbreviationColumn = cursor.getColumnIndexOrThrow("Abbreviation");
			positionColumn = cursor.getColumnIndexOrThrow("Position");
			visibilityColumn = cursor.getColumnIndexOrThrow("Visibility");
			hiddenColumn = cursor.getColumnIndexOrThrow("Hidden");
			originColumn = cursor.getColumnIndexOrThrow("Origin");
			
			do 
			{
				id = cursor.getInt(idColumn);
				name = cursor.getString(nameColumn);
				value = cursor.getDouble (valueColumn);
				valueShift = cursor.getDouble (valueShiftColumn);
				// Zero maps to false and any other integer to true, since SQLite stores booleans
				// as integers.
				inverse = cursor.getInt (inverseColumn) == 0? false: true;
				// allUnits entries get an empty abbreviation, hidden and visible set to false, and
				// position 0. Only the visibleUnits copy carries these columns and the origin.
				unit = new CurrencyRate(id, name, "", value, valueShift, inverse, false, false, 0);
				allUnits.add(unit);
	
				visible = cursor.getInt (visibilityColumn) == 0? false: true;
	
				if (visible)
				{
					abbreviation = cursor.getString(abbreviationColumn);
					int position = cursor.getInt(positionColumn);
					hidden = cursor.getInt(hiddenColumn) == 0? false: true;
	
					origin = cursor.getString(originColumn);
					unit = new CurrencyRate(id, name, abbreviation, value, valueShift, inverse, hidden, visible, position, origin);
					visibleUnits.add(unit);
				}
			}
			while (cursor.moveToNext ());	
		}
	
		cursor.close();
		// The adapter receives both vectors: visibleUnits for the rows and allUnits as the full
		// set.
		UnitListAdapter adapter = new UnitListAdapter (this.activity, visibleUnits, allUnits);
	
		return adapter;
	}
}
