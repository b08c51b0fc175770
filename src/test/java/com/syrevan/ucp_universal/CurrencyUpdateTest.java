/*
 * Runs ConvertActivity's currency update end to end. Each test stores the Currency category and a
 * source index in preferences, builds the activity, clicks the update menu item and polls the main
 * looper until the task's result toast replaces the updating toast. A RateFeedServer serves rates
 * derived from one EUR table, and its request log shows which feed path was fetched. Assertions
 * read the spinners, status line and result field from the activity's views, and raw SQL through
 * DatabaseProvider changes or inspects unit rows.
 */
package com.syrevan.ucp_universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrevan.stubs.RateFeedServer;
import com.syrevan.ucp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * The currency update as a user runs it: ConvertActivity in the Currency category, the update
 * menu item, the chosen source's task fetching from the stand-in RateFeedServer, the database,
 * the spinners, the status line and the conversion; and the failure paths.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyUpdateTest {

	/**
	 * Unit names as the spinners list them, abbreviation then full name; units() and convert()
	 * match these exact strings.
	 */
	private static final String EUR = "EUR Euro", USD = "USD US Dollar", CAD = "CAD Canadian Dollar",
			GBP = "GBP British Pound Sterling";

	private final Context context = RuntimeEnvironment.getApplication();
	private RateFeedServer server;
	private ConvertActivity activity;

	@Before
	public void setUp() throws Exception {
		// Rates per one EUR; each feed is derived from them by cross rates.
		server = RateFeedServer.start(0, "EUR", Map.of("USD", 1.25, "CAD", 1.5, "GBP", 0.8, "JPY", 160.0));
		server.setDate(LocalDate.of(2024, 5, 17));
		// Copies the server's properties into system properties so the app's tasks reach this
		// server; tearDown clears the same keys.
		server.properties().forEach(System::setProperty);
		ConvertActivity.dataInitialized = true; // no suggestion upload
		network(true, false);
	}

	@After
	public void tearDown() {
		server.stop();
		server.properties().keySet().forEach(System::clearProperty);
	}

	@Test
	public void emptyCurrencyCategoryShowsHintAndTheUpdateItemOnlyThere() {
		// With source 1 and no update yet, the Currency category has no units, so the from spinner
		// is empty and the status line shows the hint.
		start("1");
		assertEquals(0, spinner(R.id.from_combobox).getCount());
		assertEquals(context.getString(R.string.currency_hint), text(R.id.status_text_view));
		assertTrue(updateItemVisible());

		Spinner categories = spinner(R.id.category_combobox);
		// Moving to Length shows that the item's visibility follows the selected category.
		categories.setSelection(ConvertActivityTest.names(categories).indexOf("Length"));
		idle();
		assertFalse(updateItemVisible());
	}

	@Test
	public void bankOfCanadaFeedUpdatesRatesAsCadPerUnit() {
		// With 1.25 USD and 1.5 CAD per EUR, 100 USD is 100 × 1.5 / 1.25 = 120 CAD; after the
		// second update it is 100 × 2.25 / 1.5 = 150.
		network(false, true); // mobile data alone counts as online
		// cb:value is CAD per one unit of the target: 1.5 per EUR, 1.2 per USD.
		updateAndConvertTwice("0", RateFeedServer.BOC_PATH, "Bank of Canada rates of  2024-05-17", USD, CAD, "120", "150");
	}

	@Test
	public void ecbFeedUpdatesRatesAsUnitsPerEuro() {
		// 100 EUR is 100 × 1.25 = 125 USD, and 100 × 1.5 = 150 USD after the second update.
		updateAndConvertTwice("1", RateFeedServer.ECB_PATH, "European Central Bank rates of  2024-05-17", EUR, USD, "125", "150");
	}

	/**
	 * The figures match the ECB case but come from a feed quoted per USD; 100 EUR still converts
	 * to 125 USD, then 150.
	 */
	@Test
	public void fxFeedUpdatesRatesAsUnitsPerDollarAndShowsTheBuildDate() {
		// lastBuildDate "Fri, 17 May 2024 12:00:00 GMT" shows as its date part.
		updateAndConvertTwice("2", RateFeedServer.FX_PATH, "FX feed (USD) rates of  17 May 2024", EUR, USD, "125", "150");
	}

	/**
	 * Update, convert 100 from → to, hide GBP, update again at USD 1.5 and CAD 2.25 per EUR:
	 * the new rate is used and GBP keeps its fields: still hidden (out of the spinner) and
	 * still with the abbreviation given to it.
	 */
	private void updateAndConvertTwice(String source, String feed, String status, String from, String to,
			String first, String second) {
		start(source);
		// The source index is both the stored preference and the index into
		// currency_source_updated, so the expected toast prefix matches the chosen source.
		String updated = context.getResources().getStringArray(R.array.currency_source_updated)[Integer.parseInt(source)];

		assertTrue(update().startsWith(updated));
		assertEquals(feed, lastRequest());
		assertEquals(status, text(R.id.status_text_view));
		// JPY is quoted too, so every currency in the feed must become a unit, not only the four
		// named ones.
		assertTrue(units().containsAll(List.of(EUR, USD, CAD, GBP, "JPY Japanese Yen")));
		assertEquals(first, convert(from, to));

		// In this test Cat7 holds the Currency units; GBP gets Hidden and a custom abbreviation so
		// the second update can be checked to leave them alone.
		sql("UPDATE Cat7 SET Hidden=1, Abbreviation='stg' WHERE Name='" + GBP + "'");
		server.setRates("EUR", Map.of("USD", 1.5, "CAD", 2.25, "GBP", 0.8, "JPY", 160.0));
		assertTrue(update().startsWith(updated));
		assertFalse(units().contains(GBP));
		assertEquals(second, convert(from, to));
		// The provider's query takes the whole SQL statement as its selection argument.
		try (Cursor c = context.getContentResolver().query(DatabaseProvider.CONTENT_URI, null,
				"SELECT Hidden, Abbreviation FROM Cat7 WHERE Name='" + GBP + "'", null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(0));
			assertEquals("stg", c.getString(1));
		}
	}

	@Test
	public void failedUpdatesShowTheTaskMessageAndLeaveTheUnits() {
		start("1");
		// A first ECB update gives the units, status line and 125 conversion that every failure
		// below must leave unchanged.
		update();
		List<String> units = units();
		String status = text(R.id.status_text_view);

		String[] feeds = {RateFeedServer.BOC_PATH, RateFeedServer.ECB_PATH, RateFeedServer.FX_PATH};
		for (int source = 0; source < 3; source++) {
			// The source changes without restarting the activity; the request path checked below
			// shows that each update uses the stored source.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("currencySource", "" + source).commit();

			network(false, false);
			assertEquals(context.getString(R.string.currency_connection_failure), update());
			network(true, false);

			// A 503 answer gives the connection-failed string followed by the code; setting 0
			// turns the error off.
			server.setHttpError(503);
			assertEquals(context.getString(R.string.currency_connection_failed) + " 503", update());
			server.setHttpError(0);

			// A non-XML body is reported under the SAX parse message, and only that prefix is
			// compared.
			server.setNotXml(true);
			assertTrue(update().startsWith(context.getString(R.string.currency_sax_parse_exception)));
			server.setNotXml(false);

			server.setNoRates(true);
			assertEquals(context.getString(R.string.currency_acquisition_failed), update());
			server.setNoRates(false);
			// The no-rates attempt was the last request, which confirms each source index fetched
			// its own feed.
			assertEquals(feeds[source], lastRequest());

			assertEquals(units, units());
			assertEquals(status, text(R.id.status_text_view));
			assertEquals("125", convert(EUR, USD));
		}
	}

	// ── helpers ──────────────────────────────────────────────────────────────

	private void start(String source) {
		// Preferences are written before the activity is built so it starts in the Currency
		// category with this source.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("selectedCategory", "Currency").putString("currencySource", source).commit();
		activity = Robolectric.buildActivity(ConvertActivity.class).setup().get();
		idle();
	}

	private void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
	}

	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
	}

	/** Chooses the update menu item and waits for the task's toast; returns its text. */
	private String update() {
		String updating = context.getString(R.string.currency_source_updating);
		shadowOf(activity).clickMenuItem(R.id.currency_update_con);
		assertEquals(updating, ShadowToast.getTextOfLatestToast());
		// The task's result is awaited by wall-clock time, with a ten-second limit, idling the
		// main looper every 20 ms so the result can be delivered.
		long end = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (!updating.equals(ShadowToast.getTextOfLatestToast())) {
				idle(); // let the spinners' cursors requery
				return ShadowToast.getTextOfLatestToast();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("the currency task did not finish");
		return null;
	}

	private String lastRequest() {
		List<String> paths = server.requests();
		return paths.get(paths.size() - 1);
	}

	private boolean updateItemVisible() {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// onPrepareOptionsMenu is called directly so that visibility reflects the category
		// selected now.
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.currency_update_con).isVisible();
	}

	/** The unit names the "from" spinner offers. */
	private List<String> units() {
		return ConvertActivityTest.names(spinner(R.id.from_combobox));
	}

	/** Picks the two units in the spinners, types 100 and returns the result field. */
	private String convert(String from, String to) {
		// units() is read again for each spinner, and both selections are idled before 100 is
		// typed, so the conversion uses the new pair.
		spinner(R.id.from_combobox).setSelection(units().indexOf(from));
		spinner(R.id.to_combobox).setSelection(units().indexOf(to));
		idle();
		EditText value = activity.findViewById(R.id.from_value);
		value.setText("100");
		idle();
		return text(R.id.to_value);
	}

	private void sql(String statement) {
		ContentValues cv = new ContentValues();
		cv.put("0", statement);
		context.getContentResolver().insert(DatabaseProvider.CONTENT_URI, cv);
		idle();
	}

	private Spinner spinner(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
