/*
 * Drives the Manage screen under Robolectric. Each test opens it either from the category list or
 * from Length on the convert screen. It then ticks rows through check boxes built by the list's
 * adapter, fires menu or bottom-bar actions and answers dialogs. Finally it checks what Manage
 * itself shows, or what a freshly built or restarted screen shows. The helpers share the manage
 * field, which open sets. Every action ends by idling the main looper, so posted work has run
 * before the next assertion reads the screen.
 */
package com.syrevan.ucp_universal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.syrevan.ucp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

/** The Manage screen, opened from the category list or from the convert screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest {

	/**
	 * The Length units as Manage lists them on opening: all shown, in their stored order.
	 * menuMarksAllInvertsAndSorts also compares against this after marking and after the logical
	 * sort.
	 */
	private static final List<String> LENGTH = Arrays.asList("[x] Metre", "[x] Kilometre", "[x] Centimetre",
			"[x] Mile", "[x] Yard", "[x] Foot", "[x] Inch");

	private ManageActivity manage;

	/**
	 * Runs everything posted to the main looper, so clicks, spinner selections and dialog buttons
	 * have taken effect before the next read.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds Manage from the intent that the menu click started, so Manage sees the same extras
	 * the app would pass it.
	 */
	private void open(Activity from, int menuItem) {
		shadowOf(from).clickMenuItem(menuItem);
		manage = Robolectric.buildActivity(ManageActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
		idle();
	}

	private void openFromCategoryList() {
		ConvertActivity.dataInitialized = true;
		open(Robolectric.buildActivity(CategoryActivity.class).setup().get(), R.id.manage_cat);
	}

	/** Opens Length on the convert screen, then Manage from its menu; returns the stopped convert screen. */
	private ActivityController<ConvertActivity> openFromLength() {
		ConvertActivity.dataInitialized = true;
		// Length as the selected category makes the convert screen open on it, so Manage opens on
		// Length's units, as savedUnitChangesShowOnTheConvertScreen checks against LENGTH.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("selectedCategory", "Length").commit();
		ActivityController<ConvertActivity> convert = Robolectric.buildActivity(ConvertActivity.class).setup();
		open(convert.get(), R.id.manage_con);
		// Pausing and stopping the convert screen puts it where it would be under Manage, so a
		// test can restart and resume it later to see what it reloads.
		convert.pause().stop();
		return convert;
	}

	/**
	 * Builds a new row view from the adapter rather than reading a drawn child, so the result does
	 * not depend on which rows the ListView has laid out.
	 */
	private CheckBox checkBox(int row) {
		ListView list = manage.findViewById(R.id.manage_item_list_view);
		return list.getAdapter().getView(row, null, list).findViewById(R.id.manage_list_checkbox);
	}

	/** Each row as shown: "[x] name" when checked (shown), "[ ] name" when not. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < ((ListView) manage.findViewById(R.id.manage_item_list_view)).getCount(); i++)
			rows.add((checkBox(i).isChecked() ? "[x] " : "[ ] ") + checkBox(i).getText());
		return rows;
	}

	private void tick(String name) {
		// A name is in the list in only one of its two forms, so the absent form's indexOf is -1
		// and the sum plus one is the row; for Mile in LENGTH, -1 + 3 + 1 = 3. A name found in
		// neither form gives row -1.
		checkBox(rows().indexOf("[x] " + name) + rows().indexOf("[ ] " + name) + 1).performClick();
		idle();
	}

	private void selectEntry(String name) {
		Spinner spinner = manage.findViewById(R.id.manage_category_combobox);
		// Picks the entry by its shown text; text id 0 because each spinner row is itself the
		// TextView.
		spinner.setSelection(texts(spinner, 0).indexOf(name));
		idle();
	}

	/** The text of each row of a list or spinner, or of the row's view with the given id. */
	static List<String> texts(AdapterView<?> view, int textId) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < view.getCount(); i++) {
			View row = view.getAdapter().getView(i, null, view);
			// A textId of 0 means the row view is the TextView; any other id is looked up inside
			// the row.
			texts.add(((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString());
		}
		return texts;
	}

	private void menu(int id) {
		// Calls the options handler directly with a fake item that carries only an id, so no menu
		// has to be inflated or opened.
		manage.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	private void bottomBar(int id) {
		// Goes through the bottom bar's own menu; the assertion fails if no item with this id
		// handled the action.
		assertTrue(((BottomAppBar) manage.findViewById(R.id.bottom_bar)).getMenu().performIdentifierAction(id, 0));
		idle();
	}

	private static void answer(String message, int button) {
		// Uses the most recently shown dialog and checks that it is still showing and that its
		// message matches before clicking.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void savedCategoryChangesShowInTheCategoryList() {
		openFromCategoryList(); // entry 0: the categories
		assertEquals(Arrays.asList("[x] Currency", "[x] Fuel efficiency", "[x] Length", "[x] Mass", "[x] Numbers",
				"[x] Temperature", "[ ] Temperature interval"), rows());
		// Length becomes hidden and Temperature interval shown. Mass is ticked off and on again,
		// so it stays shown but becomes the selected row; move up then puts it above Length.
		tick("Length");
		tick("Temperature interval");
		tick("Mass");
		tick("Mass"); // the last ticked row is the one the move buttons act on
		bottomBar(R.id.manage_move_up);
		bottomBar(R.id.manage_save);
		// Back after a save finishes at once, with no dialog, unlike back with unsaved changes in
		// unsavedChangesAskToSaveOrDiscard.
		manage.onBackPressed();
		assertTrue(manage.isFinishing());

		CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		// A new category list shows the saved order with hidden Length left out; its last row is
		// the Show more categories entry, not a category.
		assertEquals(Arrays.asList("Currency", "Fuel efficiency", "Mass", "Numbers", "Temperature",
				"Temperature interval", "Show more categories"),
				texts(categories.findViewById(R.id.category_list_view), R.id.category_name));
	}

	@Test
	public void savedUnitChangesShowOnTheConvertScreen() {
		ActivityController<ConvertActivity> convert = openFromLength();
		assertEquals(LENGTH, rows());
		// Mile is hidden, and Inch, ticked off and on, stays shown as the selected row. Two moves
		// up take it from seventh place to fifth, just below Mile.
		tick("Mile");
		tick("Inch");
		tick("Inch");
		menu(R.id.manage_move_up);
		menu(R.id.manage_move_up);
		menu(R.id.manage_save);
		manage.onBackPressed();
		assertTrue(manage.isFinishing());

		// The restarted convert screen lists the saved order without Mile: Metre, Kilometre,
		// Centimetre, Inch, Yard, Foot.
		convert.restart().resume();
		idle();
		assertEquals(Arrays.asList("Metre, m", "Kilometre, km", "Centimetre, cm", "Inch, in", "Yard, yd", "Foot, ft"),
				texts(convert.get().findViewById(R.id.from_combobox), 0));
	}

	@Test
	public void menuMarksAllInvertsAndSorts() {
		openFromLength();
		menu(R.id.manage_mark_all_hidden);
		assertEquals(LENGTH.stream().map(row -> row.replace("[x]", "[ ]")).toList(), rows());
		// Invert turns the all-hidden list back to all shown.
		menu(R.id.manage_invert_selections);
		assertEquals(LENGTH, rows());
		tick("Foot");
		// After Foot is unticked, marking all visible restores LENGTH exactly.
		menu(R.id.manage_mark_all_visible);
		assertEquals(LENGTH, rows());

		menu(R.id.manage_sort_alphabetical);
		assertEquals(Arrays.asList("[x] Centimetre", "[x] Foot", "[x] Inch", "[x] Kilometre", "[x] Metre",
				"[x] Mile", "[x] Yard"), rows());
		// The logical sort restores the stored order that LENGTH holds.
		menu(R.id.manage_sort_logical);
		assertEquals(LENGTH, rows());
	}

	@Test
	public void savingWithEveryCategoryHiddenKeepsTheFirstShown() {
		openFromCategoryList();
		menu(R.id.manage_mark_all_hidden);
		menu(R.id.manage_save);
		// Switching to Length and back reloads Categories from storage, which shows that saving
		// kept Currency, the first category, visible.
		selectEntry("Length");
		selectEntry("Categories");
		assertEquals(Arrays.asList("[x] Currency", "[ ] Fuel efficiency", "[ ] Length", "[ ] Mass", "[ ] Numbers",
				"[ ] Temperature", "[ ] Temperature interval"), rows());
	}

	@Test
	public void unsavedChangesAskToSaveOrDiscard() {
		openFromLength();
		tick("Mile");
		selectEntry("Mass");
		// The unsaved Mile change triggers the question when the entry changes. The positive
		// button saves it and then loads Mass, whose first row is Kilogram.
		answer("Save the changes made to Length?", DialogInterface.BUTTON_POSITIVE);
		assertEquals("[x] Kilogram", rows().get(0));
		selectEntry("Length");
		// Mile is still unticked after coming back, so the save took place.
		assertEquals("[ ] Mile", rows().get(3));

		tick("Metre");
		manage.onBackPressed();
		// The negative button drops the Metre change and still closes the screen; reopening shows
		// Metre ticked as before.
		answer("Save the changes made to Length?", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(manage.isFinishing());
		openFromLength();
		assertEquals("[x] Metre", rows().get(0));
	}
}
