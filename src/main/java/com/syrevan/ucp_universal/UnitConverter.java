/*
 * Serves the converter screens from UnitDao, with a call order the methods depend on. A category
 * setup method fills categories and its cursor; setupSpinner then loads the chosen category's
 * units into conversionUnits and sizes outputs; setupToList shares that same cursor and the
 * outputs array with the target list. convert goes from the input to an intermediate value in the
 * source unit's terms and then to the target, optionally filling outputs for every unit. When a
 * cursor requeries, observers rebuild the vectors and rerun the last conversion from the stored
 * arguments; a failed requery of the unit cursor sets cursorLost for checkCursorLost.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.syrevan.ucp.R;

import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

/**
 * Loads categories and the units of one category from UnitDao, converts an input expression
 * between two units, and fills one output string per unit for the target list. Both cursors are
 * managed by the activity and watched by observers that rebuild the cached vectors.
 */
public class UnitConverter {
	
	private UnitDao database;
	
	private AppCompatActivity activity;
	
	private Vector<Category> categories;
	private Vector<CurrencyRate> conversionUnits;
	
	/**
	 * parsedInput is the number read from the input; intermediateValue is parsedInput times the
	 * source value plus the source shift, and recalculateOutputs reuses it for every target.
	 */
	private double parsedInput;
	private double intermediateValue;
	
	/**
	 * These, with expression, hold the last convert arguments, so ConversionCursorObserver can
	 * repeat that conversion after a requery.
	 */
	private int fromIndex;
	private int toIndex;
	private boolean updateAll;
	
	private String result;
	/**
	 * One string per unit. The same array is given to toListAdapter as subtitles, so filling it in
	 * place changes what the list shows, and a replacement array has to be handed over again.
	 */
	private String[] outputs;
	
	/**
	 * Mode 1, 2 or 3 picks a DoubleFormatter method in formatValue; any other value, including the
	 * default 0, uses formatNumber.
	 */
	private int formatMode;
	private int precision;
	
	private String expression;
	
	private Cursor unitCursor;
	private Cursor conversionCursor;
	
	private UnitCursorAdapter spinnerAdapter;
	private ListCursorAdapter toListAdapter;
	
	/**
	 * 1 when the last source unit was inverse, else 0; written by computeConversion and read by
	 * recalculateOutputs.
	 */
	private int inverseCount;
	
	private String invalidMessage;
	
	private boolean cursorLost;
	
	/**
	 * Ident of the category last picked in setupSpinner; convert compares it with "c_numbers"
	 * whenever both indices are valid.
	 */
	private String currentCategory;
	
    class CategoryCursorObserver extends DataSetObserver {
    	
    	@Override
    	public void onChanged() {
			
			super.onChanged();
			
			// Resizing first makes the vector match the row count: slots are then overwritten by
			// position, surplus entries are dropped, and an empty cursor leaves size 0.
			categories.setSize(unitCursor.getCount());
			
			if (unitCursor.moveToFirst()) {
				
				int inameColumn = unitCursor.getColumnIndexOrThrow("Name");
				int identColumn = unitCursor.getColumnIndexOrThrow("_id");
				int categColumn = unitCursor.getColumnIndexOrThrow("Ident");
				int descColumn = unitCursor.getColumnIndexOrThrow("Description"); 
			
				int updateCount = 0;
				
				do {

					Category unitRecord = new Category(unitCursor.getInt(identColumn), 
							unitCursor.getString(inameColumn), unitCursor.getString(categColumn),
							unitCursor.getString(descColumn));
					
					categories.setElementAt(unitRecord, updateCount++);
				
				} while (unitCursor.moveToNext());
			
			}
		}
    }
	
    class ConversionCursorObserver extends DataSetObserver {
    	
    	@Override
    	public void onChanged() {
    		
    		super.onChanged();
    		
    		int count;
    		
    		try {
    			
    			// If getCount throws SQLiteException, the unit cursor is given up: units are
    			// emptied, this observer is unregistered, the cursor is unmanaged and closed, both
    			// adapters are detached, and cursorLost is raised.
    			count = conversionCursor.getCount();
    			
    		} catch (SQLiteException e) {
    			
    			conversionUnits.setSize(0);
    			
    			conversionCursor.unregisterDataSetObserver(this);
    			
    			activity.stopManagingCursor(conversionCursor);
    			
            	conversionCursor.close();
            	
            	spinnerAdapter.changeCursor(null);
            	
            	toListAdapter.changeCursor(null);
            	
            	cursorLost = true;
            	
            	return;
    			
    		}
    		
			conversionUnits.setSize(count);
			
			if (conversionCursor.moveToFirst()) {
				
				int identColumn = conversionCursor.getColumnIndexOrThrow("_id");
				int inameColumn = conversionCursor.getColumnIndexOrThrow("Name");
				int valueColumn = conversionCursor.getColumnIndexOrThrow("Value");
				int shiftColumn = conversionCursor.getColumnIndexOrThrow("ValueShift");
				int inverColumn = conversionCursor.getColumnIndexOrThrow("Inverse");
			
				int updateCount = 0;
				
				do {

					CurrencyRate unitRecord = new CurrencyRate(conversionCursor.getInt(identColumn), 
							conversionCursor.getString(inameColumn), "",
							conversionCursor.getDouble(valueColumn),
							conversionCursor.getDouble(shiftColumn),
							conversionCursor.getInt(inverColumn) != 0, false, false, 0);
					
					conversionUnits.setElementAt(unitRecord, updateCount++);
				
				} while (conversionCursor.moveToNext());
			
			}
			
			// The unit count may have changed, so a new array is made and passed to the list
			// again.
			outputs = new String[conversionUnits.size()];
			
			// To refresh the list
			if (toListAdapter != null)
				toListAdapter.setSubtitles(outputs);
			
			int size = conversionUnits.size();
			// Clamps the stored indices to the new last index, e.g. toIndex 7 with 5 units becomes
			// 4; with no units both become -1, which makes convert clear the outputs.
			if (fromIndex >= size)
				fromIndex = size - 1;
			if (toIndex >= size)
				toIndex = size - 1;
			
			// The result reaches the screen only when the activity's class is exactly
			// ConvertActivity, not a subclass.
			String converted = convert(expression, fromIndex, toIndex, updateAll);

			// For convert activity only
			if (activity.getClass() == ConvertActivity.class) {
				
				((ConvertActivity)activity).toValue.setText(converted);
			
			}
    	}
    }

	class AdapterNotifyObserver extends DataSetObserver {
		
		private CategoryListAdapter listAdapter;
		
		AdapterNotifyObserver(CategoryListAdapter listAdapter) {
			
			super();
			
			this.listAdapter = listAdapter;
		}
		
		@Override
		public void onChanged() {

			super.onChanged();
			
			// Forwards the cursor change so the list redraws from the categories vector that
			// CategoryCursorObserver refills.
			listAdapter.notifyDataSetChanged();
		}
	}
	
    public UnitConverter(AppCompatActivity activity, int language) {
    	
    	super();
    	
    	this.activity = activity;
    	
    	Resources res = activity.getResources();
    	
    	// invalidMessage is read once here so convert can return it without going back to
    	// resources.
    	database = new UnitDao(activity, language);
    	
    	invalidMessage = res.getString(R.string.invalid_expression);
    	
    	cursorLost = false;
    	
    }
    
    public static int checkLanguageVersion(Context context, String systemLanguage) {
    	
    	// Returned unchanged when the version query has no row. A "SemiLite" details value adds
    	// 1000, so a stored 20 is returned as 1020.
    	int version = 15;
    	
    	UnitDao database = new UnitDao(context, 0);
    	
    	Cursor cursor = database.getVersion();
    	
    	String language = "";
    	
    	if (cursor.moveToFirst()) {
    	
    		int languageColumn = cursor.getColumnIndexOrThrow("Language");
			int versionColumn = cursor.getColumnIndexOrThrow("VersionNumber");
			int detailsColumn = cursor.getColumnIndexOrThrow("Details");
    		
			language = cursor.getString(languageColumn);
			
			version = cursor.getInt(versionColumn);
			
			if ("SemiLite".equalsIgnoreCase(cursor.getString(detailsColumn)))
				version += 1000;
			
			if (language == null)
				language = "";
			
    	}
    	
    	cursor.close();
    	
    	// Runs when the stored language differs, including an empty or missing one. Each category
    	// is renamed from its Ident, falling back to the stored Name when the lookup gives null or
    	// an empty string, and its Position becomes its rank.
    	if (!systemLanguage.equals(language)) {
    	
    		Cursor unitCursor = database.queryCategories(true, false, 1);
    		
    		Vector<Category> unitList = new Vector<Category>();
    		
    		LocalizedNames localizedNames = new LocalizedNames(context, new Locale(systemLanguage));
    		
    		if (unitCursor.moveToFirst()) {
    			
    			int inameColumn = unitCursor.getColumnIndexOrThrow("Name");
    			int identColumn = unitCursor.getColumnIndexOrThrow("_id");
    			int categColumn = unitCursor.getColumnIndexOrThrow("Ident");
    			int positColumn = unitCursor.getColumnIndexOrThrow("Position");
    			
    			do {
    				
    				String ename = localizedNames.getCategoryName(unitCursor.getString(categColumn));
    				String iname = unitCursor.getString(inameColumn);
    				if (ename == null || ename.equals(""))
    					ename = iname;

					Category unitRecord = new Category(unitCursor.getInt(identColumn), ename);
					
					unitRecord.setRank(unitCursor.getInt(positColumn));
					unitRecord.setDescription(localizedNames.getCategoryDescription(unitCursor.getString(categColumn)));
					unitList.add(unitRecord);
    				
    			} while (unitCursor.moveToNext());
    		}
    		
    		unitCursor.close();
    		
    		// Sorted by Category's own compareTo, then renumbered 1..n without gaps, so three
    		// categories come out ranked 1, 2 and 3 in sorted order.
    		Collections.sort(unitList);
    		for (int i = 0; i < unitList.size(); i++)
    			unitList.elementAt(i).setRank(i + 1);
    		
    		database.updateCategories(unitList);
    		
    		// Storing the language last makes a later call with the same language skip the rename.
    		database.updateLanguage(systemLanguage);
    		
    	}
    	
    	return version;
    	
    }
    
    private void computeConversion(CurrencyRate fromUnit, CurrencyRate toUnit) {
    	
    	// The direct path is result = (input * fromValue + fromShift - toShift) / toValue; e.g.
    	// input 10, from value 2 and shift 5 give 25, and a target of value 5 without shift gives
    	// 5.
    	double fromFactor = fromUnit.getValue();
    	double toFactor = toUnit.getValue();
    	
    	int conversionCount = 0;
    	
    	inverseCount = 0;
    	
    	// conversionCount counts inverse units: exactly one means the reciprocal of the
    	// intermediate value is used, and two cancel out and take the direct path.
    	if (fromUnit.isInverse()) {
    		++inverseCount;
    		++conversionCount;
    	}
    	
    	if (toUnit.isInverse()) ++conversionCount;
    	
    	intermediateValue = parsedInput * fromFactor;
    	
    	if (fromUnit.getValueShift() != 0.)
    		intermediateValue += fromUnit.getValueShift();

    	if (conversionCount == 1) {
    	
    		// An intermediate value of 4 gives 0.25, which then has the target shift taken off and
    		// is divided by the target value.
    		double inverse = Math.pow(intermediateValue, -1.);
    		
    		// A zero intermediate gives an infinite reciprocal and NaN stays NaN; both give an
    		// empty result instead of a formatted infinity.
    		if (inverse == Double.NEGATIVE_INFINITY || inverse == Double.POSITIVE_INFINITY || Double.isNaN(inverse))
        		result = "";
    		else {
    			
    			if (toUnit.getValueShift() != 0.)
    				inverse -= toUnit.getValueShift();
    			
    			result = formatValue(inverse / toFactor);
    			
    		}
    	
    	} else {
    		
    		if (toUnit.getValueShift() != 0.)
    			result = formatValue((intermediateValue - toUnit.getValueShift()) / toFactor);
    		else
    			result = formatValue(intermediateValue / toFactor);
    	
    	}

    }

    private void recalculateOutputs() {
    	
    	// Repeats computeConversion's formula for every unit as target, using intermediateValue
    	// and inverseCount from the last computeConversion, so it is only meaningful right after
    	// that call.
    	for (int i = 0; i < conversionUnits.size(); i++) {
    		
    		CurrencyRate toUnit = conversionUnits.elementAt(i);
    		
    		double toValue = intermediateValue;
    		
    		int conversionCount = inverseCount;
    		
    		if (toUnit.isInverse()) ++conversionCount;
    		
    		if (conversionCount == 1) {
    			
    			toValue = Math.pow(intermediateValue, -1.);
    			// An infinite reciprocal leaves only this entry empty.
    			if (toValue == Double.NEGATIVE_INFINITY || toValue == Double.POSITIVE_INFINITY || Double.isNaN(toValue)) {
    				
    				outputs[i] = "";
    				continue;
    			}
    			
    		}
    		
    		if (toUnit.getValueShift() != 0.)
    			toValue -= toUnit.getValueShift();
    		
    		double factor = toUnit.getValue();
    		
    		outputs[i] = formatValue(toValue / factor);
    		
    	}
    	
    }
    
    private boolean parseInput(String input) {
    	
		boolean expressionError = false;
    	
		// Null or empty input counts as 0 and is valid, so a cleared field converts to 0 in every
		// unit.
		if (input == null) {
			
			parsedInput = 0.;
			
			return true;
		}
		
		if (input.equals("")) {

			parsedInput = 0.;
			
			return true;
		}
		
		// Accepts a decimal comma, so "1,5" parses as 1.5.
		input = input.replace(',', '.');
		
	    try {
	      
	    	parsedInput = Double.parseDouble(input);
	      
	    } catch (NumberFormatException nfe) {
	      
	    	// Input that is not a plain number is evaluated as an expression; failure is reported
	    	// through error[0], and convert does not use parsedInput in that case.
	    	ExpressionNode tree = new ExpressionNode();
		      
	    	boolean[] error = new boolean[1];
	      
	    	parsedInput = tree.evaluateExpression(input, error);
	      
	    	if (error[0])
	    		expressionError = true;
	      
	    }

	    return !expressionError;
    	
    }
    
    public CursorAdapter setupSpinner(int index, boolean considerHidden, int order, boolean prefAbbreviations) {

    	int category = 0;
    	
    	// Index -1 queries category id 0 and leaves currentCategory as it was.
    	if (index != -1) {
    		
    		category = categories.elementAt(index).getId();
    		
    		currentCategory = categories.elementAt(index).getIdent();
    		
    	}
    	
        // The old unit cursor is released before being replaced, so the activity stops requerying
        // or closing it.
        if (conversionCursor != null) {
            activity.stopManagingCursor(conversionCursor);
            conversionCursor.close();
        }
		
		conversionCursor = database.queryUnits(category, considerHidden, false, order);
    	
        conversionUnits = new Vector<CurrencyRate>();
        
        // A null cursor leaves outputs empty, registers no observer, and the spinner adapter gets
        // a null cursor.
        if (conversionCursor != null) {
        
        	if (conversionCursor.moveToFirst()) {
        		
				int identColumn = conversionCursor.getColumnIndexOrThrow("_id");
				int inameColumn = conversionCursor.getColumnIndexOrThrow("Name");
				int valueColumn = conversionCursor.getColumnIndexOrThrow("Value");
				int shiftColumn = conversionCursor.getColumnIndexOrThrow("ValueShift");
				int inverColumn = conversionCursor.getColumnIndexOrThrow("Inverse");
				
				do {
				
					CurrencyRate conversionUnit = new CurrencyRate(conversionCursor.getInt(identColumn), 
							conversionCursor.getString(inameColumn), "",
							conversionCursor.getDouble(valueColumn),
							conversionCursor.getDouble(shiftColumn),
							conversionCursor.getInt(inverColumn) != 0, false, false, 0);
				
					conversionUnits.add(conversionUnit);
					
				} while (conversionCursor.moveToNext());
				
        	}
			
			outputs = new String[conversionUnits.size()];
			
			// Registered after the first load, so it only runs on later changes of this cursor.
			conversionCursor.registerDataSetObserver(new ConversionCursorObserver());
			
			activity.startManagingCursor(conversionCursor);
		
		} else {
			
			outputs = new String[0];
			
		}
		
    	// Kept in a field so ConversionCursorObserver can detach it if the cursor fails.
    	spinnerAdapter = new UnitCursorAdapter(activity, android.R.layout.simple_spinner_item, 
    			conversionCursor,
                new String[] {"Name"},
                new int[] { android.R.id.text1 });
        
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	
        spinnerAdapter.setShowAbbreviations(prefAbbreviations);
        
    	return spinnerAdapter;
    	
    }
    
    public CursorAdapter setupToList(boolean prefAbbreviations) {
    	
    	// Uses the cursor and outputs made by setupSpinner, so it must be called after it;
    	// updateListLayout below relies on this field being set.
    	toListAdapter = new ListCursorAdapter(activity, R.layout.to_list_item, 
    			conversionCursor,
                new String[] {"Name", "Value"},
                new int[] { R.id.to_list_name, R.id.to_list_value });
    	
    	toListAdapter.setShowAbbreviations(prefAbbreviations);
    	
    	toListAdapter.setSubtitles(outputs);
    	
    	// setup to list adapter column width
    	updateListLayout();
    	
    	return toListAdapter;
    	
    }
    
    public String formatValue(double value) {
    	
    	if (formatMode == 1)
    		return DoubleFormatter.formatNumberWithDigits(value, precision);
    	else
    		if (formatMode == 2)
    			return DoubleFormatter.formatWithGrouping(value);
    		else
    			if (formatMode == 3)
    				return DoubleFormatter.formatCompact(value, precision);
    			else
    				return DoubleFormatter.formatNumber(value);
    			
    }
    
    public String getCategoryNameAt(int index) {
    	
    	// Only the upper bound is checked, so index must be 0 or more.
    	if (index >= categories.size())
    		return "";
    	
    	return categories.elementAt(index).getName();
    	
    }

    public String getCategoryIdentByName(String categoryName) {
    	
    	// Takes the first category whose display name matches; no match, or a matching category
    	// without ident, gives "".
    	String ident = null;
    	
    	for (int i = 0; i < categories.size(); i++) {
    		
    		if (categories.elementAt(i).getName().equals(categoryName)) {
    			
    			ident = categories.elementAt(i).getIdent();
    			break;
    		
    		}
    		
    	}
    	
    	if (ident == null)
    		ident = "";
    	
    	return ident;
    	
    }
    
    public String convert(String input, int fromIndex, int toIndex, boolean updateAll) {
    	
    	// Stored before any check, so the observer repeats even a call that only cleared the
    	// outputs.
    	this.expression = input;
    	this.fromIndex = fromIndex;
    	this.toIndex = toIndex;
    	this.updateAll = updateAll;
    	
    	// Either index -1 clears every output and returns "" without parsing the input.
    	if (fromIndex == -1 || toIndex == -1) {
    		
    		for (int i = 0; i < outputs.length; i++)
    			outputs[i] = "";

    		return "";
    	}

    	CurrencyRate fromUnit = conversionUnits.elementAt(fromIndex);
       	CurrencyRate toUnit = conversionUnits.elementAt(toIndex);
    	
       	// The "c_numbers" category skips parseInput; RomanConverter gets the raw input, the source
       	// unit's name and both unit values, and fills outputs itself when updateAll is set.
       	if (currentCategory.equalsIgnoreCase("c_numbers")) {
       		
       		result = RomanConverter.convert(input, fromUnit.getName(), fromUnit.getValue(), toUnit.getValue());
       		
       		if (updateAll)
       			RomanConverter.fillResults(conversionUnits, outputs);
       		
       		return result;
       	}
       	
    	boolean inputError = false;
    	
    	// Invalid input returns invalidMessage; outputs are cleared only when updateAll is set,
    	// otherwise they keep their earlier values.
    	if (!parseInput(input)) {
    		
    		result = invalidMessage;
    		inputError = true;
    	}
    	
		// Compute the conversion
    	if (!inputError)
    		computeConversion(fromUnit, toUnit);
    	
    	if (!inputError && updateAll) {
    		
    		// update all the other outputs
    		recalculateOutputs();
    		
    	} else
    		
    		if (inputError && updateAll) {
    			
    			// clear out all outputs
    			for (int i = 0; i < outputs.length; i++)
    				outputs[i] = "";
    			
    		}
    	
    	return result;
    	
    }
    
    public void updateCurrencyRates(Vector<CurrencyRate> rateList) {
    	
    	// Needs a loaded category with ident "c_currency"; its units are deleted and then replaced
    	// by rateList.
    	int conversionIndex = indexOfIdent("c_currency");
    	
    	int category = categories.elementAt(conversionIndex).getId();
    	
    	database.deleteAllUnits(category);
    	
    	database.insertUnits(category, rateList);
    	
    }
    
    // Returns whether the conversion cursor was lost and resets the flag
    public boolean checkCursorLost() {
    	
    	boolean lost = cursorLost;
    	
    	cursorLost = false;
    	
    	return lost;
    	
    }
    
    public Vector<CurrencyRate> loadCurrencyUnits() {
    	
    	int conversionIndex = indexOfIdent("c_currency");
    	
    	int category = categories.elementAt(conversionIndex).getId();
    	
    	Vector<CurrencyRate> rateList = new Vector<CurrencyRate>();
    	
    	// Reads the unit rows of the "c_currency" category, including abbreviation, position,
    	// visibility and hidden flags that the cached vector does not hold; this cursor is closed
    	// here and never managed.
    	Cursor cursor = database.queryUnits(category, true, false, 0); 

    	if (cursor != null) {
    		
    		if (cursor.moveToFirst()) {
    			
    			int identColumn = cursor.getColumnIndexOrThrow("_id");
    			int inameColumn = cursor.getColumnIndexOrThrow("Name");
    			int valueColumn = cursor.getColumnIndexOrThrow("Value");
    			int shiftColumn = cursor.getColumnIndexOrThrow("ValueShift");
    			int inverColumn = cursor.getColumnIndexOrThrow("Inverse");
    			int abvrColumn = cursor.getColumnIndexOrThrow("Abbreviation");
    			int positColumn = cursor.getColumnIndexOrThrow("Position");
    			int visibColumn = cursor.getColumnIndexOrThrow("Visibility");
    			int hiddnColumn = cursor.getColumnIndexOrThrow("Hidden");
    			
    			do {
    			
    				CurrencyRate rateUnit = new CurrencyRate(cursor.getInt(identColumn), 
    						cursor.getString(inameColumn), 
    						cursor.getString(abvrColumn),
    						cursor.getDouble(valueColumn),
    						cursor.getDouble(shiftColumn), 
    						cursor.getInt(inverColumn) != 0,
    						cursor.getInt(hiddnColumn) != 0,
    						cursor.getInt(visibColumn) != 0,
    						cursor.getInt(positColumn)
    						);
    				
    				rateList.add(rateUnit);
    				
    			} while (cursor.moveToNext());
    			
    		}
    		
    		cursor.close();
    		
    	}
    	
    	return rateList;
    	
    }
    
    public int indexOfConversion(String unitName) {
    	
    	int index = -1;
    	
    	// First unit with exactly that name, or -1.
    	for (int i = 0; i < conversionUnits.size(); i++) {
    		
    		if (conversionUnits.elementAt(i).getName().equals(unitName)) {
    			
    			index = i;
    			break;
    		
    		}
    		
    	}
    	
    	return index;
    	
    }
    
    public int indexOfCategoryName(String categoryName) {
    	
    	int index = -1;
    	
    	for (int i = 0; i < categories.size(); i++) {
    		
    		if (categories.elementAt(i).getName().equals(categoryName)) {
    			
    			index = i;
    			break;
    		
    		}
    		
    	}
    	
    	return index;
    	
    }
    
    public int indexOfIdent(String ident) {
    	
    	int index = -1;
    	
    	for (int i = 0; i < categories.size(); i++) {
    		
    		// Categories without an ident are skipped.
    		if (categories.elementAt(i).getIdent() != null)
	    		if (categories.elementAt(i).getIdent().equals(ident)) {
	    			
	    			index = i;
	    			break;
	    		
	    		}
    		
    	}
    	
    	return index;
    	
    }
    
    /**
     * Both observers watch the same cursor. One refills categories, and the other tells the adapter
     * built on that same vector.
     */
    public CategoryListAdapter setupCategoryList(boolean considerHidden) {
    	
        if (unitCursor != null) {
        	activity.stopManagingCursor(unitCursor);
        	unitCursor.close();
        }
        
		unitCursor = database.queryCategories(considerHidden, false, 1);

		// A new vector is made each time, and both the adapter and CategoryCursorObserver work on
		// this one.
		categories = new Vector<Category>();
		
		if (unitCursor.moveToFirst()) {
			
			int inameColumn = unitCursor.getColumnIndexOrThrow("Name");
			int identColumn = unitCursor.getColumnIndexOrThrow("_id");
			int categColumn = unitCursor.getColumnIndexOrThrow("Ident"); 
			int descColumn = unitCursor.getColumnIndexOrThrow("Description");
			
			do {
			
				Category unitRecord = new Category(unitCursor.getInt(identColumn), 
						unitCursor.getString(inameColumn), 
						unitCursor.getString(categColumn),
						unitCursor.getString(descColumn));
				
				categories.add(unitRecord);
				
			} while (unitCursor.moveToNext());
			
		}
		
		unitCursor.registerDataSetObserver(new CategoryCursorObserver());
		
		activity.startManagingCursor(unitCursor);
        
    	CategoryListAdapter unitAdapter = new CategoryListAdapter(activity, categories);
    	
    	unitCursor.registerDataSetObserver(new AdapterNotifyObserver(unitAdapter));
    	
    	return unitAdapter;
    	
    }

    /**
     * The spinner binds the cursor directly, and categories is kept alongside it for the name and
     * ident lookups.
     */
    public CursorAdapter setupCategorySpinner(boolean considerHidden) {
    	
        if (unitCursor != null) {
            activity.stopManagingCursor(unitCursor);
            unitCursor.close();
        }
        
		unitCursor = database.queryCategories(considerHidden, false, 1);

		// Categories here are built without a description, unlike setupCategoryList.
		categories = new Vector<Category>();
		
		if (unitCursor.moveToFirst()) {
			
			int inameColumn = unitCursor.getColumnIndexOrThrow("Name");
			int identColumn = unitCursor.getColumnIndexOrThrow("_id");
			int categColumn = unitCursor.getColumnIndexOrThrow("Ident");
			
			do {
			
				Category unitRecord = new Category(unitCursor.getInt(identColumn), 
						unitCursor.getString(inameColumn), unitCursor.getString(categColumn));
				
				categories.add(unitRecord);
				
			} while (unitCursor.moveToNext());
			
		}
		
		unitCursor.registerDataSetObserver(new CategoryCursorObserver());
		
		activity.startManagingCursor(unitCursor);
        
    	SimpleCursorAdapter unitAdapter = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item, 
    			unitCursor,
                new String[] {"Name"},
                new int[] { android.R.id.text1 });
    	
    	unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	
    	return unitAdapter;
    	
    }
    
    public void setPrecision(int precision) {
    	
    	this.precision = precision;
    	
    }
    
    public void setFormatMode(int formatMode) {
    	
    	this.formatMode = formatMode;
    	
    }
    
    public String getOutputAt(int index) {
    	
    	// Only the upper bound is checked, so index must be 0 or more.
    	if (index >= outputs.length)
    		return "";
    	
    	return outputs[index];
    	
    }
    
    public String getConversionNameAt(int index) {
    	
    	if (index >= conversionUnits.size())
    		return "";
    	
    	return conversionUnits.elementAt(index).getName();
    	
    }
    
    public void updateListLayout() {
    	
    	Resources res = activity.getResources();
    	Configuration newConfig = res.getConfiguration();
    	
    	int width;
    	
    	// long screens in landscape orientation
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && ((newConfig.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES))
    	{ 
    		width = activity.getWindowManager().getDefaultDisplay().getHeight();
    	}
    	else
    	{
    		width = activity.getWindowManager().getDefaultDisplay().getWidth();
    	}
    	
    	// Three negative samples with many digits, formatted with the current mode and precision,
    	// give the list typical, tiny and huge strings to size its columns; they depend on
    	// formatMode and precision, so this must run again after those change for the columns to
    	// match.
    	String numbers = formatValue(-2.2222222222222223E09);
    	String small = formatValue(-2.2222222222222223e-05);
    	String big = formatValue(-2.2222222222222223E222);
    	
    	toListAdapter.setMeasurementSamples(numbers, small, big, width);
    	
    }
    
    public void uploadSuggestions() {
    	
    	// The upload starts only when the DAO reports stored suggestions, and gets the activity as
    	// its argument.
    	if (database.hasSuggestions())
    		new SuggestionUploader().execute(activity);
    	
    }

}
