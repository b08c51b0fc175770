package com.syrevan.ucp_universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrevan.ucp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search screen as opened from the category list's menu. */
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
		shadowOf(Looper.getMainLooper()).idle();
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
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.category_name)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.category_description)).getText());
		}
		return rows;
	}

	private ConvertActivity tapRow(String row) {
		int position = rows().indexOf(row);
		assertTrue(row + " in " + rows(), position >= 0);
		list.performItemClick(null, position, position);
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(ConvertActivity.class.getName(), next.getComponent().getClassName());
		ConvertActivity convert = Robolectric.buildActivity(ConvertActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return convert;
	}

	@Test
	public void typingFiltersByNameIgnoringCaseSpacesAndAccents() {
		openSearch("es");
		type("KILO METRO");
		assertEquals(Arrays.asList("Kilómetro / Longitud", "Kilómetros por litro / Consumo de combustible",
				"Litros por 100 kilómetros / Consumo de combustible"), rows());

		type("metro");
		assertEquals(5, rows().size());
		((CheckBox) search.findViewById(R.id.search_check_box)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Metro / Longitud"), rows());

		type("longi");
		assertEquals(Arrays.asList("Longitud / Category"), rows());
	}

	@Test
	public void touchAtTheRightEdgeEmptiesTheField() {
		openSearch("");
		int all = rows().size();
		type("xyz");
		assertEquals(0, rows().size());

		touch(10);
		assertEquals("xyz", field.getText().toString());
		touch(field.getWidth() - 1);
		assertEquals("", field.getText().toString());
		assertEquals(all, rows().size());
	}

	private void touch(float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, field.getHeight() / 2f, 0);
		field.dispatchTouchEvent(down);
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, field.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tappingAUnitOpensItsCategoryWithThatUnitAsFrom() {
		openSearch("");
		type("rankine");
		// Temperature interval is a hidden category: the search still opens it.
		ConvertActivity convert = tapRow("Degree Rankine / Temperature interval");
		assertEquals("Temperature interval", convert.getTitle().toString());
		Spinner from = convert.findViewById(R.id.from_combobox);
		assertEquals("Degree Rankine, °R", ((TextView) from.getSelectedView()).getText().toString());
	}

	@Test
	public void tappingACategoryOpensThatCategory() {
		openSearch("");
		type("mass");
		ConvertActivity convert = tapRow("Mass / Category");
		assertEquals("Mass", convert.getTitle().toString());
		Spinner from = convert.findViewById(R.id.from_combobox);
		assertEquals("Kilogram, kg", ((TextView) from.getSelectedView()).getText().toString());
	}
}
