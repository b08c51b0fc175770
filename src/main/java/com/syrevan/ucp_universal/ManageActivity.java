/*
 * Lets the user reorder and show or hide either the categories, at spinner position 0, or the
 * units of the chosen category, and then save. Choosing in the spinner calls reloadItems, which
 * asks ManageListStore for a fresh ManageListAdapter. The move and mark actions work on that
 * adapter, and commitChanges writes its items back. Unsaved edits are guarded by dialog 0, which
 * saves or discards before switching category or, when Back set finishRequested, before closing.
 * The selected index and the finish flag survive recreation through the instance state bundle.
 */
package com.syrevan.ucp_universal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.syrevan.ucp.R;

public class ManageActivity extends BaseActivity {

	ManageListAdapter adapter;
	private AppCompatActivity activity;
	private ManageListStore categoryManager;
	private Spinner categorySpinner;
	private ListView itemListView;
	/**
	 * Spinner position whose items the adapter holds now. While the unsaved-changes dialog is open
	 * it still names the old category, so the dialog message and the save both use that category,
	 * not the newly picked one.
	 */
	private int selectedCategory = 0;
	private boolean finishRequested = false;
	/**
	 * Smallest number of visible rows seen since the last reload. Integer.MAX_VALUE means none has
	 * been measured yet, and both move methods lower it.
	 */
	private int visibleRowCount;

	/**
	 * sortMode goes straight to getUnitAdapter. This class passes 1 for logical order and 2 for
	 * alphabetical order. The row measure resets because the list is rebuilt.
	 */
	public void reloadItems(int sortMode) {
		int selectedCategoryNumber = categorySpinner.getSelectedItemPosition();
		adapter = categoryManager.getUnitAdapter(selectedCategoryNumber, sortMode);
		itemListView.setAdapter(adapter);

		visibleRowCount = Integer.MAX_VALUE;
		selectedCategory = selectedCategoryNumber;
	}

	public void moveDown() {
		int selected = adapter.moveSelectedDown();
		itemListView.invalidateViews();
		int newSelected;
		int topVisibleItem;
		int bottomVisibleItem;
		int totalVisibleItem;
		// When selected is not the last row, newSelected is the row after it. If that row is below
		// the window, the list scrolls so it becomes the bottom row: with 8 rows visible and
		// newSelected 12, setSelection(5) shows rows 5 to 12.
		if (selected != (itemListView.getCount()) - 1) {
			newSelected = selected + 1;
			topVisibleItem = itemListView.getFirstVisiblePosition();
			bottomVisibleItem = itemListView.getLastVisiblePosition();
			totalVisibleItem = bottomVisibleItem - topVisibleItem + 1;
			if (totalVisibleItem < visibleRowCount)
				visibleRowCount = totalVisibleItem;
			// If selected has scrolled above the top, it becomes the first visible row.
			if (topVisibleItem > selected)
				itemListView.setSelection(selected);
			if (newSelected > bottomVisibleItem)
				itemListView.setSelection(newSelected - visibleRowCount + 1);
		}
		else
			itemListView.setSelection((itemListView.getCount()) - 1);
	}

	public void moveUp() {
		int selected = adapter.moveSelectedUp();
		itemListView.invalidateViews();
		int newSelected;
		int topVisibleItem;
		int bottomVisibleItem;
		int totalVisibleItem;
		// At row 0, newSelected stays 0 rather than -1, so setSelection never gets a negative
		// position.
		if (selected != 0)
			newSelected = selected - 1;
		else
			newSelected = 0;
		topVisibleItem = itemListView.getFirstVisiblePosition();
		bottomVisibleItem = itemListView.getLastVisiblePosition();
		totalVisibleItem = bottomVisibleItem - topVisibleItem + 1;
		if (totalVisibleItem < visibleRowCount)
			visibleRowCount = totalVisibleItem;
		if (topVisibleItem > newSelected)
			itemListView.setSelection(newSelected);
		// With 8 rows visible and selected 20, this calls setSelection(20 - 8 + 3) = 15, which
		// shows rows 15 to 22 with row 20 sixth from the top.
		if (selected > bottomVisibleItem)
			itemListView.setSelection(selected - visibleRowCount + 3);
	}

	@Override
	public void onBackPressed() {
		// With unsaved edits, Back only opens the dialog. finishRequested then makes either button
		// close the activity.
		if (adapter.isChanged()) {
			finishRequested = true;
			showDialog(0);
		}
		else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSettings settings = new AppSettings(this);

		applyTheme(settings.getBackgroundColor());

		setContentView(R.layout.manage_activity);

		activity = this;
		finishRequested = false;

		categoryManager = new ManageListStore(this, LocalizedNames.getLanguageIndex(settings.getDatabaseLocale()));
		SimpleAdapter categoryAdapter = categoryManager.getCategoryAdapter();
		categorySpinner = (Spinner)findViewById(R.id.manage_category_combobox);
		categorySpinner.setAdapter(categoryAdapter);

		// The extra key is the package prefix plus a string resource, and its value names the
		// category to open. An unknown name, which gives index -1, or no extras at all fall back
		// to position 0.
		String activityExtra = "com.syrevan.ucp" + getResources().getString(R.string.set_categories_extra);
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			String startingCategory = intent.getExtras().getString(activityExtra);
			selectedCategory = categoryManager.indexOfCategory(startingCategory);
			if (selectedCategory == -1)
				selectedCategory = 0;
		}
		else
			selectedCategory = 0;

		// An index saved by an earlier instance wins over the intent's category, so recreation
		// keeps the category the user was on.
		if (savedInstanceState != null && savedInstanceState.containsKey("categoryIndex"))
			selectedCategory = savedInstanceState.getInt("categoryIndex");

		categorySpinner.setSelection(selectedCategory);

		adapter = categoryManager.getUnitAdapter(selectedCategory, 1);
		itemListView = (ListView)findViewById(R.id.manage_item_list_view);
		itemListView.setAdapter(adapter);
		visibleRowCount = Integer.MAX_VALUE;

		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// With unsaved edits, the old category stays loaded and the dialog decides what
				// happens. Otherwise the new category loads in logical order and starts unchanged.
				if (adapter.isChanged())
					showDialog(0);
				else {
					reloadItems(1);
					adapter.setChanged(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		BottomAppBar bar = findViewById(R.id.bottom_bar);
		bar.replaceMenu(R.menu.bottom_bar_manage);
		bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The bottom bar repeats the move and save actions of the options menu.
				switch (item.getItemId()) {
				case R.id.manage_move_down:
					moveDown();
					return true;
				case R.id.manage_move_up:
					moveUp();
					return true;
				case R.id.manage_save:
					saveChanges();
					return true;
				default:
					return false;
				}
			}

		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.manage_dialog_title));
			// The real text is set in onPrepareDialog each time the dialog shows, because
			// showDialog reuses the dialog built here.
			builder.setMessage("place holder");
			builder.setCancelable(false);

			builder.setPositiveButton(getResources().getString(R.string.manage_dialog_save), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Saves the category that is still loaded, then either loads the spinner's
					// current category or finishes, as Back asked.
					commitChanges();
					if (!finishRequested) {
						reloadItems(1);
						adapter.setChanged(false);
					}
					else {
						activity.finish();
					}
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.manage_dialog_discard), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Discarding needs no undo: rebuilding the adapter from the store, or
					// finishing, drops the edits.
					if (!finishRequested) {
						reloadItems(1);
						adapter.setChanged(false);
					}
					else {
						activity.finish();
					}
				}
			});
			dialog = builder.create();
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_manage, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.manage_invert_selections:
			// These actions change the adapter's rows in place, so invalidateViews redraws them
			// without a new adapter.
			adapter.toggleAll();
			itemListView.invalidateViews();
			return true;
		case R.id.manage_mark_all_hidden:
			adapter.markAllHidden();
			itemListView.invalidateViews();
			return true;
		case R.id.manage_mark_all_visible:
			adapter.markAllVisible();
			itemListView.invalidateViews();
			return true;
		case R.id.manage_move_down:
			moveDown();
			return true;
		case R.id.manage_move_up:
			moveUp();
			return true;
		case R.id.manage_save:
			saveChanges();
			return true;
		case R.id.manage_sort_alphabetical:
			// Sorting builds a fresh adapter from the store, so it is marked changed to make the
			// new order count as unsaved.
			reloadItems(2);
			adapter.setChanged(true);
			return true;
		case R.id.manage_sort_logical:
			reloadItems(1);
			adapter.setChanged(true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 0:
			AlertDialog alertDialog = (AlertDialog)dialog;
			// Fills the message each time the dialog opens, using the name of the category still
			// loaded, not the spinner's new choice.
			alertDialog.setMessage(getResources().getString(R.string.manage_dialog_message_1) + " "
					+ categoryManager.getCategoryName(selectedCategory).trim() + getResources().getString(R.string.manage_dialog_message_2));
			break;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the flag so that, after recreation, the dialog still closes the activity when
		// Back opened it.
		finishRequested = savedInstanceState.getBoolean("finish");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("categoryIndex", selectedCategory);
		outState.putBoolean("finish", finishRequested);
		super.onSaveInstanceState(outState);
	}

	public void commitChanges() {
		// Spinner position 0 stands for the category list itself. Any other position saves that
		// category's units.
		int selectedCategoryNumber = selectedCategory;

		adapter.setChanged(false);
		if (selectedCategoryNumber == 0)
			categoryManager.saveCategories(adapter.getItems());
		else
			categoryManager.saveCategoryUnits(selectedCategoryNumber, adapter.getItems());
	}

	/**
	 * Saves without a dialog and keeps the current category and its order loaded.
	 */
	public void saveChanges() {
		commitChanges();
		adapter.setChanged(false);
	}
}
