/*
 * Adds three units to the Cat7 table of the app's database, each with just one of Inverse, Hidden
 * and Visibility set. It then runs the currency update's read and write-back through UnitConverter
 * and reads the table directly, checking that each flag and the 2.5 value came through unchanged.
 * Next it inserts one CurrencyRate through UnitDao and checks that its last field lands in the
 * Origin column. The activity is built first because openDatabase without a create flag needs the
 * file to exist.
 */
package com.syrevan.ucp_universal;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrevan.ucp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class UnitDaoTest {

	/**
	 * Every unit goes into category 7 at position 1 with value 2.5; only the name, also used as
	 * abbreviation, and the three flags differ.
	 */
	private static void addUnit(SQLiteDatabase db, String name, int inverse, int hidden, int visibility) {
		ContentValues row = new ContentValues();
		row.put("Name", name);
		row.put("Abbreviation", name);
		row.put("CategoryID", 7);
		row.put("Position", 1);
		row.put("Value", "2.5");
		row.put("ValueShift", "0");
		row.put("Inverse", inverse);
		row.put("Hidden", hidden);
		row.put("Visibility", visibility);
		db.insert("Cat7", null, row);
	}

	/** The currency update's path: read every currency unit, then write them back in one batch, which keeps Origin. */
	@Test
	public void unitsWrittenBackKeepInverseHiddenAndVisibility() {
		CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				activity.getDatabasePath(activity.getString(R.string.db_name)).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		addUnit(db, "Inverse", 1, 0, 0);
		addUnit(db, "Hidden", 0, 1, 0);
		addUnit(db, "Custom", 0, 0, 1);

		UnitConverter converter = new UnitConverter(activity, 0);
		converter.setupCategoryList(true);
		// The units are read and written back unchanged, so any difference in the rows afterwards
		// comes from the round trip.
		converter.updateCurrencyRates(converter.loadCurrencyUnits());

		Cursor cursor = db.rawQuery("SELECT Name, Inverse, Hidden, Visibility, Value FROM Cat7 ORDER BY Name", null);
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext())
			rows.append(cursor.getString(0)).append(' ').append(cursor.getInt(1)).append(cursor.getInt(2))
					.append(cursor.getInt(3)).append(' ').append(cursor.getDouble(4)).append(';');
		cursor.close();
		// Each row is the name, then Inverse, Hidden and Visibility as three digits, then Value;
		// ORDER BY Name puts Custom, Hidden and Inverse in that order.
		assertEquals("Custom 001 2.5;Hidden 010 2.5;Inverse 100 2.5;", rows.toString());

		// The last constructor argument, Metre, is what the query below expects to find in Origin.
		new UnitDao(activity, 0).insertUnits(7, new Vector<CurrencyRate>(List.of(
				new CurrencyRate(0, "Furlong", "fur", 201.168, 0, false, false, true, 4, "Metre"))));
		cursor = db.rawQuery("SELECT Origin FROM Cat7 WHERE Name = ?", new String[] { "Furlong" });
		cursor.moveToFirst();
		assertEquals("Metre", cursor.getString(0));
		cursor.close();
		db.close();
	}
}
