/*
 * Builds SQLite statements as strings for unit categories, their per-category unit tables named
 * Cat followed by the category id, a Suggestions queue and a Version row, and hands each one to
 * DatabaseProvider through the ContentResolver. Reads pass the SQL as the query selection, and
 * deletes pass it as the where argument. Single writes go through insert with the statement under
 * key "0", while batches go through update with keys "0" to "n-1" plus a "size" entry. The
 * constructor fixes the language-dependent name expression once, so every later unit query and
 * name check uses the same column.
 */
package com.syrevan.ucp_universal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Locale;
import java.util.Vector;

public class UnitDao {
	/**
	 * Column list, name ordering and LIKE prefix for unit tables, chosen once by the constructor.
	 * The localized variants use IFNULL so that a unit whose DEName or ESName is NULL falls back
	 * to Name.
	 */
	private String selectColumns;
	private String orderClause;
	private String nameFilterPrefix;
	private final Context context;

	public UnitDao(final Context context, final int languageSelection) {
		this.context = context;
		// 2 selects the German unit names, 1 the Spanish ones
		switch (languageSelection) {
		case 2:
			selectColumns = "SELECT _id, IFNULL(DEName,Name) AS Name, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin ";
			orderClause = " ORDER BY IFNULL(DEName,Name) COLLATE NOCASE";
			nameFilterPrefix = " WHERE IFNULL(DEName,Name) LIKE '";
			break;
		case 1:
			selectColumns = "SELECT _id, IFNULL(ESName,Name) AS Name, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin ";
			orderClause = " ORDER BY IFNULL(ESName,Name) COLLATE NOCASE";
			nameFilterPrefix = " WHERE IFNULL(ESName,Name) LIKE '";
			break;
		default:
			selectColumns = "SELECT _id, Name, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin ";
			orderClause = " ORDER BY Name COLLATE NOCASE";
			nameFilterPrefix = " WHERE Name LIKE '";
			break;
		}
	}

	/**
	 * Doubles every single quote so a value can sit inside a '...' SQL literal; for example, it's
	 * becomes it''s. A null argument throws, because s.length() is called.
	 */
	private String escape(final String s) {
		final StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\'')
				out.append("'");
			out.append(s.charAt(i));
		}
		return out.toString();
	}

	public int getMaxCategoryPosition() {
		final Cursor categoryCursor = context.getContentResolver().query(
				DatabaseProvider.CONTENT_URI, null, "SELECT MAX(Position) FROM Categories", null, null);
		int maxCategoryPosition = 0;
		if (categoryCursor != null) {
			categoryCursor.moveToFirst();
			maxCategoryPosition = categoryCursor.getInt(0);
			categoryCursor.close();
		}
		return maxCategoryPosition;
	}

	/**
	 * Builds the unit query against table Cat<unitCategoryID>. When showHidden is false, only the
	 * Hidden=0 filter is added and filterByFavorites has no effect. sortOrder 1 orders by
	 * Position, 2 orders by the localized name expression, and any other value adds no ORDER BY.
	 */
	public Cursor queryUnits(final int unitCategoryID, final boolean showHidden,
			final boolean filterByFavorites, final int sortOrder) {
		String sql = selectColumns + "FROM Cat"
				+ Integer.toString(unitCategoryID);
		if (!showHidden)
			sql += " WHERE Hidden=0";
		else if (filterByFavorites)
			sql += " WHERE Visibility=1";
		switch (sortOrder) {
		case 1:
			sql += " ORDER BY Position ASC";
			break;
		case 2:
			sql += orderClause;
		}
		return context.getContentResolver().query(DatabaseProvider.CONTENT_URI, null, sql,
				null, null);
	}

	/**
	 * When filterByFavorites is true, the whole statement is replaced, so the Hidden filter chosen
	 * above no longer applies. Name sorting here always uses the base Name column, whatever
	 * language was selected.
	 */
	public Cursor queryCategories(final boolean showHidden,
			final boolean filterByFavorites, final int sortOrder) {
		String sql;
		if (showHidden)
			sql = "SELECT * FROM Categories";
		else
			sql = "SELECT * FROM Categories WHERE Hidden=0";
		if (filterByFavorites)
			sql = "SELECT * FROM Categories WHERE Visibility=1";

		switch (sortOrder) {
		case 1:
			sql += " ORDER BY Position ASC";
			break;
		case 2:
			sql += " ORDER BY Name COLLATE NOCASE";
		}
		return context.getContentResolver().query(DatabaseProvider.CONTENT_URI, null, sql,
				null, null);
	}

	/**
	 * Empties Cat<unitCategoryID> but keeps the table and its Categories row.
	 */
	public void deleteAllUnits(final int unitCategoryID) {
		final String sql = "DELETE FROM Cat"
				+ Integer.toString(unitCategoryID);
		context.getContentResolver().delete(DatabaseProvider.CONTENT_URI, sql, null);
	}

	public void deleteUnit(final int unitCategoryID, final int unitID) {
		final String sql = "DELETE FROM Cat"
				+ Integer.toString(unitCategoryID) + " WHERE _id="
				+ Integer.toString(unitID);
		context.getContentResolver().delete(DatabaseProvider.CONTENT_URI, sql, null);
	}

	/**
	 * Writes Name, Abbreviation, Position, Value, ValueShift, Inverse and Origin. It leaves
	 * CategoryID, Visibility, Hidden and the localized name columns unchanged.
	 */
	public void updateUnit(final int unitCategoryID, final int unitID,
			final CurrencyRate unit) {
		String sql = "UPDATE Cat"
				+ Integer.toString(unitCategoryID) + " SET ";
		sql += "Name='" + escape(unit.getName()) + "', ";
		sql += "Abbreviation='" + escape(unit.getAbbreviation()) + "', ";
		sql += "Position='" + Integer.toString(unit.getRank()) + "', ";
		// Locale.ENGLISH keeps a dot as the decimal separator, and %.16e keeps enough digits for a
		// double. For example, 1.5 becomes 1.5000000000000000e+00.
		sql += "Value='"
				+ String.format(Locale.ENGLISH, "%.16e", unit.getValue()) + "', ";
		sql += "ValueShift='" + String.format(Locale.ENGLISH, "%.16e", unit.getValueShift())
				+ "', ";
		sql += "Inverse='" + (unit.isInverse() ? "1" : "0") + "', ";
		sql += "Origin='" + escape(unit.getOrigin()) + "' ";
		sql += " WHERE _id=" + Integer.toString(unitID);
		final ContentValues cv = new ContentValues();
		cv.put("0", sql);
		context.getContentResolver().insert(DatabaseProvider.CONTENT_URI, cv);
	}

	/**
	 * ESName and DEName are stored as NULL, so the IFNULL expressions set in the constructor show
	 * this unit under its Name in every language.
	 */
	public void insertUnit(final int unitCategoryID, final CurrencyRate unit) {
		String sql = "INSERT INTO Cat"
				+ Integer.toString(unitCategoryID);
		sql += "(Name, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin,ESName,DEName) ";
		sql += "VALUES('";
		sql += escape(unit.getName()) + "','";
		sql += escape(unit.getAbbreviation()) + "','";
		sql += Integer.toString(unitCategoryID) + "','";
		sql += Integer.toString(unit.getRank()) + "','";
		sql += String.format(Locale.ENGLISH, "%.16e", unit.getValue()) + "','";
		sql += String.format(Locale.ENGLISH, "%.16e", unit.getValueShift()) + "','";
		sql += (unit.isInverse() ? "1" : "0") + "','";
		sql += (unit.isVisible() ? "1" : "0") + "','";
		sql += (unit.isHidden() ? "1" : "0") + "','";
		sql += escape(unit.getOrigin()) + "'";
		sql += ",NULL,NULL)";
		final ContentValues cv = new ContentValues();
		cv.put("0", sql);
		context.getContentResolver().insert(DatabaseProvider.CONTENT_URI, cv);
	}

	/**
	 * Sends all rows in one update call. Each INSERT is stored under its index as key, and "size"
	 * holds the count; three units give keys "0", "1", "2" and size "3".
	 */
	public void insertUnits(final int unitCategoryID,
			final Vector<CurrencyRate> units) {
		final ContentValues cv = new ContentValues();
		for (int i = 0; i < units.size(); i++) {
			final CurrencyRate unit = units.elementAt(i);
			String sql = "INSERT INTO Cat"
					+ Integer.toString(unitCategoryID);
			sql += "(Name, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin, ESName, DEName) ";
			sql += "VALUES('";
			sql += escape(unit.getName()) + "','";
			sql += escape(unit.getAbbreviation()) + "','";
			sql += Integer.toString(unitCategoryID) + "','";
			sql += Integer.toString(unit.getRank()) + "','";
			sql += String.format(Locale.ENGLISH, "%.16e", unit.getValue()) + "','";
			sql += String.format(Locale.ENGLISH, "%.16e", unit.getValueShift()) + "','";
			sql += (unit.isInverse() ? "1" : "0") + "','";
			sql += (unit.isVisible() ? "1" : "0") + "','";
			sql += (unit.isHidden() ? "1" : "0") + "','";
			sql += escape(unit.getOrigin()) + "'";
			sql += ",NULL,NULL)";
			cv.put(Integer.toString(i), sql);
		}
		cv.put("size", Integer.toString(units.size()));
		context.getContentResolver().update(DatabaseProvider.CONTENT_URI, cv, null, null);
	}

	/**
	 * Inserts the category row first, then looks up its _id by name, and only then creates the
	 * Cat<id> table. The table name depends on the id that the insert assigns.
	 */
	public void insertCategory(final Category category) {
		String sql = "INSERT INTO Categories"
				+ "(Name, Visibility, Hidden, Position, Description, Ident) ";
		sql += "VALUES('";
		sql += escape(category.getName()) + "','";
		sql += (category.isVisible() ? "1" : "0") + "','";
		sql += (category.isHidden() ? "1" : "0") + "','";
		sql += Integer.toString(category.getRank()) + "','";
		sql += escape(category.getDescription()) + "','";
		sql += escape(category.getIdent()) + "'";
		sql += ")";
		final ContentValues cv = new ContentValues();
		cv.put("0", sql);
		context.getContentResolver().insert(DatabaseProvider.CONTENT_URI, cv);

		// Determine ID
		int indexOfRecord = -1;
		// The lookup matches by exact name and reads the first row, so it relies on the name being
		// unique; categoryNameUnused checks this.
		sql = "SELECT _id FROM Categories WHERE Name='"
				+ escape(category.getName()) + "'";
		final Cursor recordsCursor = context.getContentResolver().query(
				DatabaseProvider.CONTENT_URI, null, sql, null, null);
		if (recordsCursor != null) {
			recordsCursor.moveToFirst();
			indexOfRecord = recordsCursor.getInt(0);
			recordsCursor.close();
		}
		// The id stays -1 only when the query returned no cursor, and in that case no unit table
		// is created.
		if (indexOfRecord == -1)
			return;

		// Create the category table
		sql = "CREATE TABLE Cat"
				+ Integer.toString(indexOfRecord);
		sql += " ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,[Name] TEXT,";
		sql += " [ESName] TEXT,[DEName] TEXT,";
		sql += " [ShortName] TEXT,";
		sql += " [PlainName] TEXT,";
		sql += " [Abbreviation] TEXT,";
		sql += " [CategoryID] INTEGER,";
		sql += " [Position] INTEGER,";
		sql += " [Value] TEXT,";
		sql += "[ValueShift] TEXT,";
		sql += " [Inverse] INTEGER DEFAULT 0,";
		sql += " [Visibility] INTEGER DEFAULT 0,";
		sql += " [Hidden] INTEGER DEFAULT 0,";
		sql += " [Origin] TEXT,";
		// The table's _id is declared as a foreign key to Categories._id.
		sql += " FOREIGN KEY(_id) REFERENCES Categories(_id))";
		final ContentValues cv1 = new ContentValues();
		cv1.put(Integer.toString(0), sql);
		context.getContentResolver().insert(DatabaseProvider.CONTENT_URI, cv1);
	}

	/**
	 * Sends CREATE TABLE IF NOT EXISTS before every insert, so the first suggestion creates the
	 * Suggestions table and later calls leave it as it is.
	 */
	public void insertSuggestion(final Suggestion suggestion) {
		// Create the table if necessary
		String sql = "CREATE TABLE IF NOT EXISTS Suggestions ("
				+ "[_id] INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "[Name] TEXT, "
				+ "[Abbreviation] TEXT, " + "[CategoryID] TEXT, "
				+ "[Value] TEXT, "
				+ "[ValueToOrigin] TEXT, " + "[CategoryName] TEXT, "
				+ "[Origin] TEXT, "
				+ "[Locale] TEXT, "
				+ "[UserID] TEXT, "
				+ "[Attempt] INTEGER)";
		final ContentValues cv0 = new ContentValues();
		cv0.put("0", sql);
		context.getContentResolver().insert(DatabaseProvider.CONTENT_URI, cv0);

		sql = "INSERT INTO Suggestions ";
		sql += "(Name, Abbreviation, CategoryID, Value, ValueToOrigin, CategoryName, Origin, Locale, UserID, Attempt) ";
		sql += "VALUES('";
		sql += escape(suggestion.name) + "','";
		sql += escape(suggestion.abbreviation) + "','";
		sql += escape(suggestion.categoryId) + "','";
		sql += escape(suggestion.value) + "','";
		sql += escape(suggestion.valueToOrigin) + "','";
		sql += escape(suggestion.categoryName) + "','";
		sql += escape(suggestion.origin) + "','";
		sql += escape(suggestion.locale) + "','";
		sql += escape(suggestion.userId) + "', ";
		// Every new suggestion starts with Attempt 0; incrementSuggestionAttempt raises it by one
		// per call.
		sql += "'0'"; // attempt
		sql += ")";

		final ContentValues cv = new ContentValues();
		cv.put("0", sql);
		context.getContentResolver().insert(DatabaseProvider.CONTENT_URI, cv);
	}

	/**
	 * Batch update of Position and Hidden per category id, packed in the same indexed "0".."n-1"
	 * plus "size" layout that insertUnits uses.
	 */
	public void updateCategoryPlacements(
			final Vector<RankedEntry> placements) {
		final ContentValues cv = new ContentValues();
		for (int i = 0; i < placements.size(); i++) {
			final RankedEntry category = placements.elementAt(i);
			final String sql = "UPDATE Categories"
					+ " SET Position="
					+ Integer.toString(category.getRank())
					+ ", Hidden="
					+ (category.isHidden() ? "1" : "0")
					+ " WHERE _id="
					+ Integer.toString(category.getId());
			cv.put(Integer.toString(i), sql);
		}
		cv.put("size", Integer.toString(placements.size()));
		context.getContentResolver().update(DatabaseProvider.CONTENT_URI, cv, null, null);
	}

	/**
	 * Uses the language-dependent LIKE prefix, so the name is checked against the localized name
	 * with fallback to Name. SQLite LIKE ignores ASCII case and treats % and _ in the name as
	 * wildcards. A null cursor is reported as "in use".
	 */
	public boolean unitNameUnused(final int unitCategoryID, final String name) {
		Cursor recordsCursor;
		final String s = "SELECT * FROM Cat"
				+ Integer.toString(unitCategoryID) + nameFilterPrefix
				+ escape(name) + "'";
		recordsCursor = context.getContentResolver().query(DatabaseProvider.CONTENT_URI,
				null, s, null, null);
		if (recordsCursor == null)
			return false;
		boolean unused = false;
		if (recordsCursor.getCount() == 0)
			unused = true;
		recordsCursor.close();
		return unused;
	}

	/**
	 * Same check against the base Name column of Categories, with the same LIKE matching rules.
	 */
	public boolean categoryNameUnused(final String name) {
		Cursor recordsCursor;
		boolean unused = false;
		final String s = "SELECT * FROM Categories"
				+ " WHERE Name LIKE '" + escape(name) + "'";
		recordsCursor = context.getContentResolver().query(DatabaseProvider.CONTENT_URI,
				null, s, null, null);
		if (recordsCursor == null)
			return false;
		if (recordsCursor.getCount() == 0)
			unused = true;
		recordsCursor.close();
		return unused;
	}

	/**
	 * Returns the open cursor; the caller must close it.
	 */
	public Cursor getVersion() {
		return context.getContentResolver().query(DatabaseProvider.CONTENT_URI, null,
				"SELECT * FROM Version", null, null);
	}

	/**
	 * Removes the unit table first, then the category row that gave it its name; IF EXISTS lets
	 * this run even if the table is already gone.
	 */
	public void dropCategory(final int unitCategoryID) {
		final String sql = "DROP TABLE IF EXISTS Cat"
				+ Integer.toString(unitCategoryID);
		context.getContentResolver().delete(DatabaseProvider.CONTENT_URI, sql, null);
		final String sql2 = "DELETE FROM Categories"
				+ " WHERE _id=" + Integer.toString(unitCategoryID);
		context.getContentResolver().delete(DatabaseProvider.CONTENT_URI, sql2, null);
	}

	/**
	 * Changes only the name; the Cat<id> table name stays tied to the id and is unaffected.
	 */
	public void renameCategory(final int unitCategoryID, final String name) {
		final String sql = "UPDATE Categories SET "
				+ "Name='" + escape(name) + "' " + "WHERE _id="
				+ Integer.toString(unitCategoryID);
		final ContentValues cv = new ContentValues();
		cv.put("0", sql);
		context.getContentResolver().insert(DatabaseProvider.CONTENT_URI, cv);
	}

	/**
	 * The statement prefix is built once, and each entry adds its own Position, Hidden and _id,
	 * packed in the indexed batch layout.
	 */
	public void updateUnitPlacements(final int unitCategoryID,
			final Vector<RankedEntry> placements) {
		final String sql0 = "UPDATE Cat"
				+ Integer.toString(unitCategoryID) + " SET Position=";
		final ContentValues cv = new ContentValues();
		for (int i = 0; i < placements.size(); i++) {
			final RankedEntry unit = placements.elementAt(i);
			final String sql = sql0 + Integer.toString(unit.getRank())
					+ ", Hidden=" + (unit.isHidden() ? "1" : "0") + " WHERE _id="
					+ Integer.toString(unit.getId());
			cv.put(Integer.toString(i), sql);
		}
		cv.put("size", Integer.toString(placements.size()));
		context.getContentResolver().update(DatabaseProvider.CONTENT_URI, cv, null, null);
	}

	/**
	 * Assumes the Version table keeps its single row at _id 1.
	 */
	public void updateLanguage(final String language) {
		final String sql = "UPDATE Version SET "
				+ "Language='" + escape(language) + "' " + "WHERE _id=1";
		final ContentValues cv = new ContentValues();
		cv.put("0", sql);
		context.getContentResolver().insert(DatabaseProvider.CONTENT_URI, cv);
	}

	/**
	 * Rewrites Position, Name and Description for each category by id, in one batched update.
	 */
	public void updateCategories(final Vector<Category> categories) {
		final ContentValues cv = new ContentValues();
		for (int i = 0; i < categories.size(); i++) {
			final Category category = categories.elementAt(i);
			final String sql = "UPDATE Categories"
					+ " SET Position="
					+ Integer.toString(category.getRank()) + ", Name='"
					+ escape(category.getName()) + "', Description='"
					+ escape(category.getDescription()) + "' " + "WHERE _id="
					+ Integer.toString(category.getId());
			cv.put(Integer.toString(i), sql);
		}
		cv.put("size", Integer.toString(categories.size()));
		context.getContentResolver().update(DatabaseProvider.CONTENT_URI, cv, null, null);
	}

	public void deleteSuggestion(final int id) {
		final String sql = "DELETE FROM Suggestions WHERE _id="
				+ Integer.toString(id);
		context.getContentResolver().delete(DatabaseProvider.CONTENT_URI, sql, null);
	}

	/**
	 * Reads the COUNT(*) row; a null cursor leaves count at 0, so it returns false.
	 */
	public boolean hasSuggestions() {
		int count = 0;
		final Cursor cursor = context.getContentResolver()
		.query(DatabaseProvider.CONTENT_URI , null, "SELECT COUNT(*) FROM Suggestions", null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		if (count > 0) return true;
		return false;
	}

	/**
	 * Mirrors getMaxCategoryPosition for Cat<unitCategoryID>; callers can use the result to place
	 * a new unit after the current highest Position.
	 */
	public int getMaxUnitPosition(final int unitCategoryID) {
		final String sql = "SELECT MAX(Position) FROM Cat"
				+ unitCategoryID;
		final Cursor unitCursor = context.getContentResolver().query(
				DatabaseProvider.CONTENT_URI, null, sql, null, null);
		int maxUnitPosition = 0;
		if (unitCursor != null) {
			unitCursor.moveToFirst();
			maxUnitPosition = unitCursor.getInt(0);
			unitCursor.close();
		}
		return maxUnitPosition;
	}

	/**
	 * Ordering by the AUTOINCREMENT _id returns suggestions in the order they were inserted.
	 */
	public Cursor getSuggestions() {
		return context.getContentResolver().query(DatabaseProvider.CONTENT_URI,
		    null, "SELECT * FROM Suggestions ORDER BY _id ASC", null, null);
	}

	/**
	 * Increments inside SQL, so no prior read of the current Attempt value is needed.
	 */
	public void incrementSuggestionAttempt(int id) {
		final String sql = "UPDATE Suggestions SET "
				+ "Attempt = " + "Attempt + 1 " + "WHERE _id=" + Integer.toString(id);
		final ContentValues cv = new ContentValues();
		cv.put("0", sql);
		context.getContentResolver().insert(DatabaseProvider.CONTENT_URI, cv);
	}

}
