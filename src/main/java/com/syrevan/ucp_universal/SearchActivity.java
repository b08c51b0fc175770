/*
 * Searches units as the user types. The text, normalized by SearchEntry, and the check box state
 * go to UnitSearch.filterAdapter, and each change swaps a new adapter into the list. Tapping a
 * result stores its category and unit in preferences and opens ConvertActivity. onStart rebuilds
 * the full list or reapplies the current filter whenever the activity becomes visible.
 */
package com.syrevan.ucp_universal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.syrevan.ucp.R;

public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private CheckBox checkBox;
	private UnitSearch searchAdapter;
	private ListView resultList;
	private EditText searchEdit;
	private SimpleAdapter resultAdapter;
	private AppSettings settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new AppSettings(this);

		applyTheme(settings.getBackgroundColor());

		setContentView(R.layout.search_activity);
		setTitle(getResources().getString(R.string.search_label));

		searchAdapter = new UnitSearch(this, LocalizedNames.getLanguageIndex(settings.getDatabaseLocale()));
		resultList = (ListView)findViewById(R.id.search_list_view);

		checkBox = (CheckBox)findViewById(R.id.search_check_box);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The check box and the text watcher both refilter using the other control's
				// current state, so either change gives the same result.
				resultAdapter = searchAdapter.filterAdapter(SearchEntry.normalize(searchEdit.getText().toString()), isChecked);
				resultList.setAdapter(resultAdapter);
			}
		});

		searchEdit = (EditText)findViewById(R.id.search_edit_text);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				resultAdapter = searchAdapter.filterAdapter(SearchEntry.normalize(s.toString()), checkBox.isChecked());
				resultList.setAdapter(resultAdapter);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// A touch on the right edge of the field clears the search text
		searchEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking drops the pointer-index bits before the action is compared with
				// ACTION_DOWN.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
					// Clears the text only for touches inside the right padding. With width 600
					// and right padding 80, any x above 520 clears it.
					if ((searchEdit.getWidth() - searchEdit.getPaddingRight()) < (int) event.getX()) {
						searchEdit.setText("");
					}
				}
				// Returning false lets the EditText handle the touch as usual, so focus and cursor
				// placement still happen.
				return false;
			}
		});

		resultList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == resultList) {
			// The clicked position is looked up in searchAdapter to get the category code, which
			// is stored as the selected category.
			String categoryCode = searchAdapter.getCategoryName(position);
			settings.setSelectedCategory(categoryCode);
			settings.setHiddenOverride(true);

			String itemCode = searchAdapter.getUnitName(position);
			// With no unit code, only the category changes, and any stored categoryCode + "_FROM"
			// value stays as it was.
			if (itemCode != null) {
				SharedPreferences.Editor editor = getSharedPreferences(
						"com.syrevan.ucp" + getResources().getString(R.string.preferences), MODE_PRIVATE).edit();
				editor.putString(categoryCode + "_FROM", itemCode);
				// commit writes synchronously, so the unit is stored before ConvertActivity starts
				// and reads preferences.
				editor.commit();
			}

			Intent intent = new Intent(getApplicationContext(), ConvertActivity.class);
			intent.putExtra("com.syrevan.ucp" + getResources().getString(R.string.separate_activities_extra), true);
			startActivity(intent);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		resultAdapter = searchAdapter.createAdapter();
		// A blank or whitespace-only field shows the unfiltered adapter. Otherwise the filter is
		// applied again and the unfiltered adapter is replaced.
		if (searchEdit.getText().toString().trim().equals(""))
			resultList.setAdapter(resultAdapter);
		else {
			resultAdapter = searchAdapter.filterAdapter(SearchEntry.normalize(searchEdit.getText().toString()), checkBox.isChecked());
			resultList.setAdapter(resultAdapter);
		}
	}
}
