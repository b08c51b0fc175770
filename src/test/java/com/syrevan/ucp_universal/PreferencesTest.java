package com.syrevan.ucp_universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.syrevan.stubs.RateFeedServer;
import com.syrevan.ucp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The Preferences screen, and the database language and theme it sets. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private PreferencesActivity preferences;
	private SettingsFragment fragment;

	@Before
	public void setUp() {
		ConvertActivity.dataInitialized = true;
	}

	@After
	public void resetNightMode() {
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void store(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	private static CategoryActivity startApp() {
		CategoryActivity start = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		idle();
		return start;
	}

	/** Opens the Preferences screen from the given screen's menu item. */
	private Intent openPreferences(Activity from, int menuItem) {
		shadowOf(from).clickMenuItem(menuItem);
		Intent intent = shadowOf(from).getNextStartedActivity();
		preferences = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		idle();
		fragment = (SettingsFragment) preferences.getSupportFragmentManager().findFragmentByTag("TAG");
		return intent;
	}

	private void choose(String key, String value) {
		ListPreference list = fragment.findPreference(key);
		if (list.callChangeListener(value))
			list.setValue(value);
		idle();
	}

	private void turn(String key, boolean on) {
		SwitchPreferenceCompat toggle = fragment.findPreference(key);
		if (toggle.callChangeListener(on))
			toggle.setChecked(on);
		idle();
	}

	private String summary(String key) {
		return String.valueOf(fragment.findPreference(key).getSummary());
	}

	@Test
	public void eachListShowsItsCurrentChoice() {
		store("sortUnits", "2");
		store("currencySource", "1");
		openPreferences(startApp(), R.id.preferences_cat);
		assertEquals("Single result and list", summary("screenLayout"));
		assertEquals("Units listed in alphabetical order", summary("sortUnits"));
		assertEquals("European Central Bank: daily reference rates against the euro", summary("currencySource"));
		assertEquals("System language", summary("databaseLocale"));
		assertEquals("Follow the device setting", summary("backgroundColor"));

		choose("screenLayout", "1");
		choose("sortUnits", "1");
		choose("currencySource", "2");
		choose("databaseLocale", "de");
		choose("backgroundColor", "0");
		assertEquals("Single result (From and To)", summary("screenLayout"));
		assertEquals("Units listed in logical order", summary("sortUnits"));
		assertEquals("FX feed: daily rates of many currencies against the US dollar", summary("currencySource"));
		assertEquals("Deutsch", summary("databaseLocale"));
		assertEquals("Dark", summary("backgroundColor"));
	}

	@Test
	public void formatTypeShowsItsExampleAndRulesThePrecision() {
		openPreferences(startApp(), R.id.preferences_cat);
		ListPreference precision = fragment.findPreference("formatPrecision");
		assertEquals("Automatic\nExample:   123123.4568", summary("formatType"));
		assertFalse(precision.isEnabled());

		choose("formatType", "1");
		choose("formatPrecision", "3");
		assertTrue(precision.isEnabled());
		assertEquals("Fixed number of significant digits\nExample:   1.23E+005", summary("formatType"));
		assertEquals("Significant digits: 3", summary("formatPrecision"));

		choose("formatType", "3");
		assertEquals("Engineering notation (exponent a multiple of 3)\nExample:   123.1E+3", summary("formatType"));
		assertEquals("Significant digits: 4", summary("formatPrecision"));
		assertEquals(Arrays.asList("4", "5", "6", "7", "8", "9", "10"), Arrays.asList(precision.getEntryValues()));
		assertTrue(precision.isEnabled());

		choose("formatType", "2");
		assertEquals("Automatic, with thousands separators\nExample:   123,123.4568", summary("formatType"));
		assertFalse(precision.isEnabled());
	}

	@Test
	public void engineeringFormatRaisesAStoredSmallerPrecisionWhenOpened() {
		store("formatType", "3");
		store("formatPrecision", "2");
		openPreferences(startApp(), R.id.preferences_cat);
		assertEquals("Significant digits: 4", summary("formatPrecision"));
		assertEquals("4", ((ListPreference) fragment.findPreference("formatPrecision")).getValue());
	}

	@Test
	public void backAsksForARestartOnlyAfterLanguageThemeOrSeparateScreenChanged() {
		for (String key : new String[] {"databaseLocale", "backgroundColor", "separateCategoryScreen"}) {
			openPreferences(startApp(), R.id.preferences_cat);
			if (key.equals("separateCategoryScreen"))
				turn(key, false);
			else
				choose(key, key.equals("databaseLocale") ? "de" : "1");
			preferences.onBackPressed();
			idle();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(key, dialog.isShowing());
			assertEquals("Restart needed", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
			assertFalse(preferences.isFinishing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(preferences.isFinishing());
		}

		openPreferences(startApp(), R.id.preferences_cat);
		choose("sortUnits", "2");
		ShadowDialog.reset();
		preferences.onBackPressed();
		assertTrue(preferences.isFinishing());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void formatSortLayoutAndAbbreviationsTakeEffectOnTheConvertScreen() {
		store("selectedCategory", "Length");
		ActivityController<ConvertActivity> controller = Robolectric.buildActivity(ConvertActivity.class).setup();
		ConvertActivity convert = controller.get();
		Spinner from = convert.findViewById(R.id.from_combobox), to = convert.findViewById(R.id.to_combobox);
		ListView list = convert.findViewById(R.id.list_view);
		to.setSelection(3);
		idle();
		assertEquals("Mile, mi", ((TextView) to.getSelectedView()).getText().toString());
		assertEquals("0.0006213711922", convert.toValue.getText().toString());
		assertEquals(View.VISIBLE, list.getVisibility());

		Intent request = openPreferences(convert, R.id.preferences_con);
		choose("formatType", "1");
		choose("formatPrecision", "3");
		choose("sortUnits", "2");
		choose("screenLayout", "1");
		turn("showAbbreviations", false);
		preferences.onBackPressed();
		assertTrue(preferences.isFinishing());
		shadowOf(convert).receiveResult(request, Activity.RESULT_CANCELED, null);
		idle();

		assertEquals("6.21E-004", convert.toValue.getText().toString());
		List<String> units = new ArrayList<>();
		for (int i = 0; i < from.getCount(); i++)
			units.add(((TextView) from.getAdapter().getView(i, null, from)).getText().toString());
		assertEquals(Arrays.asList("Centimetre", "Foot", "Inch", "Kilometre", "Metre", "Mile", "Yard"), units);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, to.getVisibility());

		request = openPreferences(convert, R.id.preferences_con);
		choose("screenLayout", "2");
		preferences.onBackPressed();
		shadowOf(convert).receiveResult(request, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, to.getVisibility());
	}

	@Test
	public void separateCategoryScreenOffStartsOnTheConvertScreen() {
		openPreferences(startApp(), R.id.preferences_cat);
		turn("separateCategoryScreen", false);

		CategoryActivity start = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		assertTrue(start.isFinishing());
		assertEquals(ConvertActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void currencySourceChoosesTheFeedOfTheUpdate() throws Exception {
		RateFeedServer server = RateFeedServer.start(0, "EUR", Map.of("USD", 1.25, "CAD", 1.5));
		server.properties().forEach(System::setProperty);
		try {
			ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			store("selectedCategory", "Currency");
			ConvertActivity convert = Robolectric.buildActivity(ConvertActivity.class).setup().get();
			Intent request = openPreferences(convert, R.id.preferences_con);
			choose("currencySource", "1");
			preferences.onBackPressed();
			shadowOf(convert).receiveResult(request, Activity.RESULT_CANCELED, null);

			shadowOf(convert).clickMenuItem(R.id.currency_update_con);
			String expected = "Currency rates updated from the European Central Bank";
			for (int i = 0; i < 100 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(expected); i++) {
				Thread.sleep(100);
				idle();
			}
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(expected));
		} finally {
			server.stop();
			server.properties().keySet().forEach(System::clearProperty);
		}
	}

	@Test
	public void databaseLanguageNamesCategoriesAndUnits() {
		String[][] languages = {
				{"de", "Länge", "Meter, Kilometer, Zoll, Fuß, Yard, Meile", "Zoll, in"},
				{"es", "Longitud", "metro, kilómetro, pulgada, pie, yarda, milla", "Pulgada, in"},
				{"en", "Length", "metre, kilometre, inch, foot, yard, mile", "Inch, in"}};
		for (String[] language : languages) {
			openPreferences(startApp(), R.id.preferences_cat);
			choose("databaseLocale", language[0]);
			preferences.onBackPressed();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();

			CategoryActivity restarted = startApp();
			ListView categories = restarted.findViewById(R.id.category_list_view);
			int row = -1;
			for (int i = 0; i < categories.getCount(); i++) {
				View view = categories.getAdapter().getView(i, null, categories);
				if (((TextView) view.findViewById(R.id.category_name)).getText().toString().equals(language[1])) {
					assertEquals(language[2], ((TextView) view.findViewById(R.id.category_description)).getText().toString());
					row = i;
				}
			}
			assertTrue(language[1], row >= 0);
			categories.performItemClick(null, row, row);
			ConvertActivity convert = Robolectric.buildActivity(ConvertActivity.class,
					shadowOf(restarted).getNextStartedActivity()).setup().get();
			idle();
			assertEquals(language[1], convert.getTitle().toString());
			Spinner from = convert.findViewById(R.id.from_combobox);
			List<String> units = new ArrayList<>();
			for (int i = 0; i < from.getCount(); i++)
				units.add(((TextView) from.getAdapter().getView(i, null, from)).getText().toString());
			assertTrue(units.toString(), units.contains(language[3]));
		}
	}

	/** Starts the app with the given background and checks the night mode and the text contrast. */
	private void assertTheme(String background, int mode, boolean night) {
		store("backgroundColor", background);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("firstRunRevision", 5).commit();
		CategoryActivity start = startApp();
		assertEquals(mode, AppCompatDelegate.getDefaultNightMode());
		assertEquals(night, (start.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES);
		ListView list = start.findViewById(R.id.category_list_view);
		int text = ((TextView) list.getChildAt(0).findViewById(R.id.category_name)).getCurrentTextColor();
		TypedValue window = new TypedValue();
		start.getTheme().resolveAttribute(android.R.attr.colorBackground, window, true);
		assertTrue(Integer.toHexString(text) + " on " + Integer.toHexString(window.data),
				Math.abs(luminance(text) - luminance(window.data)) > 0.5);
	}

	private static double luminance(int color) {
		return (Color.red(color) + Color.green(color) + Color.blue(color)) / (3 * 255.0);
	}

	@Test
	@Config(qualifiers = "notnight")
	public void darkBackgroundOnADayDevice() {
		assertTheme("0", AppCompatDelegate.MODE_NIGHT_YES, true);
	}

	@Test
	@Config(qualifiers = "night")
	public void lightBackgroundOnANightDevice() {
		assertTheme("1", AppCompatDelegate.MODE_NIGHT_NO, false);
	}

	@Test
	@Config(qualifiers = "night")
	public void backgroundFollowingTheDevice() {
		assertTheme("2", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, true);
	}
}
