/*
 * Robolectric tests of the category list activity and of what it hands over to the convert screen.
 * They cover the list's contents and language, item clicks and menu items, the hint and rate
 * prompt by run count, the direct start without the list, and the migration of old preference
 * values. The helpers launch activities with the same flag set each time, idle the main looper so
 * posted work finishes, and read the list back as "name: description" strings. Preferences persist
 * between starts within one test, which the run-count tests rely on.
 */
package com.syrevan.ucp_universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syrevan.ucp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

	private static final String SEPARATE_EXTRA = "com.syrevan.ucp.SEPARATE_ACTIVITIES";

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Runs before and after every test, so NightMode state from one test cannot carry into the
	 * next.
	 */
	@Before
	@After
	public void resetTheme() throws Exception {
		NightMode.reset();
	}

	@Test
	public void launcherListShowsTheDatabaseCategories() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = launch(launch);

		assertTrue(activity instanceof CategoryActivity);
		// The list shows six common categories, each with a description listing units, plus the
		// show-more row.
		assertEquals(FIRST_START, rows(activity));
	}

	private static final List<String> FIRST_START = Arrays.asList(
			"Currency: US dollar, euro, pound sterling, yen, Canadian dollar",
			"Fuel efficiency: litre/100 km, kilometre/litre, mile/gallon (US), mile/gallon (UK)",
			"Length: metre, kilometre, inch, foot, yard, mile",
			"Mass: kilogram, gram, tonne, pound, ounce",
			"Numbers: decimal, binary, octal, hexadecimal, Roman numerals",
			"Temperature: Celsius, Fahrenheit, kelvin",
			"Show more categories: List every category, including the less common ones");

	@Test
	public void listIsRewrittenInTheChosenLanguage() {
		prefs.edit().putString("databaseLocale", "de").commit();

		List<String> rows = rows(start());

		// The German names come out in German alphabetical order rather than the English order,
		// while the show-more row keeps its English text.
		assertEquals(Arrays.asList("Kraftstoffverbrauch", "Länge", "Masse", "Temperatur", "Währung",
				"Zahlensysteme", "Show more categories"), names(rows));
		// Index 1 is Länge because Kraftstoffverbrauch sorts first.
		assertEquals("Länge: Meter, Kilometer, Zoll, Fuß, Yard, Meile", rows.get(1));

		prefs.edit().putString("databaseLocale", "en").commit();
		assertEquals(FIRST_START, rows(start())); // back in English, the list reads as at the first start
	}

	@Test
	public void tappingACategoryOpensItsConvertScreen() {
		CategoryActivity activity = start();
		ListView list = activity.findViewById(R.id.category_list_view);

		// Position 2 is Length in the English order Currency, Fuel efficiency, Length.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent next = shadowOf(activity).getNextStartedActivity();

		assertEquals(ConvertActivity.class.getName(), next.getComponent().getClassName());
		// The extra marks the convert screen as opened from the list, and the screen then hides
		// its category spinner and shows the category as its title.
		assertTrue(next.getBooleanExtra(SEPARATE_EXTRA, false));
		Activity convert = launch(next);
		assertEquals("Length", convert.getTitle().toString());
		assertEquals(View.GONE, convert.findViewById(R.id.category_combobox).getVisibility());
	}

	@Test
	public void showMoreRowAndMenuItemToggleTheHiddenCategories() {
		CategoryActivity activity = start();
		ListView list = activity.findViewById(R.id.category_list_view);
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.show_more_less_cat);
		assertEquals("Show more", item.getTitle().toString());
		assertEquals(R.drawable.ic_action_add_items, shadowOf(item.getIcon()).getCreatedFromResId());

		// performItemClick gets no view, so the list's click handler works from the position
		// alone; the last position is the show-more row.
		list.performItemClick(null, list.getCount() - 1, list.getCount() - 1);
		idle();

		// Showing more adds Temperature interval and turns the last row into its show-fewer form.
		assertEquals(Arrays.asList("Currency", "Fuel efficiency", "Length", "Mass", "Numbers",
				"Temperature", "Temperature interval", "Show fewer categories"), names(rows(activity)));
		assertEquals("Show fewer", item.getTitle().toString());
		assertEquals(R.drawable.ic_action_remove_items, shadowOf(item.getIcon()).getCreatedFromResId());

		shadowOf(activity).clickMenuItem(R.id.show_more_less_cat);
		idle();

		// The list is back to the six categories and the show-more row.
		assertEquals(7, list.getCount());
		assertEquals("Show more categories", names(rows(activity)).get(6));
		assertEquals("Show more", item.getTitle().toString());
		assertEquals(R.drawable.ic_action_add_items, shadowOf(item.getIcon()).getCreatedFromResId());
	}

	@Test
	public void menuOpensTheOtherScreensAndTheStore() {
		CategoryActivity activity = start();

		int[] items = {R.id.search_cat, R.id.manage_cat, R.id.preferences_cat, R.id.custom_units_cat};
		Class<?>[] screens = {SearchActivity.class, ManageActivity.class, PreferencesActivity.class,
				CustomActivity.class};
		// items and screens are paired by index.
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		shadowOf(activity).clickMenuItem(R.id.rate_app_cat);
		assertStoreOpened(activity);

		// With no store to answer, startActivity throws; the Rate item must swallow that.
		shadowOf(app).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.rate_app_cat);
		// Nothing is recorded as started, and reaching this line shows that no exception escaped
		// the click.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void hintShowsOnRunsSixToFifteen() {
		int[] previousRuns = {4, 5, 14, 15};
		int[] expected = {View.GONE, View.VISIBLE, View.VISIBLE, View.GONE};
		// Each stored runNo is the count before this start, and the start adds one. So stored 4 is
		// run 5 (hidden), 5 is run 6 (shown), 14 is run 15 (shown) and 15 is run 16 (hidden).
		for (int i = 0; i < previousRuns.length; i++) {
			prefs.edit().putInt("runNo", previousRuns[i]).commit();
			TextView hint = start().findViewById(R.id.category_hint_text_view);
			assertEquals("run " + (previousRuns[i] + 1), expected[i], hint.getVisibility());
		}
	}

	@Test
	public void ratePromptShowsEveryFifthRunFromTheTenthUntilAnswered() {
		// startAtRun stores run - 1, so the start counts as that run. Run 5 comes before the
		// tenth, so there is no prompt.
		startAtRun(5);
		assertNull(shownPrompt());

		startAtRun(10);
		shownPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Later
		idle();
		// Later keeps the prompt switched on.
		assertTrue(new AppSettings(app).getShowRateApp());

		startAtRun(11);
		// Run 11 is not a multiple of five. The run-10 dialog was dismissed, so shownPrompt
		// returns null for it.
		assertNull(shownPrompt());

		CategoryActivity activity = startAtRun(15);
		shownPrompt().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Don't
		idle();
		assertFalse(new AppSettings(app).getShowRateApp());
		// Don't switches the prompt off and opens nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		startAtRun(20);
		// Run 20 would qualify, but the prompt is now off for good.
		assertNull(shownPrompt());
	}

	@Test
	public void ratePromptRateOpensTheStoreAndSwitchesThePromptOff() {
		CategoryActivity activity = startAtRun(20);

		shownPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Rate switches the prompt off as well as opening the store.
		assertFalse(new AppSettings(app).getShowRateApp());
		assertStoreOpened(activity);
	}

	@Test
	public void withoutSeparateCategoryScreenTheStartGoesStraightToConvert() {
		prefs.edit().putBoolean("separateCategoryScreen", false).putBoolean("hiddenOverride", true).commit();

		CategoryActivity activity = start();
		Intent next = shadowOf(activity).getNextStartedActivity();

		// With the separate screen off, CategoryActivity finishes at once, clears hiddenOverride
		// and starts the convert screen, which then shows its own category spinner.
		assertTrue(activity.isFinishing());
		assertFalse(new AppSettings(app).getHiddenOverride());
		assertEquals(ConvertActivity.class.getName(), next.getComponent().getClassName());
		Activity convert = launch(next);
		assertEquals(View.VISIBLE, convert.findViewById(R.id.category_combobox).getVisibility());
	}

	@Test
	public void startMigratesOldSettings() {
		// Currency source: up to revision 3 the old 3 becomes 2 and the old 2 becomes 0.
		assertEquals("2", migrate(3, "currencySource", "3"));
		assertEquals("0", migrate(3, "currencySource", "2"));
		assertEquals("1", migrate(3, "currencySource", "1"));
		// From revision 4 on, the currency source is left as it is.
		assertEquals("2", migrate(4, "currencySource", "2"));
		// Background: up to revision 4 the old 1 becomes 2; an up-to-date revision is left alone.
		assertEquals("2", migrate(4, "backgroundColor", "1"));
		// A start records revision 5, so a later start leaves the values alone.
		assertEquals(5, prefs.getInt("firstRunRevision", 0));
		assertEquals("1", migrate(5, "backgroundColor", "1"));
		// Out-of-range values fall back.
		assertEquals("0", migrate(3, "currencySource", "4"));
		assertEquals("0", migrate(4, "currencySource", "3"));
		assertEquals("0", migrate(4, "backgroundColor", "3"));
		// Fallbacks differ per key: 0 for currencySource, backgroundColor and formatType, 10 for
		// formatPrecision, and 1 for screenLayout and sortUnits.
		assertEquals("10", migrate(4, "formatPrecision", "1"));
		assertEquals("0", migrate(4, "formatType", "4"));
		assertEquals("1", migrate(4, "screenLayout", "7"));
		assertEquals("1", migrate(4, "sortUnits", "5"));
	}

	// ── helpers ──────────────────────────────────────────────────────────────

	private String migrate(int revision, String key, String value) {
		// clear wipes every earlier value, so each call migrates exactly one stored key from the
		// given revision.
		prefs.edit().clear().putInt("firstRunRevision", revision).putString(key, value).commit();
		start();
		return prefs.getString(key, null);
	}

	private CategoryActivity startAtRun(int run) {
		prefs.edit().putInt("runNo", run - 1).commit();
		return start();
	}

	private CategoryActivity start() {
		return (CategoryActivity) launch(new Intent(app, CategoryActivity.class));
	}

	private static Activity launch(Intent intent) {
		// Set before every launch; it is the same flag ConvertActivityTest sets before its starts.
		ConvertActivity.dataInitialized = true;
		Activity activity;
		// Only ConvertActivity is matched, and any other intent builds CategoryActivity.
		if (intent.getComponent().getClassName().equals(ConvertActivity.class.getName()))
			activity = Robolectric.buildActivity(ConvertActivity.class, intent).setup().get();
		else
			activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog shownPrompt() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that was shown and then dismissed counts as no prompt, so an answered dialog
		// from an earlier start does not pass as a new one.
		return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	private void assertStoreOpened(Activity activity) {
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertNotNull(store);
		// The store intent is a view action on the market_link string.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(app.getString(R.string.market_link), store.getDataString());
	}

	/** Each row as the user sees it: "name: description". */
	private static List<String> rows(Activity activity) {
		ListView list = activity.findViewById(R.id.category_list_view);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh with no view to recycle, so rows beyond the screen are read
			// too.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.category_name)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.category_description)).getText());
		}
		return rows;
	}

	private static List<String> names(List<String> rows) {
		// Each name is the text before the first colon of its row.
		List<String> names = new ArrayList<>();
		for (String row : rows)
			names.add(row.substring(0, row.indexOf(':')));
		return names;
	}
}
