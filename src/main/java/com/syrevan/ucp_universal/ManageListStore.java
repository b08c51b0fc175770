/*
 * Backs the manage screen with data from UnitDao. getCategoryAdapter loads the category list with
 * a label entry in front, and getUnitAdapter loads either the categories themselves or one
 * category's units as rankable entries. The two save methods number a reordered list and write it
 * back. The categories vector is shared state, so an index passed to the other methods is a
 * position in the list last built.
 */
package com.syrevan.ucp_universal;

import android.database.Cursor;
import android.widget.SimpleAdapter;

import com.syrevan.ucp.R;

import java.util.Vector;

/**
 * getCategoryAdapter must run before the index-based methods, because they read the categories
 * vector it builds.
 */
public class ManageListStore {
    private androidx.appcompat.app.AppCompatActivity parentActivity;
    private UnitDao database;
    /**
     * Position 0 holds the label entry, and database categories follow from 1 in query order.
     */
    private Vector<Category> categories;
    private Vector<RankedEntry> units;
    private String manageCatList;

    public ManageListStore(androidx.appcompat.app.AppCompatActivity parentActivity, int languageSelection) {
        this.parentActivity = parentActivity;
        database = new UnitDao(parentActivity, languageSelection);
        manageCatList = parentActivity.getResources().getString(R.string.manage_category_list);
    }

    /**
     * Linear search that returns the first match, or -1 when no name matches. Index 0 is the
     * manage-list entry.
     */
    public int indexOfCategory(String categoryName) {
        // -1 is both the not-found result and the loop's signal to keep searching.
        int categoryIndex = -1;
        int i = 0;

        while ((i < categories.size()) && (categoryIndex == -1)) {
            if (categories.elementAt(i).getName().equals(categoryName))
                categoryIndex = i;
            i++;
        }
        return categoryIndex;
    }

    public SimpleAdapter getCategoryAdapter() {
        Category category;
        // The cursor must have "Name" and "_id" columns, or getColumnIndexOrThrow below throws
        // IllegalArgumentException.
        Cursor cur = database.queryCategories(true, false, 2);
        categories = new Vector<Category>();
        // Slot 0 is a label-only entry, so database categories start at index 1 and adapter
        // positions match this vector.
        categories.add(new Category(manageCatList));
        // An empty result leaves only the label entry, so the list still has one row.
        if (cur.moveToFirst()) {
            int nameIndex = cur.getColumnIndexOrThrow("Name");
            int idIndex = cur.getColumnIndexOrThrow("_id");
            do {
                category = new Category(cur.getInt(idIndex), cur.getString(nameIndex));
                categories.add(category);
            } while (cur.moveToNext());
        }
        // The cursor is closed before returning; the entries already hold the values read from it.
        cur.close();
        return new CategoryAdapter(parentActivity, categories);
    }

    public ManageListAdapter getUnitAdapter(int categoryIndex, int sortOrder) {
        RankedEntry unit;
        Cursor cur;
        // Index 0 lists the categories themselves, so their own Hidden flags can be edited.
        if (categoryIndex == 0)
            cur = database.queryCategories(true, false, sortOrder);
        else {
            // Index 0 is handled above, so this reads a database category's id; an index past the
            // vector throws.
            int categoryId = categories.elementAt(categoryIndex).getId();
            cur = database.queryUnits(categoryId, true, false, sortOrder);
        }
        units = new Vector<RankedEntry>();
        if (cur.moveToFirst()) {
            int nameIndex = cur.getColumnIndexOrThrow("Name");
            int idIndex = cur.getColumnIndexOrThrow("_id");
            int hiddenIndex = cur.getColumnIndexOrThrow("Hidden");
            // The same cursor columns build Category objects for the category list and
            // CurrencyRate objects otherwise, both as RankedEntry; any nonzero Hidden value counts
            // as hidden.
            if (categoryIndex == 0) {
                do {
                    unit = new Category(cur.getInt(idIndex), cur.getString(nameIndex));
                    unit.setHidden(cur.getInt(hiddenIndex) != 0);
                    units.add(unit);
                } while (cur.moveToNext());
            } else {
                do {
                    unit = new CurrencyRate(cur.getInt(idIndex), cur.getString(nameIndex));
                    unit.setHidden(cur.getInt(hiddenIndex) != 0);
                    units.add(unit);
                } while (cur.moveToNext());
            }
        }
        cur.close();
        return new ManageListAdapter(parentActivity, units);
    }

    /**
     * An out-of-range index returns "" instead of throwing.
     */
    public String getCategoryName(int index) {
        if ((index >= 0) && (index < categories.size()))
            return categories.elementAt(index).getName();
        else
            return "";
    }

    public void saveCategoryUnits(int categoryIndex, Vector<RankedEntry> unitRanks) {
        // The id comes from the vector getCategoryAdapter built, so categoryIndex uses that
        // vector's positions.
        int categoryId = categories.elementAt(categoryIndex).getId();
        for (int i = 0; i < unitRanks.size(); i++) {
            RankedEntry entry = unitRanks.elementAt(i);
            // Ranks are 1-based list positions: three entries get 1, 2 and 3.
            entry.setRank(i + 1);
        }
        // Ranks are set on the caller's entries before the call, so the caller sees them too.
        database.updateUnitPlacements(categoryId, unitRanks);
    }

    /**
     * An empty vector throws ArrayIndexOutOfBoundsException at elementAt(0).
     */
    public void saveCategories(Vector<RankedEntry> unitRanks) {
        boolean anyUnitShown = false;
        for (int i = 0; i < unitRanks.size(); i++) {
            RankedEntry entry = unitRanks.elementAt(i);
            entry.setRank(i + 1);
            // isHidden false means the entry is shown.
            if (unitRanks.elementAt(i).isHidden() == false)
                anyUnitShown = true;
        }
        // the flag mirrors the "Hidden" column; keep at least the first entry shown
        if (anyUnitShown == false)
            unitRanks.elementAt(0).setHidden(false);
        // Example: three entries that all come in hidden are ranked 1, 2 and 3, and the first is
        // written as shown.
        database.updateCategoryPlacements(unitRanks);
    }
}
