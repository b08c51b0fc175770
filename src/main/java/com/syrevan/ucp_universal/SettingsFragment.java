/*
 * Shows each list preference's current choice in its summary and keeps these summaries in step
 * with changes. onCreatePreferences inflates the preferences and caches them along with the
 * summary prefixes. onResume fills every summary and registers the change listener, and onPause
 * removes it again. For format type 3 the precision list uses its own arrays and precision is
 * raised to at least 4. The format-type summary shows 123123.456789 in the chosen format. Changes
 * to the locale, the category-screen option or the background colour set a flag that needsRestart
 * reports.
 */
package com.syrevan.ucp_universal;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;

import com.syrevan.ucp.R;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Supplies the current format type, precision and currency source, and is written when
	 * precision is raised to 4.
	 */
	private AppSettings				formatSettings;
	private ListPreference			screenLayoutPref, sortUnitsPref, formatTypePref, formatPrecisionPref, currencySourcePref, databaseLocalePref, backgroundColorPref;
	private String[]				currencySourceDescriptions;
	private String					prepositionText, exampleText, digitsText;
	/**
	 * Set once a restart-relevant key changes and never cleared in this instance.
	 */
	private boolean					restartNeeded;

	/**
	 * Pairs with the listener registration at the end of onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// set up the summary strings
		String exampleString;	// print example string in the summary of the Format Type preference
		// The precision arrays are swapped before the precision summary is built, because getEntry
		// looks the current value up in whichever arrays are set.
		if (formatSettings.getFormatType() == 3) {
			exampleString = DoubleFormatter.formatCompact(123123.456789, formatSettings.getFormatPrecision());
			formatPrecisionPref.setEntries(R.array.format_precision_engineering_entries);
			formatPrecisionPref.setEntryValues(R.array.format_precision_engineering_entry_values);
			if (formatSettings.getFormatPrecision() < 4) {
				// The listener is not registered yet, so this raise does not come back through
				// onSharedPreferenceChanged.
				formatSettings.setFormatPrecision(4);
				formatPrecisionPref.setValue("4");
			}
		} else {
			if (formatSettings.getFormatType() == 1) {
				exampleString = DoubleFormatter.formatNumberWithDigits(123123.456789, formatSettings.getFormatPrecision());
			} else if (formatSettings.getFormatType() == 2) {
				exampleString = DoubleFormatter.formatWithGrouping(123123.456789);
			} else {
				exampleString = DoubleFormatter.formatNumber(123123.456789);
			}
			formatPrecisionPref.setEntries(R.array.format_precision_entries);
			formatPrecisionPref.setEntryValues(R.array.format_precision_entry_values);
		}
		screenLayoutPref.setSummary(screenLayoutPref.getEntry());
		sortUnitsPref.setSummary(prepositionText+sortUnitsPref.getEntry());
		formatTypePref.setSummary(formatTypePref.getEntry()+exampleText+exampleString);
		formatPrecisionPref.setSummary(digitsText+formatPrecisionPref.getEntry());
		// getCurrencySource() indexes the description array directly, so it must stay within that
		// array's range.
		currencySourcePref.setSummary(currencySourceDescriptions[formatSettings.getCurrencySource()]);
		databaseLocalePref.setSummary(databaseLocalePref.getEntry());
		backgroundColorPref.setSummary(backgroundColorPref.getEntry());
		// enable the format precision preference only for format types "1" and "3"
		if ((formatTypePref.getValue().equals("1")) || (formatTypePref.getValue().equals("3"))) {
			formatPrecisionPref.setEnabled(true);
		} else {
			formatPrecisionPref.setEnabled(false);
		}

		// register for PreferenceManager update events (unregistered in onPause)
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// The keys passed to findPreference below must match this XML, and each preference is cast
		// to ListPreference.
		setPreferencesFromResource(R.xml.preferences, rootKey);

		formatSettings = new AppSettings(getContext());

		restartNeeded = false;

		// exampleText begins with a line break so the sample sits under the format name.
		exampleText = "\n"+getResources().getString(R.string.pref_string_example)+"   ";
		digitsText = getResources().getString(R.string.pref_string_digits)+" ";
		prepositionText = getResources().getString(R.string.pref_result_format_in_preposition)+" ";
		screenLayoutPref = (ListPreference)findPreference("screenLayout");
		sortUnitsPref = (ListPreference)findPreference("sortUnits");
		formatTypePref = (ListPreference)findPreference("formatType");
		formatPrecisionPref = (ListPreference)findPreference("formatPrecision");
		currencySourcePref = (ListPreference)findPreference("currencySource");
		databaseLocalePref = (ListPreference)findPreference("databaseLocale");
		backgroundColorPref = (ListPreference)findPreference("backgroundColor");
		currencySourceDescriptions = getResources().getStringArray(R.array.pref_currency_source_descriptions);
	}

	/**
	 * Handles one changed key per call and updates only that preference's summary. The format
	 * sample is rebuilt only when the type or precision changed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		boolean formatChanged = false;	// indicates whether the "Result Format Type" or the "Format Precision" has changed
		String formatString;			// print example string in the summary of the "Result Format Type" preference

		if (key.equals("screenLayout")) screenLayoutPref.setSummary(screenLayoutPref.getEntry());
		if (key.equals("sortUnits")) sortUnitsPref.setSummary(prepositionText+sortUnitsPref.getEntry());
		// enable the format precision preference only for format types "1" and "3"
		if (key.equals("formatType")) {
			if ((formatTypePref.getValue().equals("1")) || (formatTypePref.getValue().equals("3"))) {
				formatPrecisionPref.setEnabled(true);
			} else {
				formatPrecisionPref.setEnabled(false);
			}
			formatChanged = true;
			// Switching to type 3 with fewer than 4 digits raises the stored precision before the
			// summary below reads it.
			if (formatSettings.getFormatType() == 3 && formatSettings.getFormatPrecision() < 4) {
				// at least 4 digits required in Engineering Format
				formatSettings.setFormatPrecision(4);
				formatPrecisionPref.setValue("4");
			}
			formatPrecisionPref.setSummary(digitsText+formatPrecisionPref.getEntry());
		}
		if (key.equals("formatPrecision")) {
			if (formatSettings.getFormatType() == 3 && formatSettings.getFormatPrecision() < 4) {
				// at least 4 digits required in Engineering Format
				formatSettings.setFormatPrecision(4);
				formatPrecisionPref.setValue("4");
			}
			formatChanged = true;
			formatPrecisionPref.setSummary(digitsText+formatPrecisionPref.getEntry());
		}
		if (key.equals("currencySource")) {
			currencySourcePref.setSummary(currencySourceDescriptions[formatSettings.getCurrencySource()]);
		}
		if (key.equals("databaseLocale")) {
			databaseLocalePref.setSummary(databaseLocalePref.getEntry());
			// These three keys set restartNeeded for needsRestart to report.
			restartNeeded = true;
		}
		if (key.equals("separateCategoryScreen")) restartNeeded = true;
		if (key.equals("backgroundColor")) {
			backgroundColorPref.setSummary(backgroundColorPref.getEntry());
			restartNeeded = true;
		}

		// reformat the example sentence in the summary of the Result Format Type preference
		if (formatChanged) {
			// Uses the same sample and precision-array choice as onResume, so both summaries
			// agree.
			if (formatSettings.getFormatType() == 3) {
				formatString = DoubleFormatter.formatCompact(123123.456789, formatSettings.getFormatPrecision());
				formatPrecisionPref.setEntries(R.array.format_precision_engineering_entries);
				formatPrecisionPref.setEntryValues(R.array.format_precision_engineering_entry_values);
			} else {
				if (formatSettings.getFormatType() == 1) {
					formatString = DoubleFormatter.formatNumberWithDigits(123123.456789, formatSettings.getFormatPrecision());
				} else if (formatSettings.getFormatType() == 2) {
					formatString = DoubleFormatter.formatWithGrouping(123123.456789);
				} else {
					formatString = DoubleFormatter.formatNumber(123123.456789);
				}
				formatPrecisionPref.setEntries(R.array.format_precision_entries);
				formatPrecisionPref.setEntryValues(R.array.format_precision_entry_values);
			}
			formatTypePref.setSummary(formatTypePref.getEntry()+exampleText+formatString);
		}
	}

	/**
	 * True once a restart-relevant key has changed since onCreatePreferences.
	 */
	public boolean needsRestart() {

		return restartNeeded;
	}
}
