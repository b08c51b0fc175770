/*
 * Opens the Preferences screen under Robolectric from the category list's menu or the convert
 * screen's menu. It drives its SettingsFragment through choose, which asks each preference's
 * change listener before setting the value, as a tap would. The tests check summaries, enabled
 * states and the restart dialog on back. They also check what the category list and the convert
 * screen show after the settings change. Values written with store before opening are the ones the
 * fragment starts from.
 */
package com.syrevan.ucp_universal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.syrevan.ucp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

/** The Preferences screen, where each setting takes effect, the database language and the theme. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * Both are set by openPreferences and replaced each time a test reopens the screen; choose and
	 * summary act on fragment.
	 */
	private PreferencesActivity preferences;
	private SettingsFragment fragment;

	/**
	 * Runs on both sides of every test, because several tests here change the night mode.
	 */
	@Before
	@After
	public void resetNightMode() throws Exception {
		NightMode.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void store(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		ConvertActivity.dataInitialized = true;
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the Preferences screen from the given menu item and returns its intent. */
	private Intent openPreferences(Activity from, int menuItem) {
		shadowOf(from).clickMenuItem(menuItem);
		Intent intent = shadowOf(from).getNextStartedActivity();
		preferences = start(PreferencesActivity.class, intent);
		// Finds the fragment under the tag "TAG"; if the activity adds it under any other tag,
		// fragment is null and the first choose or summary throws.
		fragment = (SettingsFragment) preferences.getSupportFragmentManager().findFragmentByTag("TAG");
		return intent;
	}

	private void openFromCategoryList() {
		openPreferences(start(CategoryActivity.class, null), R.id.preferences_cat);
	}

	/** Sets a list to a value, or turns a switch off, as a tap on the screen does. */
	private void choose(String key, String value) {
		Preference preference = fragment.findPreference(key);
		// A switch is offered false and a list its string. The value is stored only when the
		// listener returns true, as in androidx, where a false from the listener cancels a tap's
		// change.
		if (preference.callChangeListener(value == null ? (Object) false : value)) {
			if (value == null)
				((SwitchPreferenceCompat) preference).setChecked(false);
			else
				((ListPreference) preference).setValue(value);
		}
		idle();
	}

	private String summary(String key) {
		return String.valueOf(fragment.findPreference(key).getSummary());
	}

	@Test
	public void eachListShowsItsCurrentChoice() {
		store("sortUnits", "2");
		store("currencySource", "1");
		openFromCategoryList();
		// The stored values 2 and 1 show as the opening summaries of the first two rows; the other
		// three rows start from their defaults.
		String[][] cases = { // key, summary when opened, value chosen, summary then
				{"screenLayout", "Single result and list", "1", "Single result (From and To)"},
				{"sortUnits", "Units listed in alphabetical order", "1", "Units listed in logical order"},
				{"currencySource", "European Central Bank: daily reference rates against the euro", "2",
						"FX feed: daily rates of many currencies against the US dollar"},
				{"databaseLocale", "System language", "de", "Deutsch"},
				{"backgroundColor", "Follow the device setting", "0", "Dark"}};
		for (String[] c : cases) {
			assertEquals(c[1], summary(c[0]));
			choose(c[0], c[2]);
			assertEquals(c[3], summary(c[0]));
		}
	}

	@Test
	public void formatTypeShowsItsExampleAndRulesThePrecision() {
		openFromCategoryList();
		ListPreference precision = fragment.findPreference("formatPrecision");
		// Under the default format type, the precision list is disabled.
		assertEquals("Automatic\nExample:   123123.4568", summary("formatType"));
		assertFalse(precision.isEnabled());

		choose("formatType", "1");
		// Format type 1 enables the precision list, so the choice of 3 sticks and shows as
		// "Significant digits: 3".
		choose("formatPrecision", "3");
		assertTrue(precision.isEnabled());
		assertEquals("Fixed number of significant digits\nExample:   1.23E+005", summary("formatType"));
		assertEquals("Significant digits: 3", summary("formatPrecision"));

		// Switching to engineering notation raises the precision from 3 to 4 and limits the
		// choices to 4 through 10.
		choose("formatType", "3");
		assertEquals("Engineering notation (exponent a multiple of 3)\nExample:   123.1E+3", summary("formatType"));
		assertEquals("Significant digits: 4", summary("formatPrecision"));
		assertEquals(Arrays.asList("4", "5", "6", "7", "8", "9", "10"), Arrays.asList(precision.getEntryValues()));

		choose("formatType", "2");
		assertEquals("Automatic, with thousands separators\nExample:   123,123.4568", summary("formatType"));
		// Format type 2 disables the precision list again.
		assertFalse(precision.isEnabled());
	}

	@Test
	public void engineeringFormatRaisesAStoredSmallerPrecisionWhenOpened() {
		// A stored precision of 2 under engineering notation is raised to 4 when the screen opens,
		// in the stored list value as well as in the summary.
		store("formatType", "3");
		store("formatPrecision", "2");
		openFromCategoryList();
		assertEquals("Significant digits: 4", summary("formatPrecision"));
		assertEquals("4", ((ListPreference) fragment.findPreference("formatPrecision")).getValue());
	}

	/** Back after a change: the restart dialog when one is needed, OK closes the screen. */
	private void back(boolean restartNeeded) {
		// Clears earlier dialogs, so the assertNull below sees only what this back press showed.
		ShadowDialog.reset();
		preferences.onBackPressed();
		idle();
		if (restartNeeded) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Restart needed", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
			// While the restart dialog is up, the screen is not finishing; only its positive
			// button closes it.
			assertFalse(preferences.isFinishing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		} else
			assertNull(ShadowDialog.getLatestDialog());
		assertTrue(preferences.isFinishing());
	}

	@Test
	public void backAsksForARestartAfterThemeOrSeparateScreenChanged() {
		openFromCategoryList();
		choose("sortUnits", "2");
		// A sort change needs no restart; the background change below does.
		back(false);
		openFromCategoryList();
		choose("backgroundColor", "1");
		back(true);

		openFromCategoryList();
		// null turns the separateCategoryScreen switch off, which also asks for a restart.
		choose("separateCategoryScreen", null);
		back(true);
		CategoryActivity start = start(CategoryActivity.class, null);
		// With the separate category screen off, a new category list finishes at once and starts
		// the convert screen instead.
		assertTrue(start.isFinishing());
		assertEquals(ConvertActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void formatSortLayoutAndAbbreviationsTakeEffectOnTheConvertScreen() {
		store("selectedCategory", "Length");
		ConvertActivity convert = start(ConvertActivity.class, null);
		Spinner to = convert.findViewById(R.id.to_combobox);
		ListView list = convert.findViewById(R.id.list_view);
		// Index 3 is Mile, the fourth Length unit. One metre reads 0.0006213711922 miles in the
		// default automatic format, and the default layout shows the list.
		to.setSelection(3);
		idle();
		assertEquals("Mile, mi", ((TextView) to.getSelectedView()).getText().toString());
		assertEquals("0.0006213711922", convert.toValue.getText().toString());
		assertEquals(View.VISIBLE, list.getVisibility());

		// The five changes need no restart. After Preferences closes, the convert screen gets a
		// cancelled result for the request it sent, and the following assertions show the changes
		// in effect.
		Intent request = openPreferences(convert, R.id.preferences_con);
		choose("formatType", "1");
		choose("formatPrecision", "3");
		choose("sortUnits", "2");
		choose("screenLayout", "1");
		choose("showAbbreviations", null);
		back(false);
		shadowOf(convert).receiveResult(request, Activity.RESULT_CANCELED, null);
		idle();
		// Three significant digits turn 0.0006213711922 into 6.21E-004. Sort 2 lists the units
		// alphabetically, and with abbreviations off the names stand alone. Layout 1 hides the
		// list and shows the To spinner.
		assertEquals("6.21E-004", convert.toValue.getText().toString());
		assertEquals(Arrays.asList("Centimetre", "Foot", "Inch", "Kilometre", "Metre", "Mile", "Yard"),
				ManageActivityTest.texts(convert.findViewById(R.id.from_combobox), 0));
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, to.getVisibility());

		request = openPreferences(convert, R.id.preferences_con);
		// Layout 2 is the reverse: the list is shown and the To spinner hidden.
		choose("screenLayout", "2");
		back(false);
		shadowOf(convert).receiveResult(request, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, to.getVisibility());
	}

	@Test
	public void databaseLanguageNamesCategoriesAndUnits() {
		String[][] languages = { // language, category, its description, one of its units
				{"de", "Länge", "Meter, Kilometer, Zoll, Fuß, Yard, Meile", "Zoll, in"},
				{"es", "Longitud", "metro, kilómetro, pulgada, pie, yarda, milla", "Pulgada, in"},
				{"en", "Length", "metre, kilometre, inch, foot, yard, mile", "Inch, in"}};
		// Each pass chooses a database language and accepts the restart. It then finds Length
		// under its translated name in a new category list and checks that row's description line.
		// Finally it opens the category and looks for the translated Inch among the From units.
		// English comes last, so the database ends in English.
		for (String[] language : languages) {
			openFromCategoryList();
			choose("databaseLocale", language[0]);
			back(true);

			CategoryActivity restarted = start(CategoryActivity.class, null);
			ListView categories = restarted.findViewById(R.id.category_list_view);
			int row = ManageActivityTest.texts(categories, R.id.category_name).indexOf(language[1]);
			assertTrue(language[1], row >= 0);
			assertEquals(language[2], ManageActivityTest.texts(categories, R.id.category_description).get(row));
			categories.performItemClick(null, row, row);
			ConvertActivity convert = start(ConvertActivity.class, shadowOf(restarted).getNextStartedActivity());
			assertEquals(language[1], convert.getTitle().toString());
			List<String> units = ManageActivityTest.texts(convert.findViewById(R.id.from_combobox), 0);
			assertTrue(units.toString(), units.contains(language[3]));
		}
	}

	/** Starts the app with the given background; checks the night mode and the list text's contrast. */
	private void assertTheme(String background, int mode, boolean night) {
		store("backgroundColor", background);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("firstRunRevision", 5).commit(); // no settings upgrade, which maps an old 1 to 2
		CategoryActivity start = start(CategoryActivity.class, null);
		// Checks both the mode AppCompat was given and the night bit of the configuration the
		// activity actually received.
		assertEquals(mode, AppCompatDelegate.getDefaultNightMode());
		assertEquals(night, (start.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES);
		ListView list = start.findViewById(R.id.category_list_view);
		// Compares the first category name's text colour with the theme's window background,
		// resolved through the theme's attributes.
		int text = ((TextView) list.getChildAt(0).findViewById(R.id.category_name)).getCurrentTextColor();
		TypedValue window = new TypedValue();
		start.getTheme().resolveAttribute(android.R.attr.colorBackground, window, true);
		assertTrue(Integer.toHexString(text) + " on " + Integer.toHexString(window.data),
				Math.abs(luminance(text) - luminance(window.data)) > 0.5);
	}

	private static double luminance(int color) {
		// The mean of the three channels scaled to 0..1: white gives 1, black 0, and 0xFF303030
		// gives 144/765, about 0.19.
		return (Color.red(color) + Color.green(color) + Color.blue(color)) / (3 * 255.0);
	}

	/**
	 * The qualifiers set the device's own night setting. Background 0 forces night on a day
	 * device, 1 forces day on a night device, and 2 follows a night device into night.
	 */
	@Test @Config(qualifiers = "notnight")
	public void darkBackgroundOnADayDevice() {
		assertTheme("0", AppCompatDelegate.MODE_NIGHT_YES, true);
	}

	@Test @Config(qualifiers = "night")
	public void lightBackgroundOnANightDevice() {
		assertTheme("1", AppCompatDelegate.MODE_NIGHT_NO, false);
	}

	@Test @Config(qualifiers = "night")
	public void backgroundFollowingTheDevice() {
		assertTheme("2", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, true);
	}
}
