/*
 * Opens the search screen from the category list's menu with a chosen database language and types
 * into its field. Each result row is read as name and second line. Typing and touching both idle
 * the main looper, so the filter has run again before rows are read. Tapping the only row left
 * opens the convert screen from the intent that the tap started, and the test checks its title and
 * From unit.
 */
package com.syrevan.ucp_universal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.syrevan.ucp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

/** The search screen, opened from the category list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private SearchActivity search;
	private EditText field;
	private ListView list;

	private void openSearch(String databaseLocale) {
		ConvertActivity.dataInitialized = true;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("databaseLocale", databaseLocale).commit();
		CategoryActivity start = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		shadowOf(start).clickMenuItem(R.id.search_cat);
		search = Robolectric.buildActivity(SearchActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		field = search.findViewById(R.id.search_edit_text);
		list = search.findViewById(R.id.search_list_view);
	}

	private void type(String text) {
		field.setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each row as the user reads it: "name / second line". */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		// Counts through the adapter, so only the rows left by the current filter are read.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.category_name)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.category_description)).getText());
		}
		return rows;
	}

	/** Taps the only row left and returns the From unit shown on the convert screen it opens. */
	private String tapOnlyRow(String title) {
		assertEquals(1, rows().size());
		// The position and the id are both 0, the only row.
		list.performItemClick(null, 0, 0);
		ConvertActivity convert = Robolectric.buildActivity(ConvertActivity.class,
				shadowOf(search).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(title, convert.getTitle().toString());
		return ((TextView) ((Spinner) convert.findViewById(R.id.from_combobox)).getSelectedView()).getText().toString();
	}

	@Test
	public void typingFiltersByNameIgnoringCaseSpacesAndAccents() {
		openSearch("es");
		// "KILO METRO" matches Kilómetro and names holding kilómetros, so case, the space and the
		// accent are all ignored.
		type("KILO METRO");
		assertEquals(Arrays.asList("Kilómetro / Longitud", "Kilómetros por litro / Consumo de combustible",
				"Litros por 100 kilómetros / Consumo de combustible"), rows());
		type("metro");
		assertEquals(5, rows().size());
		// With the check box ticked, the five rows for metro narrow to Metro itself.
		search.findViewById(R.id.search_check_box).performClick();
		assertEquals(Arrays.asList("Metro / Longitud"), rows());
		type("longi");
		// A category row's second line reads Category, in English, even under the Spanish
		// database.
		assertEquals(Arrays.asList("Longitud / Category"), rows());
	}

	@Test
	public void touchAtTheRightEdgeEmptiesTheField() {
		openSearch("");
		int all = rows().size();
		type("xyz");
		assertEquals(0, rows().size());
		// A touch at x 10 leaves the text alone. A touch on the field's last pixel empties it and
		// brings back every row counted before typing.
		touch(10);
		assertEquals("xyz", field.getText().toString());
		touch(field.getWidth() - 1);
		assertEquals("", field.getText().toString());
		assertEquals(all, rows().size());
	}

	private void touch(float x) {
		// A down and up pair at mid-height, both with down and event times of 0, is enough for the
		// field to treat it as a tap.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, field.getHeight() / 2f, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, field.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tappingAUnitOpensItsCategoryWithThatUnitAsFrom() {
		openSearch("");
		type("rankine"); // in Temperature interval, a hidden category
		assertEquals("Degree Rankine, °R", tapOnlyRow("Temperature interval"));
	}

	@Test
	public void tappingACategoryOpensThatCategory() {
		// A category match opens that category with its first unit, Kilogram, as From.
		openSearch("");
		type("mass");
		assertEquals("Kilogram, kg", tapOnlyRow("Mass"));
	}
}
