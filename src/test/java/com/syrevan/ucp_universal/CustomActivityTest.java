/*
 * Drives CustomActivity's add, edit and delete dialogs for categories and units, then checks the
 * results where users see them: the custom list rows, CategoryActivity's list and
 * ConvertActivity's conversion. Handlers are called directly and the positive button is clicked; a
 * shadow gives showDialog a create-once, prepare-every-time lifecycle. Suggestion uploads reach a
 * SuggestionServer whose received bodies are read back. Pending suggestion rows and unit tables
 * are read with raw SQL through DatabaseProvider, and ConnectivityManager's shadow switches the
 * network.
 */
package com.syrevan.ucp_universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syrevan.stubs.SuggestionServer;
import com.syrevan.ucp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom categories and units on CustomActivity, checked in the custom list, the category list
 * (CategoryActivity) and the convert screen (ConvertActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CustomActivityTest.ShadowManagedDialogs.class)
public class CustomActivityTest {
	/**
	 * Activity.showDialog as Android runs it: the dialog is created once, and onPrepareDialog runs
	 * before every showing. Robolectric's own version calls onPrepareDialog only the first time,
	 * before the dialog is created, so CustomActivity would find none of its views.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		/**
		 * Dialogs by id for this activity's shadow, so a later showDialog reuses the dialog the
		 * first call built.
		 */
		private final Map<Integer, Dialog> dialogs = new HashMap<>();

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			if (!(realActivity instanceof CustomActivity))
				return super.showDialog(id, args);
			CustomActivity activity = (CustomActivity) realActivity;
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				// A null from onCreateDialog means the id is unknown; nothing is shown and false
				// is returned.
				dialog = activity.onCreateDialog(id);
				if (dialog == null)
					return false;
				// create() runs before onPrepareDialog so the dialog's views exist when
				// CustomActivity looks them up.
				dialog.create();
				dialogs.put(id, dialog);
			}
			// Prepare runs before every showing, new or cached, so an edit dialog can be refilled
			// for another row.
			activity.onPrepareDialog(id, dialog);
			dialog.show();
			return true;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private SuggestionServer server;

	@Before
	public void setUp() throws Exception {
		server = SuggestionServer.start(0);
		// Points the app's suggestion endpoint at the local server through this property.
		System.setProperty("ucp.url.suggestions", server.url());
		// SuggestionUploader runs inline, so its effect is there when the click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		setNetwork(true);
		new AppSettings(app).setSendSuggestions(false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// ---------------------------------------------------------------- categories

	@Test
	public void addCategoryRejectsEmptyAndUsedNamesThenShowsInCategoryListAndConvertScreen() {
		// No category extra, so the add item opens the category dialog.
		CustomActivity custom = custom(null);
		AlertDialog add = menuAdd(custom);

		// An empty name is refused with a newer alert while the add dialog stays open.
		ok(add);
		assertEquals(str(R.string.custom_category_invalid_name), alertMessage());
		// Lower-case "length" is refused as used, so the check against the built-in Length does
		// not depend on case.
		type(add, R.id.add_category_dialog_name, "length");
		ok(add);
		assertEquals(str(R.string.custom_category_name_used), alertMessage());
		assertTrue(add.isShowing());

		type(add, R.id.add_category_dialog_name, "Zoo");
		ok(add);
		assertFalse(add.isShowing());
		// Custom category names come back with a trailing space, as every expected string for them
		// shows.
		assertEquals(List.of("Zoo "), rows(custom));

		AlertDialog again = menuAdd(custom);
		type(again, R.id.add_category_dialog_name, "Zoo");
		ok(again);
		assertEquals(str(R.string.custom_category_name_used), alertMessage());

		ConvertActivity convert = openFromCategoryList("Zoo ");
		assertEquals("Zoo ", convert.getTitle().toString());
	}

	@Test
	public void renameCategoryShowsNewNameInCategoryList() {
		addCategory("Zoo");
		CustomActivity custom = custom(null);
		// Row 0 is the only custom category; the edit dialog shows its name without the trailing
		// space.
		contextItem(custom, R.id.custom_context_edit, 0);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Zoo", text(edit, R.id.add_category_dialog_name));

		type(edit, R.id.add_category_dialog_name, "Yak");
		ok(edit);
		assertEquals(List.of("Yak "), rows(custom));
		assertTrue(categoryList().contains("Yak "));
		assertFalse(categoryList().contains("Zoo "));
	}

	@Test
	public void deleteCategoryAfterConfirmationRemovesItFromCategoryList() {
		addCategory("Zoo");
		CustomActivity custom = custom(null);
		contextItem(custom, R.id.custom_context_delete, 0);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alertMessage().contains("Zoo"));

		ok(confirm);
		assertEquals(List.of(), rows(custom));
		assertFalse(categoryList().contains("Zoo "));
	}

	// ---------------------------------------------------------------- units

	@Test
	public void firstUnitOfEmptyCategoryIsReferenceAndFurtherUnitShowsItsValueAgainstIt() {
		addCategory("Zoo");
		CustomActivity custom = custom("Zoo ");

		AlertDialog add = menuAdd(custom);
		// An empty category has no unit to measure against, so the value field is hidden and the
		// first unit becomes the base.
		assertEquals(View.GONE, add.findViewById(R.id.add_unit_dialog_reference_value).getVisibility());
		fillUnit(add, "Metre", "", null, false);
		ok(add);
		assertEquals(List.of("Metre |" + str(R.string.custom_base_unit)), rows(custom));

		add = menuAdd(custom);
		assertEquals(View.VISIBLE, add.findViewById(R.id.add_unit_dialog_reference_value).getVisibility());
		fillUnit(add, "Rod", "2.5", "Metre ", false);
		ok(add);
		// Rod = 2.5 Metre, so each row shows the other unit in its own terms: Metre = 1 / 2.5 =
		// 0.4 Rod.
		assertEquals(List.of("Metre |= 0.4 Rod ", "Rod |= 2.5 Metre "), rows(custom));
	}

	@Test
	public void addUnitRejectsBadInputThenNewUnitIsCustomAndConvertsInConvertScreen() {
		CustomActivity custom = custom("Length");
		assertEquals(List.of(), rows(custom)); // built-in units are not custom
		AlertDialog add = menuAdd(custom);

		ok(add);
		assertEquals(str(R.string.custom_unit_invalid_name), alertMessage());
		fillUnit(add, "metre", "2", "Metre", false);
		ok(add);
		assertEquals(str(R.string.custom_unit_name_used), alertMessage());
		// Zero, non-numeric and negative values all get the same message; the bad input labels the
		// failing assertion.
		for (String bad : new String[] {"0", "abc", "-2"}) {
			fillUnit(add, "Rod", bad, "Metre", false);
			ok(add);
			assertEquals(bad, str(R.string.custom_unit_invalid_value), alertMessage());
		}
		assertTrue(add.isShowing());

		// A comma decimal is accepted as 2.5, and the checked box makes an upload run inline.
		fillUnit(add, "Rod", "2,5", "Metre", true);
		ok(add);
		assertFalse(add.isShowing());
		// Only Rod is custom, shown against Metre; the built-in Metre is not listed.
		assertEquals(List.of("Rod |= 2.5 Metre"), rows(custom)); // shown against the unit it was defined by
		// The posted suggestion names the reference unit as its origin.
		assertEquals("Metre", server.received().get(0).get("origin"));
		contextItem(custom, R.id.custom_context_edit, 0);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("2.5", text(edit, R.id.add_unit_dialog_reference_value));
		Spinner reference = edit.findViewById(R.id.add_unit_dialog_reference_combobox);
		// Reopening for edit restores the stored value and the reference unit chosen when Rod was
		// added.
		assertEquals("Metre", ((CurrencyRate) reference.getSelectedItem()).getName());
		fillUnit(edit, "Rod", "2", "Yard", false);
		ok(edit);
		assertEquals(List.of("Rod |= 2 Yard"), rows(custom));

		ConvertActivity convert = openFromCategoryList("Length");
		choose(convert, R.id.from_combobox, "Rod ");
		choose(convert, R.id.to_combobox, "Metre");
		// 4 Rod = 8 yd, and 8 × 0.9144 m per yard gives 7.3152 m.
		convert.fromValue.setText("4");
		idle();
		assertEquals("7.3152", convert.toValue.getText().toString()); // 4 × 2 yd
	}

	@Test
	public void editUnitShowsValueAgainstReferenceAndWritesOnlyChanges() {
		CustomActivity custom = customCategoryWithRod(false);
		contextItem(custom, R.id.custom_context_edit, 1);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Rod", text(edit, R.id.add_unit_dialog_unit_name));
		assertEquals("2.5", text(edit, R.id.add_unit_dialog_reference_value));
		Spinner reference = edit.findViewById(R.id.add_unit_dialog_reference_combobox);
		assertEquals("Metre ", ((CurrencyRate) reference.getSelectedItem()).getName());

		// The unit table is Cat plus the category's _id, looked up by the stored name with its
		// trailing space.
		String units = "SELECT * FROM Cat" + query("SELECT _id FROM Categories WHERE Name='Zoo '").get(0);
		List<String> before = query(units);
		// OK with nothing changed must close the dialog and leave every row of the unit table as
		// it was.
		ok(edit);
		assertFalse(edit.isShowing());
		assertEquals(before, query(units));

		// The same cached dialog is prepared again for row 1, so edit still refers to the dialog
		// being shown.
		contextItem(custom, R.id.custom_context_edit, 1);
		// A unit may not use itself as its reference.
		fillUnit(edit, "Rod", "2.5", "Rod ", false);
		ok(edit);
		assertEquals(str(R.string.custom_unit_invalid_reference), alertMessage());
		assertTrue(edit.isShowing());

		fillUnit(edit, "Pole", "3", "Metre ", false);
		ok(edit);
		assertFalse(edit.isShowing());
		// Pole at 3 Metre: Metre's row shows 1 / 3 to ten decimals, 0.3333333333.
		assertEquals(List.of("Metre |= 0.3333333333 Pole ", "Pole |= 3 Metre "), rows(custom));
	}

	@Test
	public void deleteUnitAfterConfirmationRemovesItFromCustomList() {
		CustomActivity custom = customCategoryWithRod(false);
		contextItem(custom, R.id.custom_context_delete, 1);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alertMessage().contains("Rod"));

		ok(confirm);
		assertEquals(List.of("Metre |" + str(R.string.custom_base_unit)), rows(custom));
	}

	// ---------------------------------------------------------------- suggestions

	@Test
	public void checkedSuggestionIsPostedAsJsonAndItsRowDeleted() {
		// Both units are added with the box checked, so two inline uploads run, one per OK click.
		customCategoryWithRod(true);

		List<String> names = new ArrayList<>();
		for (var s : server.received())
			names.add(s.get("name") + " " + s.get("value") + " " + s.get("valueToOrigin") + " " + s.get("categoryName"));
		// Fields are joined with single spaces, so the double space comes from the stored trailing
		// space; the base Metre posts 1.0 for both values.
		assertEquals(List.of("Metre  1.0 1.0 Zoo ", "Rod  2.5 2.5 Zoo "), names);
		// A row is deleted once the server has accepted it.
		assertEquals(List.of(), suggestions());
	}

	@Test
	public void refusedOrFailedUploadRaisesAttemptAndEndsTheRun() {
		// Each refused run raises the first pending row's Attempt and stops: two runs, one per
		// added unit, leave Metre at 2 and Rod untried.
		server.setRefuseAll(true);
		customCategoryWithRod(true);
		assertEquals(List.of("Metre :2", "Rod :0"), suggestions());

		server.setRefuseAll(false);
		server.setHttpError(500);
		// A 500 answer at the next ConvertActivity start counts the same way, taking Metre to 3
		// while nothing is received.
		startConvertActivity();
		assertEquals(List.of("Metre :3", "Rod :0"), suggestions());
		assertEquals(List.of(), server.received());
	}

	@Test
	public void rowsPastThreeAttemptsAreDroppedUnsent() {
		setNetwork(false);
		customCategoryWithRod(true);
		// Attempt 4 is dropped and Attempt 3 is still sent, which puts the cut-off between them.
		sql("UPDATE Suggestions SET Attempt=4 WHERE Name='Metre '");
		sql("UPDATE Suggestions SET Attempt=3 WHERE Name='Rod '");
		setNetwork(true);

		startConvertActivity();
		assertEquals(1, server.received().size());
		assertEquals("Rod ", server.received().get(0).get("name"));
		assertEquals(List.of(), suggestions());
	}

	@Test
	public void withoutNetworkNothingIsSentAndPendingRowsArePostedAtNextConvertStart() {
		setNetwork(false);
		customCategoryWithRod(true);
		// Offline, both rows stay pending at Attempt 0, so a missing network does not count as an
		// attempt.
		assertEquals(List.of("Metre :0", "Rod :0"), suggestions());
		assertEquals(List.of(), server.received());

		setNetwork(true);
		startConvertActivity();
		assertEquals(2, server.received().size());
		assertEquals(List.of(), suggestions());
	}

	// ---------------------------------------------------------------- helpers

	/** A custom category "Zoo" with reference Metre and Rod = 2.5 × Metre, added through the UI. */
	private CustomActivity customCategoryWithRod(boolean suggest) {
		addCategory("Zoo");
		CustomActivity custom = custom("Zoo ");
		AlertDialog add = menuAdd(custom);
		// Metre goes first with no value, so it becomes the base; Rod is then defined against it.
		fillUnit(add, "Metre", "", null, suggest);
		ok(add);
		add = menuAdd(custom);
		fillUnit(add, "Rod", "2.5", "Metre ", suggest);
		ok(add);
		return custom;
	}

	private void addCategory(String name) {
		CustomActivity custom = custom(null);
		AlertDialog add = menuAdd(custom);
		type(add, R.id.add_category_dialog_name, name);
		ok(add);
	}

	private CustomActivity custom(String category) {
		Intent intent = new Intent(app, CustomActivity.class);
		if (category != null)
			intent.putExtra("com.syrevan.ucp" + str(R.string.set_categories_extra), category);
		CustomActivity activity = Robolectric.buildActivity(CustomActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private AlertDialog menuAdd(CustomActivity activity) {
		// The same add item opens the category or the unit dialog, depending on whether a category
		// was passed in.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_cat_unit));
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void contextItem(CustomActivity activity, int id, int row) {
		activity.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The handler gets the row as both position and id; no target view is given.
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		});
		idle();
	}

	private void fillUnit(AlertDialog dialog, String name, String value, String reference, boolean suggest) {
		type(dialog, R.id.add_unit_dialog_unit_name, name);
		type(dialog, R.id.add_unit_dialog_reference_value, value);
		if (reference != null)
			choose(dialog.findViewById(R.id.add_unit_dialog_reference_combobox), reference);
		((CheckBox) dialog.findViewById(R.id.send_suggestion_check_box)).setChecked(suggest);
	}

	private void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private String text(AlertDialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	private String alertMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** The custom list's rows as the user reads them: "title|subtitle" for units. */
	private List<String> rows(CustomActivity activity) {
		ListView list = activity.findViewById(R.id.custom_item_list_view);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter; category rows have no text2, so they have no
			// "|".
			View row = list.getAdapter().getView(i, null, list);
			TextView sub = row.findViewById(android.R.id.text2);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText()
					+ (sub == null ? "" : "|" + sub.getText()));
		}
		return rows;
	}

	/** The category names CategoryActivity lists. */
	private List<String> categoryList() {
		ListView list = Robolectric.buildActivity(CategoryActivity.class).setup().get().findViewById(R.id.category_list_view);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((RankedEntry) list.getAdapter().getItem(i)).getName());
		return names;
	}

	/** Clicks the category in CategoryActivity and starts the ConvertActivity it asks for. */
	private ConvertActivity openFromCategoryList(String category) {
		int position = categoryList().indexOf(category);
		assertTrue(category, position >= 0);
		CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		((ListView) categories.findViewById(R.id.category_list_view)).performItemClick(null, position, position);
		Intent next = shadowOf(categories).getNextStartedActivity();
		ConvertActivity convert = Robolectric.buildActivity(ConvertActivity.class, next).setup().get();
		idle();
		return convert;
	}

	private void startConvertActivity() {
		// Clearing dataInitialized makes the next start run its data setup, including the
		// pending-suggestion upload.
		ConvertActivity.dataInitialized = false;
		Robolectric.buildActivity(ConvertActivity.class).setup();
		idle();
	}

	private void choose(ConvertActivity activity, int spinnerId, String unit) {
		Spinner spinner = activity.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			Cursor c = (Cursor) spinner.getItemAtPosition(i);
			// Items are cursors; every matching row is selected, so the last match wins, and no
			// match leaves the selection unchanged.
			if (c.getString(c.getColumnIndexOrThrow("Name")).equals(unit))
				spinner.setSelection(i);
		}
		idle();
	}

	private void choose(Spinner spinner, String unit) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (((CurrencyRate) spinner.getItemAtPosition(i)).getName().equals(unit))
				spinner.setSelection(i);
	}

	/** The rows of a query, each as its columns joined with ":". */
	private List<String> query(String sql) {
		List<String> rows = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(DatabaseProvider.CONTENT_URI, null, sql, null, null)) {
			while (c.moveToNext()) {
				// String.valueOf turns a null first column into "null", and later nulls are
				// appended as "null" as well.
				StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
				for (int i = 1; i < c.getColumnCount(); i++)
					row.append(':').append(c.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Pending suggestions as "name:attempt". */
	private List<String> suggestions() {
		return query("SELECT Name, Attempt FROM Suggestions ORDER BY _id");
	}

	private void sql(String statement) {
		ContentValues cv = new ContentValues();
		cv.put("0", statement);
		// Raw SQL goes to DatabaseProvider's insert under key "0", and no idle follows.
		app.getContentResolver().insert(DatabaseProvider.CONTENT_URI, cv);
	}

	private void setNetwork(boolean up) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, up));
	}

	private String str(int id) {
		return app.getString(id);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
