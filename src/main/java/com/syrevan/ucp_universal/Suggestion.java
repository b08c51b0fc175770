/*
 * Holds one suggested custom unit as plain fields, all of them strings except id and attempt. One
 * constructor rebuilds a stored row field by field. The other derives the fields from a saved
 * unit, the device and its locale.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.provider.Settings;

/**
 * A custom unit offered to the suggestion server: one row of the Suggestions table. UnitDao
 * escapes every String field, so none is null.
 */
public class Suggestion {

	public int id;
	public int attempt;
	public String name;
	public String abbreviation;
	public String value;
	public String valueToOrigin;
	public String categoryId;
	public String categoryName;
	public String origin;
	public String locale;
	public String userId;

	/**
	 * A stored row, as SuggestionUploader reads it back.
	 */
	public Suggestion(int id, int attempt, String name, String abbreviation, String value, String valueToOrigin,
			String categoryId, String categoryName, String origin, String locale, String userId) {
		this.id = id;
		this.attempt = attempt;
		this.name = name;
		this.abbreviation = abbreviation;
		this.value = value;
		this.valueToOrigin = valueToOrigin;
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.origin = origin;
		this.locale = locale;
		this.userId = userId;
	}

	/**
	 * A unit just saved in the custom screen; valueToOrigin is the factor as the user typed it.
	 */
	public Suggestion(Context context, CurrencyRate unit, double valueToOrigin, int categoryIndex, String categoryName) {
		// ANDROID_ID is read from the system settings and may be null, which is mapped to ""
		// below.
		String userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// id and attempt are not set here, so they keep Java's default of 0.
		this.name = unit.getName();
		this.abbreviation = unit.getAbbreviation();
		// Numbers become their Java text form: 201.168 gives "201.168", and category index 3 gives
		// "3".
		this.value = String.valueOf(unit.getValue());
		this.valueToOrigin = String.valueOf(valueToOrigin);
		this.categoryId = String.valueOf(categoryIndex);
		this.categoryName = categoryName;
		this.origin = unit.getOrigin();
		this.locale = context.getResources().getConfiguration().locale.toString();
		this.userId = (userId == null) ? "" : userId;
	}
}
