/*
 * Robolectric tests of the conversion screen. They cover typed values and expressions converted
 * between two chosen units and into the list of all units, number bases and Roman numerals, and
 * the app's own keypad. They also cover values kept per category and across restarts, menu
 * actions, and changes made in other screens showing on return. Each start first sets the category
 * through the selectedCategory preference, and the helpers read spinners through their cursor rows
 * and the list as "value name" strings. After any step that triggers listeners, the main looper is
 * idled so the conversion has run before the assertions read the fields.
 */
package com.syrevan.ucp_universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrevan.ucp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ConvertActivityTest {

	private ActivityController<ConvertActivity> controller;
	private ConvertActivity activity;

	@Before
	public void layoutWithList() {
		ConvertActivity.dataInitialized = true; // no suggestion upload
		// Every test starts from screenLayout 3; the Numbers test switches to 1 for its overflow
		// part.
		prefs("screenLayout", "3");
	}

	private static void prefs(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	private ConvertActivity start(String category, Intent intent) {
		prefs("selectedCategory", category);
		// setup runs the activity through create, start and resume. The controller is kept so a
		// test can pause, stop, restart or destroy the same activity.
		controller = Robolectric.buildActivity(ConvertActivity.class, intent).setup();
		idle();
		return activity = controller.get();
	}

	private ConvertActivity start(String category) {
		return start(category, null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Spinner spinner(int id) {
		return activity.findViewById(id);
	}

	static List<String> names(Spinner spinner) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) {
			// The spinner adapters hand out Cursor rows, and each name is read from their Name
			// column.
			Cursor c = (Cursor) spinner.getAdapter().getItem(i);
			names.add(c.getString(c.getColumnIndexOrThrow("Name")));
		}
		return names;
	}

	private String selected(int spinnerId) {
		Spinner spinner = spinner(spinnerId);
		return names(spinner).get(spinner.getSelectedItemPosition());
	}

	private void select(int spinnerId, String name) {
		Spinner spinner = spinner(spinnerId);
		int position = names(spinner).indexOf(name);
		// The message names a unit missing from the spinner.
		assertTrue(name, position >= 0);
		spinner.setSelection(position);
		// The idle lets the selection listener run and the conversion follow before the next step.
		idle();
	}

	private void units(String from, String to) {
		select(R.id.from_combobox, from);
		select(R.id.to_combobox, to);
	}

	private void type(String text) {
		// Setting the text directly bypasses the keypad; the idle lets the conversion that the
		// change triggers finish.
		activity.fromValue.setText(text);
		idle();
	}

	private String result() {
		return activity.toValue.getText().toString();
	}

	/** The list as the user sees it, one "value unit" per row. */
	private List<String> rows() {
		ListView list = activity.findViewById(R.id.list_view);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.to_list_value)).getText() + " "
					+ ((TextView) row.findViewById(R.id.to_list_name)).getText());
		}
		return rows;
	}

	private Menu menu() {
		// A fresh menu is created and prepared on each call, so item visibility reflects the
		// screen's state at that moment.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and the meta state is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void typedValueConvertsBetweenTheChosenUnitsAndIntoEveryListedUnit() {
		// As the category list opens it: the screen shows one category, named in the title.
		Intent fromCategoryList = new Intent().putExtra("com.syrevan.ucp"
				+ RuntimeEnvironment.getApplication().getString(R.string.separate_activities_extra), true);
		start("Length", fromCategoryList);
		// With the extra set, the category spinner is hidden and the title names the category.
		assertEquals(View.GONE, spinner(R.id.category_combobox).getVisibility());
		assertEquals("Length", activity.getTitle().toString());

		units("Mile", "Kilometre");
		type("1");
		// One mile is 1.609344 km. The list gives the same length in every unit in the category's
		// order, with the mile row at exactly 1.
		assertEquals("1.609344", result());
		assertEquals(Arrays.asList("1609.344 Metre, m", "1.609344 Kilometre, km", "160934.4 Centimetre, cm",
				"1 Mile, mi", "1760 Yard, yd", "5280 Foot, ft", "63360 Inch, in"), rows());

		start("Temperature"); // offsets
		units("Celsius", "Fahrenheit");
		type("100");
		// Offsets are applied, not just factors: 100 °C gives 212 °F and 373.15 K.
		assertEquals("212", result());
		assertEquals(Arrays.asList("373.15 Kelvin, K", "100 Celsius, °C", "212 Fahrenheit, °F"), rows());

		start("Fuel efficiency"); // an inverse unit
		units("Litres per 100 kilometres", "Kilometres per litre");
		type("5");
		// The inverse unit divides: 5 L/100 km is 100 / 5 = 20 km/L.
		assertEquals("20", result());
		assertEquals("47.04291667 Miles per gallon (US), mpg (US)", rows().get(2));
		units("Kilometres per litre", "Miles per gallon (US)");
		type("0"); // only the infinite reciprocal is empty
		assertEquals("0", result());
		// 0 km/L would need 100 / 0 L/100 km, so that row's value is empty and the row begins with
		// the space before its name.
		assertEquals(Arrays.asList("0 Kilometres per litre, km/L", " Litres per 100 kilometres, L/100 km",
				"0 Miles per gallon (US), mpg (US)", "0 Miles per gallon (UK), mpg (UK)"), rows());
	}

	@Test
	public void expressionsConvertAndInvalidOnesShowTheInvalidTextWithAnEmptyList() {
		start("Length");
		units("Metre", "Centimetre");
		type("2*(3+4)");
		assertEquals("1400", result());
		// 2*(3+4) is 14 m, shown as 1400 cm and as 14 in the metre row.
		assertEquals("14 Metre, m", rows().get(0));

		String invalid = activity.getString(R.string.invalid_expression);
		// Each input fails differently, as an unfinished sum, a division by zero and letters, and
		// all of them give the invalid text.
		for (String input : new String[] { "3+", "1/0", "abc" }) {
			type(input);
			assertEquals(input, invalid, result());
			// rows() joins value and name with a space, so an empty value leaves a leading space.
			for (String row : rows())
				assertTrue(input + ": " + row, row.startsWith(" "));
		}
	}

	@Test
	public void numbersConvertRomanNumeralsAndBasesWithLettersOnTheKeypad() {
		start("Numbers");
		// The Numbers category switches the keypad to the qwerty keyboard; choosing Length below
		// switches it back.
		assertSame(activity.keypad.qwertyKeyboard, activity.keypad.keyboardView.getKeyboard());
		assertEquals("1", result()); // the first opening converts the default value
		units("Roman numerals", "Decimal");
		type("XIV");
		assertEquals("14", result());
		// 14 is 1110 in base 2, 16 in base 8 and E in base 16.
		assertEquals(Arrays.asList("14 Decimal, dec", "1110 Binary, bin", "16 Octal, oct",
				"E Hexadecimal, hex", "XIV Roman numerals, I V X"), rows());
		type("(V)X");
		// A parenthesised numeral counts thousands here: (V) is 5000, plus X makes 5010.
		assertEquals("5010", result());
		type("ABC");
		assertEquals("invalid Roman numeral", result());

		units("Hexadecimal", "Decimal");
		type("");
		activity.keypad.onKey('f', null); // letters are entered in upper case
		idle();
		assertEquals("F", activity.fromValue.getText().toString());
		// Hexadecimal F is 15 in decimal.
		assertEquals("15", result());
		type("G");
		assertEquals("invalid Hexadecimal number", result());
		units("Decimal", "Roman numerals");
		type("1994");
		// 1994 is M + CM + XC + IV.
		assertEquals("MCMXCIV", result());

		select(R.id.category_combobox, "Length");
		assertSame(activity.keypad.numericKeyboard, activity.keypad.keyboardView.getKeyboard());

		prefs("screenLayout", "1");
		start("Numbers");
		units("Decimal", "Roman numerals");
		type("9223372036854775808"); // 2^63, one past the largest long
		// The overflow shows the too-large text instead of a number.
		assertEquals("result too large", result());
	}

	@Test
	public void keypadReplacesTheSystemKeyboardAndEditsAtTheCursor() {
		start("Length");
		units("Metre", "Centimetre");
		View keypad = activity.findViewById(R.id.keyboardview);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A touch down and up on the value field brings up the app keypad, while the system
		// keyboard stays hidden.
		touch(activity.fromValue, MotionEvent.ACTION_DOWN, 5, 5);
		touch(activity.fromValue, MotionEvent.ACTION_UP, 5, 5);
		idle();
		assertEquals(View.VISIBLE, keypad.getVisibility());
		assertFalse(shadowOf(imm).isSoftInputVisible());

		type("1234");
		activity.fromValue.setSelection(2);
		activity.keypad.onKey('5', null); // at the cursor
		// With the cursor at 2 in "1234", the 5 goes between the 2 and the 3.
		assertEquals("12534", activity.fromValue.getText().toString());
		activity.fromValue.setSelection(1, 3);
		activity.keypad.onKey('9', null); // over the selection "25"
		// The replacement leaves "1934" with the cursor after the 9.
		assertEquals("1934", activity.fromValue.getText().toString());
		activity.keypad.onKey(Keyboard.KEYCODE_DELETE, null);
		idle();
		// Delete removes the character before the cursor, the 9, and the cursor moves back to 1;
		// 134 m is 13400 cm.
		assertEquals("134", activity.fromValue.getText().toString());
		assertEquals(1, activity.fromValue.getSelectionStart());
		assertEquals("13400", result());
		activity.keypad.onKey(Keyboard.KEYCODE_SHIFT, null);
		assertTrue(activity.keypad.keyboardView.isShifted());

		activity.keypad.onKey('\n', null); // Enter ends the input
		assertEquals(View.GONE, keypad.getVisibility());
		assertEquals("134", activity.fromValue.getText().toString());

		touch(activity.fromValue, MotionEvent.ACTION_DOWN, 5, 5);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// onKeyDown returns true, so this Back counts as handled and the activity stays open; a
		// full down-and-up Back afterwards finishes it.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // Back hides the keypad first
		assertEquals(View.GONE, keypad.getVisibility());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(back);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void valueAndUnitsAreBackOnReturnToACategoryOrTheScreen() {
		start("Length");
		units("Mile", "Kilometre");
		type("3");
		select(R.id.category_combobox, "Mass");
		// Mass opens with its own value of 1, not the 3 typed for Length.
		assertEquals("1", activity.fromValue.getText().toString());
		select(R.id.category_combobox, "Length");
		assertEquals("3", activity.fromValue.getText().toString());
		assertEquals("Mile", selected(R.id.from_combobox));
		assertEquals("Kilometre", selected(R.id.to_combobox));
		// Length gets back its value and units, and 3 mi is 4.828032 km.
		assertEquals("4.828032", result());

		type("2");
		// Destroying the activity and building a new one shows that the value and units also
		// survive a fresh start; 2 mi is 3.218688 km.
		controller.pause().stop().destroy();
		start("Length");
		assertEquals("2", activity.fromValue.getText().toString());
		assertEquals("Mile", selected(R.id.from_combobox));
		assertEquals("3.218688", result());
	}

	@Test
	public void menuSwapsSortsAndShowsHiddenItems() {
		start("Length");
		units("Mile", "Kilometre");
		type("1");
		shadowOf(activity).clickMenuItem(R.id.invert_units_con);
		idle();
		assertEquals("Kilometre", selected(R.id.from_combobox));
		assertEquals("Mile", selected(R.id.to_combobox));
		// Invert swaps the two units, and 1 km is 0.6213711922 mi.
		assertEquals("0.6213711922", result());

		// The menu offers only the sort order not in use, so logical sorting is hidden at the
		// start.
		assertFalse(menu().findItem(R.id.sort_logical_con).isVisible());
		shadowOf(activity).clickMenuItem(R.id.sort_alphabetical_con);
		idle();
		assertEquals(Arrays.asList("Centimetre", "Foot", "Inch", "Kilometre", "Metre", "Mile", "Yard"),
				names(spinner(R.id.from_combobox)));
		// Sorting moves Kilometre to position 3 but keeps it selected, and the result is
		// unchanged.
		assertEquals("Kilometre", selected(R.id.from_combobox));
		assertEquals("0.6213711922", result());
		assertFalse(menu().findItem(R.id.sort_alphabetical_con).isVisible());
		shadowOf(activity).clickMenuItem(R.id.sort_logical_con);
		idle();
		// Logical order puts Metre first again.
		assertEquals("Metre", names(spinner(R.id.from_combobox)).get(0));

		assertFalse(names(spinner(R.id.category_combobox)).contains("Temperature interval"));
		shadowOf(activity).clickMenuItem(R.id.show_hidden_marked_con);
		idle();
		// Temperature interval is a hidden category. The marked show-hidden item brings it in, and
		// the unmarked item takes it out again.
		assertTrue(names(spinner(R.id.category_combobox)).contains("Temperature interval"));
		assertTrue(menu().findItem(R.id.show_hidden_unmarked_con).isVisible());
		shadowOf(activity).clickMenuItem(R.id.show_hidden_unmarked_con);
		idle();
		assertFalse(names(spinner(R.id.category_combobox)).contains("Temperature interval"));

		// The currency update only in the currency category, which has no custom units.
		assertFalse(menu().findItem(R.id.currency_update_con).isVisible());
		select(R.id.category_combobox, "Currency");
		assertTrue(menu().findItem(R.id.currency_update_con).isVisible());
		assertFalse(menu().findItem(R.id.custom_units_con).isVisible());
	}

	@Test
	public void aFormatChangedInThePreferencesAppliesOnReturn() {
		start("Length");
		units("Mile", "Metre");
		type("1");
		assertEquals("1609.344", result());
		// Each pair is a formatType and the expected text for 1609.344 at precision 3, and the
		// assertion messages name the type.
		String[][] formats = { { "1", "1.61E+003" }, { "2", "1,609.344" }, { "3", "1.609E+3" } };
		for (String[] format : formats) {
			shadowOf(activity).clickMenuItem(R.id.preferences_con);
			IntentForResult preferences = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(PreferencesActivity.class.getName(), preferences.intent.getComponent().getClassName());
			prefs("formatType", format[0]);
			prefs("formatPrecision", "3");
			// Returning RESULT_OK after the preferences change makes the screen apply them to both
			// the result and the list.
			shadowOf(activity).receiveResult(preferences.intent, Activity.RESULT_OK, null);
			idle();
			assertEquals(format[0], format[1], result());
			assertEquals(format[0], format[1] + " Metre, m", rows().get(0));
		}
	}

	@Test
	public void customUnitsAndManageChangesShowOnReturn() {
		start("Length");
		units("Mile", "Metre");
		type("2");
		shadowOf(activity).clickMenuItem(R.id.custom_units_con);
		IntentForResult custom = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CustomActivity.class.getName(), custom.intent.getComponent().getClassName());
		// The extra carries the current category's name to the custom screen.
		assertEquals("Length", custom.intent.getStringExtra("com.syrevan.ucp"
				+ activity.getString(R.string.set_categories_extra)));
		// The activity is paused and stopped while the unit is written directly through UnitDao
		// into category 1, which the spinner then shows as Length's eighth unit.
		controller.pause().stop();
		UnitDao dao = new UnitDao(activity, 0);
		dao.insertUnit(1, new CurrencyRate(0, "Furlong", "fur", 201.168, 0, false, false, true, 8, "Metre"));
		controller.restart();
		// The result is delivered between restart and resume, the order Android uses when
		// returning to an activity.
		shadowOf(activity).receiveResult(custom.intent, Activity.RESULT_OK, null);
		controller.resume();
		idle();
		assertEquals("Furlong", names(spinner(R.id.from_combobox)).get(7));
		assertEquals("Mile", selected(R.id.from_combobox));
		// 2 mi is 3218.688 m, and 3218.688 / 201.168 is 16 furlongs.
		assertEquals("3218.688", result());
		assertEquals("16 Furlong, fur", rows().get(7));

		shadowOf(activity).clickMenuItem(R.id.manage_con);
		Intent manage = shadowOf(activity).getNextStartedActivity();
		assertEquals(ManageActivity.class.getName(), manage.getComponent().getClassName());
		controller.pause().stop();
		// ManageActivity saves the category's units this way: Furlong marked hidden.
		CurrencyRate furlong = new CurrencyRate(8, "Furlong");
		furlong.setRank(8);
		furlong.setHidden(true);
		// The entry carries id 8 and rank 8. Saving it hidden through updateUnitPlacements removes
		// Furlong from the spinner, while the chosen units and the result stay.
		dao.updateUnitPlacements(1, new Vector<RankedEntry>(List.of(furlong)));
		controller.restart().resume();
		idle();
		assertFalse(names(spinner(R.id.from_combobox)).contains("Furlong"));
		assertEquals("3218.688", result());
	}

	@Test
	public void longPressOnAListRowCopiesItsValueOrConvertsFromItsUnit() {
		start("Length");
		units("Mile", "Kilometre");
		type("1");
		ListView list = activity.findViewById(R.id.list_view);
		View metre = list.getChildAt(0);
		// An x at half the value column's width lands on the value text of the first row, the
		// metre row.
		int valueWidth = metre.findViewById(R.id.to_list_value).getWidth();

		longPress(list, valueWidth / 2, metre.getTop() + metre.getHeight() / 2);
		// The toast text is the copy label, two spaces and the copied value.
		assertEquals(activity.getString(R.string.list_view_long_click_copy) + "  1609.344",
				ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("1609.344", clipboard.getText().toString());

		// A point 20 px from the right edge lands on the unit name, which makes that unit the from
		// unit: 1 m is 0.001 km.
		longPress(list, list.getWidth() - 20, metre.getTop() + metre.getHeight() / 2);
		assertEquals(activity.getString(R.string.list_view_long_click_select) + "  Metre",
				ShadowToast.getTextOfLatestToast());
		assertEquals("Metre", selected(R.id.from_combobox));
		assertEquals("0.001", result());
	}

	private static void longPress(ListView list, float x, float y) {
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// Advancing the looper two seconds lets the long-press timeout fire before the finger is
		// lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		touch(list, MotionEvent.ACTION_UP, x, y);
		idle();
	}
}
