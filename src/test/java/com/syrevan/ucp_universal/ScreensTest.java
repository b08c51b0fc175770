/*
 * Builds each activity in turn with no intent and checks that a view from its layout exists. When
 * a menu item id is given, it also checks that onCreateOptionsMenu fills a fake menu that contains
 * that item; 0 skips the menu check. Lastly, it checks the title on the Preferences screen's
 * action bar.
 */
package com.syrevan.ucp_universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;

import com.syrevan.ucp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static void opens(Class<? extends Activity> type, int viewId, int menuItemId) {
		Activity activity = Robolectric.buildActivity(type).setup().get();
		assertNotNull(type.getSimpleName() + " layout", activity.findViewById(viewId));
		if (menuItemId != 0) {
			// RoboMenu is Robolectric's in-memory menu, so the menu can be filled without an
			// action bar. Returning true from onCreateOptionsMenu is what lets Android show the
			// menu.
			Menu menu = new RoboMenu(activity);
			assertTrue(activity.onCreateOptionsMenu(menu));
			assertNotNull(type.getSimpleName() + " menu", menu.findItem(menuItemId));
		}
	}

	@Test
	public void eachScreenOpensWithItsLayoutAndMenu() {
		opens(CategoryActivity.class, R.id.category_list_view, R.id.search_cat);
		opens(ConvertActivity.class, R.id.keyboardview, R.id.invert_units_con);
		opens(SearchActivity.class, R.id.search_list_view, 0);
		opens(ManageActivity.class, R.id.bottom_bar, R.id.manage_mark_all_visible);
		opens(CustomActivity.class, R.id.custom_item_list_view, R.id.add_cat_unit);
		opens(PreferencesActivity.class, R.id.preferences_container, 0);

		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals(preferences.getString(R.string.pref_preferences), preferences.getSupportActionBar().getTitle().toString());
	}
}
