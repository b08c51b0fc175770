package com.syrevan.ucp_universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.syrevan.ucp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Manage screen, opened from the category list or from the convert screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest {

	private static final List<String> LENGTH = Arrays.asList("[x] Metre", "[x] Kilometre", "[x] Centimetre",
			"[x] Mile", "[x] Yard", "[x] Foot", "[x] Inch");

	private ManageActivity manage;

	@Before
	public void setUp() {
		ConvertActivity.dataInitialized = true;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openFromCategoryList() {
		CategoryActivity start = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		shadowOf(start).clickMenuItem(R.id.manage_cat);
		manage = Robolectric.buildActivity(ManageActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		idle();
	}

	/** Opens Length on the convert screen, then Manage from its menu; returns the paused convert screen. */
	private ActivityController<ConvertActivity> openFromLength() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("selectedCategory", "Length").commit();
		ActivityController<ConvertActivity> convert = Robolectric.buildActivity(ConvertActivity.class).setup();
		shadowOf(convert.get()).clickMenuItem(R.id.manage_con);
		convert.pause().stop();
		manage = Robolectric.buildActivity(ManageActivity.class, shadowOf(convert.get()).getNextStartedActivity()).setup().get();
		idle();
		return convert;
	}

	private ListView list() {
		return manage.findViewById(R.id.manage_item_list_view);
	}

	/** Each row as shown: "[x] name" when checked (shown), "[ ] name" when not. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			CheckBox box = list().getAdapter().getView(i, null, list()).findViewById(R.id.manage_list_checkbox);
			rows.add((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
		}
		return rows;
	}

	private void tick(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			CheckBox box = list().getAdapter().getView(i, null, list()).findViewById(R.id.manage_list_checkbox);
			if (box.getText().toString().equals(name)) {
				box.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError(name + " not in " + rows());
	}

	private void selectEntry(String name) {
		Spinner spinner = manage.findViewById(R.id.manage_category_combobox);
		for (int i = 0; i < spinner.getCount(); i++)
			if (((TextView) spinner.getAdapter().getDropDownView(i, null, spinner)).getText().toString().equals(name)) {
				spinner.setSelection(i);
				idle();
				return;
			}
		throw new AssertionError(name);
	}

	private void bottomBar(int id) {
		BottomAppBar bar = manage.findViewById(R.id.bottom_bar);
		assertTrue(bar.getMenu().performIdentifierAction(id, 0));
		idle();
	}

	private void menu(int id) {
		manage.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	private static List<String> texts(Adapter adapter, int textId, ListView parent) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			texts.add(((TextView) adapter.getView(i, null, parent).findViewById(textId)).getText().toString());
		return texts;
	}

	private static AlertDialog unsavedDialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void entryZeroListsTheCategoriesAndTheOthersTheirUnits() {
		openFromCategoryList();
		assertEquals(Arrays.asList("[x] Currency", "[x] Fuel efficiency", "[x] Length", "[x] Mass", "[x] Numbers",
				"[x] Temperature", "[ ] Temperature interval"), rows());
		selectEntry("Length");
		assertEquals(LENGTH, rows());
	}

	@Test
	public void savedCategoryChangesShowInTheCategoryList() {
		openFromCategoryList();
		tick("Length");
		tick("Temperature interval");
		tick("Mass");
		tick("Mass");
		bottomBar(R.id.manage_move_up);
		bottomBar(R.id.manage_save);
		manage.onBackPressed();
		assertTrue(manage.isFinishing());

		CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		ListView list = categories.findViewById(R.id.category_list_view);
		assertEquals(Arrays.asList("Currency", "Fuel efficiency", "Mass", "Numbers", "Temperature",
				"Temperature interval", "Show more categories"), texts(list.getAdapter(), R.id.category_name, list));
	}

	@Test
	public void savedUnitChangesShowOnTheConvertScreen() {
		ActivityController<ConvertActivity> convert = openFromLength();
		assertEquals(LENGTH, rows());
		tick("Mile");
		tick("Inch");
		tick("Inch");
		menu(R.id.manage_move_up);
		menu(R.id.manage_move_up);
		menu(R.id.manage_save);
		manage.onBackPressed();
		assertTrue(manage.isFinishing());

		convert.restart().resume();
		idle();
		Spinner from = convert.get().findViewById(R.id.from_combobox);
		List<String> units = new ArrayList<>();
		for (int i = 0; i < from.getCount(); i++)
			units.add(((TextView) from.getAdapter().getView(i, null, from)).getText().toString());
		assertEquals(Arrays.asList("Metre, m", "Kilometre, km", "Centimetre, cm", "Inch, in", "Yard, yd",
				"Foot, ft"), units);
	}

	@Test
	public void menuMarksAllInvertsAndSorts() {
		openFromLength();
		menu(R.id.manage_mark_all_hidden);
		assertEquals(LENGTH.stream().map(r -> r.replace("[x]", "[ ]")).toList(), rows());
		menu(R.id.manage_invert_selections);
		assertEquals(LENGTH, rows());
		tick("Foot");
		menu(R.id.manage_mark_all_visible);
		assertEquals(LENGTH, rows());

		menu(R.id.manage_sort_alphabetical);
		assertEquals(Arrays.asList("[x] Centimetre", "[x] Foot", "[x] Inch", "[x] Kilometre", "[x] Metre",
				"[x] Mile", "[x] Yard"), rows());
		menu(R.id.manage_sort_logical);
		assertEquals(LENGTH, rows());
	}

	@Test
	public void savingWithEveryCategoryHiddenKeepsTheFirstShown() {
		openFromCategoryList();
		menu(R.id.manage_mark_all_hidden);
		menu(R.id.manage_save);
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
		AlertDialog dialog = unsavedDialog();
		assertEquals("Save the changes made to Length?",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[x] Kilogram", rows().get(0));
		selectEntry("Length");
		assertEquals("[ ] Mile", rows().get(3));

		tick("Metre");
		manage.onBackPressed();
		unsavedDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(manage.isFinishing());
		openFromLength();
		assertEquals("[x] Metre", rows().get(0));
	}
}
