package com.syrevan.ucp_universal;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;

import com.syrevan.ucp.R;

public class SettingsFragment extends androidx.preference.g implements SharedPreferences.OnSharedPreferenceChangeListener {

	private AppSettings				formatSettings;
	private ListPreference			screenLayoutPref, sortUnitsPref, formatTypePref, formatPrecisionPref, currencySourcePref, databaseLocalePref, backgroundColorPref;
	private String[]				currencySourceDescriptions;
	private String					prepositionText, exampleText, digitsText;
	private boolean					restartNeeded;

	/**
	 * Pairs with the listener registration at the end of T.
	 */
	@Override
	public void S() {
		super.S();
		n0().n().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Rebuilds every summary from the current values before listening again, so changes made while
	 * unregistered still appear.
	 */
	@Override
	public void T() {
		super.T();

		// set up the summary strings
		String exampleString;	// print example string in the summary of the Format Type preference
		// Format type 3 uses the engineering precision lists and needs at least 4 digits, the same
		// rule the change listener applies.
		if (formatSettings.getFormatType() == 3) {
			exampleString = DoubleFormatter.formatCompact(123123.456789, formatSettings.getFormatPrecision());
			formatPrecisionPref.g(R.array.format_precision_engineering_entries);
			formatPrecisionPref.h(R.array.format_precision_engineering_entry_values);
			if (formatSettings.getFormatPrecision() < 4) {
				formatSettings.setFormatPrecision(4);
			}
		} else {
			if (formatSettings.getFormatType() == 1) {
				exampleString = DoubleFormatter.formatNumberWithDigits(123123.456789, formatSettings.getFormatPrecision());
			} else if (formatSettings.getFormatType() == 2) {
				exampleString = DoubleFormatter.formatWithGrouping(123123.456789);
			} else {
				exampleString = DoubleFormatter.formatNumber(123123.456789);
			}
			formatPrecisionPref.g(R.array.format_precision_entries);
			formatPrecisionPref.h(R.array.format_precision_entry_values);
		}
		screenLayoutPref.a(screenLayoutPref.O());
		sortUnitsPref.a(prepositionText+sortUnitsPref.O());
		formatTypePref.a(formatTypePref.O()+exampleText+exampleString);
		formatPrecisionPref.a(digitsText+formatPrecisionPref.O());
		// The stored currency source is used as an index, so it must stay within the descriptions
		// array.
		currencySourcePref.a(currencySourceDescriptions[formatSettings.getCurrencySource()]);
		databaseLocalePref.a(databaseLocalePref.O());
		backgroundColorPref.a(backgroundColorPref.O());
		// enable the format precision preference only for format types "1" and "3"
		if ((formatTypePref.Q().equals("1")) || (formatTypePref.Q().equals("3"))) {
			formatPrecisionPref.d(true);
		} else {
			formatPrecisionPref.d(false);
		}

		// register for PreferenceManager update events (unregistered in S)
		n0().n().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void a(Bundle savedInstanceState, String rootKey) {

		a(R.xml.preferences, rootKey);

		formatSettings = new AppSettings(m());

		restartNeeded = false;

		exampleText = "\n"+y().getString(R.string.pref_string_example)+"   ";
		digitsText = y().getString(R.string.pref_string_digits)+" ";
		prepositionText = y().getString(R.string.pref_result_format_in_preposition)+" ";
		screenLayoutPref = (ListPreference)a("screenLayout");
		sortUnitsPref = (ListPreference)a("sortUnits");
		formatTypePref = (ListPreference)a("formatType");
		formatPrecisionPref = (ListPreference)a("formatPrecision");
		currencySourcePref = (ListPreference)a("currencySource");
		databaseLocalePref = (ListPreference)a("databaseLocale");
		backgroundColorPref = (ListPreference)a("backgroundColor");
		currencySourceDescriptions = y().getStringArray(R.array.pref_currency_source_descriptions);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		boolean formatChanged = false;	// indicates whether the "Result Format Type" or the "Format Precision" has changed
		String formatString;			// print example string in the summary of the "Result Format Type" preference

		if (key.equals("screenLayout")) screenLayoutPref.a(screenLayoutPref.O());
		if (key.equals("sortUnits")) sortUnitsPref.a(prepositionText+sortUnitsPref.O());
		// enable the format precision preference only for format types "1" and "3"
		if (key.equals("formatType")) {
			if ((formatTypePref.Q().equals("1")) || (formatTypePref.Q().equals("3"))) {
				formatPrecisionPref.d(true);
			} else {
				formatPrecisionPref.d(false);
			}
			formatChanged = true;
			// The minimum of 4 is written both to the settings and to the preference itself, so
			// the shown value agrees.
			if (formatSettings.getFormatType() == 3 && formatSettings.getFormatPrecision() < 4) {
				// at least 4 digits required in Engineering Format
				formatSettings.setFormatPrecision(4);
				formatPrecisionPref.e("4");
			}
			formatPrecisionPref.a(digitsText+formatPrecisionPref.O());
		}
		if (key.equals("formatPrecision")) {
			if (formatSettings.getFormatType() == 3 && formatSettings.getFormatPrecision() < 4) {
				// at least 4 digits required in Engineering Format
				formatSettings.setFormatPrecision(4);
				formatPrecisionPref.e("4");
			}
			formatChanged = true;
			formatPrecisionPref.a(digitsText+formatPrecisionPref.O());
		}
		if (key.equals("currencySource")) {
			currencySourcePref.a(currencySourceDescriptions[formatSettings.getCurrencySource()]);
		}
		if (key.equals("databaseLocale")) {
			databaseLocalePref.a(databaseLocalePref.O());
			restartNeeded = true;
		}
		if (key.equals("separateCategoryScreen")) restartNeeded = true;
		if (key.equals("backgroundColor")) {
			backgroundColorPref.a(backgroundColorPref.O());
			restartNeeded = true;
		}

		// reformat the example sentence in the summary of the Result Format Type preference
		if (formatChanged) {
			if (formatSettings.getFormatType() == 3) {
				formatString = DoubleFormatter.formatCompact(123123.456789, formatSettings.getFormatPrecision());
				formatPrecisionPref.g(R.array.format_precision_engineering_entries);
				formatPrecisionPref.h(R.array.format_precision_engineering_entry_values);
			} else {
				if (formatSettings.getFormatType() == 1) {
					formatString = DoubleFormatter.formatNumberWithDigits(123123.456789, formatSettings.getFormatPrecision());
				} else if (formatSettings.getFormatType() == 2) {
					formatString = DoubleFormatter.formatWithGrouping(123123.456789);
				} else {
					formatString = DoubleFormatter.formatNumber(123123.456789);
				}
				formatPrecisionPref.g(R.array.format_precision_entries);
				formatPrecisionPref.h(R.array.format_precision_entry_values);
			}
			formatTypePref.a(formatTypePref.O()+exampleText+formatString);
		}
	}

	/**
	 * True once any restart-marking key has changed since the fragment was created.
	 */
	public boolean needsRestart() {

		return restartNeeded;
	}
}
