/*
 * Holds one searchable name with its category and id, plus a key normalized once at construction
 * for matching.
 */
package com.syrevan.ucp_universal;

import java.util.Locale;

public class SearchEntry {

	public String name;
	public String searchKey;
	public String category;
	public int id;

	public SearchEntry(String name, String category, int id) {

		this.name = name;
		this.category = category;
		this.id = id;
		searchKey = normalize(name);
	}

	/**
	 * Lowercases in the default locale, drops spaces and folds the listed accented letters, so
	 * "Kilo Méter" becomes "kilometer"; 'ł' and '˛' become '3' and '2'.
	 */
	public static final String normalize(String str) {
		// necessary to match user input to unit names

		String result = str.toLowerCase(Locale.getDefault());
		result = result.replace('ł', '3');
		result = result.replace('˛', '2');
		result = result.replace(" ", "");
		result = result.replace("á", "a");
		result = result.replace("é", "e");
		result = result.replace("ß", "s");
		result = result.replace("ó", "o");
		result = result.replace("í", "i");
		result = result.replace("ä", "a");
		result = result.replace("ö", "o");
		result = result.replace("ñ", "n");

		return result;
	}
}
