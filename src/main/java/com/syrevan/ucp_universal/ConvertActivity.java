/*
 * Converts a typed value between units of a chosen category and shows the result in a target field
 * (wide layout), in a list of every unit (narrow layout), or in both. onCreate picks a layout from
 * the screen configuration, wires the spinners, list and custom keypad, then calls selectCategory,
 * which restores the input and units last stored for that category in SharedPreferences. The
 * suppressListeners flag mutes the listeners while adapters and selections are set up by code, so
 * only user changes trigger convert. State is saved on pause and before the category, sorting,
 * filter or screen changes. Currency updates run through the tasks started from the menu, and
 * onCurrencyUpdated or showMessage ends the progress display.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.syrevan.ucp.R;

import java.util.Vector;

public class ConvertActivity extends BaseActivity {
	/**
	 * Keys are built from the category name, so nothing is stored when no category is selected.
	 * Unit names are read only from the widgets the active layout shows. A null name is skipped by
	 * saveConversionState, so the name stored earlier for a hidden widget survives.
	 */
	public void saveState() {
		if (settings.getSelectedCategory() == null)
			return;

		String value = fromValue.getText().toString();

		String from = null;
		if (fromSpinner.getSelectedItemPosition() != Spinner.INVALID_POSITION)
			from = unitData.getConversionNameAt(fromSpinner.getSelectedItemPosition());

		String to = null;
		// toSpinner is hidden when the wide layout is off, so its position is only meaningful, and
		// only stored, in the wide layout.
		if (settings.isScreenLayoutWide())
			if (toSpinner.getSelectedItemPosition() != Spinner.INVALID_POSITION)
				to = unitData.getConversionNameAt(toSpinner.getSelectedItemPosition());

		String list = null;
		// Stored under the _LIST key and restored by selectCategory through listView.setSelection.
		if (settings.isScreenLayoutNarrow())
			if (listView.getSelectedItemPosition() != ListView.INVALID_POSITION)
				list = unitData.getConversionNameAt(listView.getSelectedItemPosition());

		saveConversionState(settings.getSelectedCategory(), value, from, to,
				list);
	}

	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them, and the
	 * preferences case also runs the manage case.
	 */
	private static final int PREFERENCES_ACTIVITY_RESULT = 1000;
	private static final int MANAGE_ACTIVITY_RESULT = 1001;

	/**
	 * Set from an intent extra. When true, the category spinner is hidden, the title shows the
	 * category, and onResume finishes the activity if unitData reports a lost cursor.
	 */
	private boolean separateActivity;
	private AppSettings settings;

	private UnitConverter unitData;

	private TextInputLayout fromValueLayout;
	private TextView statusText, statusTextView, statusTextView2;
	public EditText fromValue;

	private Spinner categorySpinner, fromSpinner;

	private TextInputLayout toValueLayout;
	private ListView listView;
	public EditText toValue;
	private Spinner toSpinner;

	private MenuItem currencyUpdateItem;
	/**
	 * Starts true so that setSelection and setText calls made during onCreate neither convert nor
	 * save. It is cleared at the end of onCreate and in the finally block of refreshAdapters.
	 */
	private boolean suppressListeners = true;

	private Context appContext;

	/**
	 * X position of the last ACTION_DOWN on the list. The long-click handler compares it with the
	 * width of the value column to choose between copying and selecting.
	 */
	private int touchX;

	protected static boolean dataInitialized;

	/**
	 * Set when the fromValue touch shows the keypad. It lets hideKeypad return at once when the
	 * keypad is already hidden.
	 */
	private boolean keypadVisible;
	public KeyboardController keypad;

	/**
	 * Shows the currency-update item only when the selected category's identifier is "c_currency".
	 * currencyUpdateItem stays null until onCreateOptionsMenu runs, and refreshAdapters calls this
	 * method too, so the null checks cover calls made before the menu exists.
	 */
	private void updateCurrencyMenuItem()
	{
		if (unitData == null)
			return;
		
		if (settings == null)
			return;
		
		if (currencyUpdateItem == null)
			return;
		
		if (unitData.getCategoryIdentByName(settings.getSelectedCategory()).equals("c_currency"))
			currencyUpdateItem.setVisible(true);
		else
			currencyUpdateItem.setVisible(false);
	}

	/**
	 * Chosen once in onCreate. Mode 1 hides both status views and lets updateLayoutVisibility pick
	 * which of them statusText points at.
	 */
	private int layoutMode; // 0 - default layout,
							// 1 - long landscape layout

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = this;

		// The converter's names are loaded in the language index derived from the database locale
		// setting.
		settings = new AppSettings(this);
		unitData = new UnitConverter(this, LocalizedNames.getLanguageIndex(settings.getDatabaseLocale()));

		// The metrics are used only for the pixel-width test on large screens in landscape.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Applied before any setContentView call, so the inflated views use the chosen background.
		applyTheme(settings.getBackgroundColor());

		// Layout mode
		Configuration config = getResources().getConfiguration();
		
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int screenLayout = config.screenLayout;
			int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

			// Example: a large screen 1024 px wide in landscape gets mode 1, while a large screen
			// 720 px wide gets mode 0 unless it is flagged long.
			if ((screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES
					|| screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
					|| (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE && dm.widthPixels >= 800))
				layoutMode = 1;
			else
				layoutMode = 0;

			if (layoutMode == 1)
			{
				// requestWindowFeature must come before setContentView, otherwise Android throws
				// an AndroidRuntimeException. Each branch therefore repeats this call ahead of its
				// own layout.
				requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
				setContentView(R.layout.convert_activity_long);
				RelativeLayout inside = (RelativeLayout) findViewById(R.id.convert_inside_layout);

				// The inner panel is made as wide as the display height, which in landscape is the
				// shorter side; on 1280x800 that is 800 px. If the panel has no layout params yet,
				// the NullPointerException is caught and new LinearLayout params with that width
				// and full height are set.
				try {
					ViewGroup.LayoutParams params = inside.getLayoutParams();
					params.width = getWindowManager().getDefaultDisplay().getHeight();
					inside.setLayoutParams(params);
				} catch (NullPointerException e) {
					if (inside != null)
						inside.setLayoutParams(new LinearLayout.LayoutParams(getWindowManager()
										.getDefaultDisplay().getHeight(),
										ViewGroup.LayoutParams.MATCH_PARENT));
				}
			} else {
				requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
				setContentView(R.layout.convert_activity);
			}
		} else {
			layoutMode = 0;
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.convert_activity);
		}

		RelativeLayout convertLayout = (RelativeLayout) findViewById(R.id.convert_layout);
		// The custom keypad is created hidden and appears only when fromValue is touched.
		keypad = new KeyboardController(this);
		keypad.keyboardView.setVisibility(View.GONE);

		// Get extras
		final String separateActivitiesExtra = "com.syrevan.ucp"
				+ getResources().getString(R.string.separate_activities_extra);

		// Bundle.getBoolean returns false when the key is absent, so a missing extra also means
		// the activity is not a separate screen.
		Intent mIntent = getIntent();
		if ((mIntent != null) && (mIntent.getExtras() != null))
			separateActivity = mIntent.getExtras().getBoolean(separateActivitiesExtra);
		else
			separateActivity = false;

		// At least one of the wide and narrow layouts must be on for a result to be visible. If
		// both are off, wide is switched on. updateLayoutVisibility repeats this rule.
		if ((settings.isScreenLayoutWide() == false) && !settings.isScreenLayoutNarrow())
			settings.setScreenLayoutWide(true);

		// Category spinner
		CursorAdapter categoryAdapter = unitData.setupCategorySpinner(settings.getShowFavouriteOnly() || settings.getHiddenOverride());
		categorySpinner = (Spinner) findViewById(R.id.category_combobox);
		categorySpinner.setAdapter(categoryAdapter);

		// The list is built with the favourite/hidden filter. If the saved category is not in it,
		// the first category is chosen and saved instead.
		int selected = unitData.indexOfCategoryName(settings.getSelectedCategory());
		if (selected == Spinner.INVALID_POSITION) {
			settings.setSelectedCategory(unitData.getCategoryNameAt(0));
			selected = 0;
		}

		// As a separate screen the category is fixed, so its spinner is hidden and the title names
		// it.
		if (separateActivity) {
			categorySpinner.setVisibility(View.GONE);
			setTitle(settings.getSelectedCategory());
		}

		// From and To spinners
		CursorAdapter unitAdapter = unitData.setupSpinner(selected, (settings.getShowFavouriteOnly() || settings.getHiddenOverride()),
						settings.getSortUnits(), settings.getShowAbbreviations());

		fromValue = (EditText) findViewById(R.id.from_value);
		// The input type is set to TYPE_NULL while the touch is forwarded, so the field still
		// moves its cursor but the system soft keyboard stays down; the custom keypad is shown
		// instead. The category spinner is hidden to make room in landscape when categories do not
		// have their own screen, and always in mode 1. hideKeypad reverses this. Returning true
		// consumes the event.
		fromValue.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// disable input type for the EditText field while passing the touch on
				int inType = fromValue.getInputType();
				fromValue.setInputType(android.text.InputType.TYPE_NULL);
				fromValue.onTouchEvent(event);
				// restore input type
				fromValue.setInputType(inType);

				keypad.keyboardView.setVisibility(View.VISIBLE);

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					if (settings.getSeparateCategoryScreen() == false)
						categorySpinner.setVisibility(View.GONE);

				if (layoutMode == 1)
					categorySpinner.setVisibility(View.GONE);

				keypadVisible = true;

				convert();

				return true;
			}
		});

		// Leaving the field closes the custom keypad.
		fromValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					hideKeypad();
			}
		});

		// The "c_numbers" category gets setNumericKeyboard(false) and every other category gets
		// true. selectCategory repeats this check whenever the category changes.
		if (unitData.getCategoryIdentByName(settings.getSelectedCategory()).equals("c_numbers"))
			keypad.setNumericKeyboard(false);
		else
			keypad.setNumericKeyboard(true);

		// value from unit
		fromValueLayout = (TextInputLayout) findViewById(R.id.from_value_text_view);
		// units list from unit
		fromSpinner = (Spinner) findViewById(R.id.from_combobox);
		fromSpinner.setAdapter(unitAdapter);

		// value to unit
		toValueLayout = (TextInputLayout) findViewById(R.id.to_value_text_view);
		toValue = (EditText) findViewById(R.id.to_value);
		// units list to unit
		toSpinner = (Spinner) findViewById(R.id.to_combobox);
		// Both spinners share one adapter, so a position means the same unit in either of them.
		// convert and the invert menu action rely on this.
		toSpinner.setAdapter(unitAdapter);

		// The format mode and precision are set before the list adapter is built and before the
		// first conversion.
		unitData.setFormatMode(settings.getFormatType());
		unitData.setPrecision(settings.getFormatPrecision());

		listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(unitData.setupToList(settings.getShowAbbreviations()));
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

				// The value view is looked up from the activity, and its width serves as the
				// boundary. Example: with a 300 px value column, a long press at x=120 copies that
				// row's output to the clipboard, while one at x=450 makes that row's unit the
				// source.
				TextView rightValue = (TextView) findViewById(R.id.to_list_value);
				int boundary = rightValue.getWidth();
				String info;

				if (boundary > touchX) {
					ClipboardManager clipboard = (ClipboardManager) appContext
							.getSystemService(CLIPBOARD_SERVICE);
					String copiedText = unitData.getOutputAt(pos);
					clipboard.setText(copiedText);
					info = appContext.getResources().getString(
							R.string.list_view_long_click_copy)
							+ "  " + copiedText;
				} else {
					// Because listeners are active by then, this selection fires
					// UnitSelectedListener, which hides the keypad and converts again.
					fromSpinner.setSelection(pos);
					info = appContext.getResources().getString(
							R.string.list_view_long_click_select)
							+ "  " + unitData.getConversionNameAt(pos);
				}

				Toast.makeText(appContext, info, Toast.LENGTH_SHORT).show();

				return true;
			}
		});

		// Returning false leaves click and long-click handling to the list. The recorded x is what
		// the long-click handler above compares.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Masking strips the pointer-index bits, so ACTION_DOWN is also recognised when
				// more than one pointer is down.
				int action = (event.getAction() & MotionEvent.ACTION_MASK);

				if (action == MotionEvent.ACTION_DOWN) {
					touchX = (int) event.getX();

					hideKeypad();
				}

				return false;
			}

		});

		// status text
		statusText = (TextView) findViewById(R.id.status_text_view);
		statusTextView = (TextView) findViewById(R.id.status_text_view);
		statusTextView2 = (TextView) findViewById(R.id.status_text_view2);

		// This must run before selectCategory, because it can change which view statusText refers
		// to and selectCategory writes to that view.
		updateLayoutVisibility();

		// Saved state is restored while suppressListeners is still true. The listeners are
		// attached only after this call, so restoring does not trigger extra conversions.
		selectCategory(settings.getSelectedCategory());

		categorySpinner.setOnItemSelectedListener(new CategorySelectedListener());
		fromValue.addTextChangedListener(new InputTextWatcher());
		fromSpinner.setOnItemSelectedListener(new UnitSelectedListener());
		toSpinner.setOnItemSelectedListener(new UnitSelectedListener());

		suppressListeners = false;

		// Static, so the suggestion upload runs once per process, not on every recreation of
		// the activity.
		if (dataInitialized == false) {
			dataInitialized = true;

			unitData.uploadSuggestions();
		}
	}

	/**
	 * Clears updateInProgress so another currency update can be started, ends the progress
	 * display, and shows the message in a long toast.
	 */
	public void showMessage(String message) {
		updateInProgress = false;
		setProgress(Window.PROGRESS_END);
		setProgressBarIndeterminateVisibility(false);
		// Show result in message
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * The status text is the source name from currency_source_status, indexed by the currency
	 * source setting, followed by the date, or "?" when the date is null or empty. It is saved in
	 * settings so that selectCategory can show it later, but it is displayed now only when the
	 * currency category is open.
	 */
	public void onCurrencyUpdated(Vector<CurrencyRate> currencyRates, String date) {
		updateInProgress = false;
		setProgress(Window.PROGRESS_END);
		setProgressBarIndeterminateVisibility(false);

		if ((date == null) || date.isEmpty())
			date = "?";

		String status = getResources().getStringArray(
						R.array.currency_source_status)[settings.getCurrencySource()]
						+ "  " + date;

		settings.setCurrencyRatesInfo(status);

		if (unitData.getCategoryIdentByName(settings.getSelectedCategory()).equals("c_currency")) {
			statusText.setText(status);
			statusText.setVisibility(View.VISIBLE);
		}

		unitData.updateCurrencyRates(currencyRates);

		CharSequence text;

		text = getResources().getStringArray(
						R.array.currency_source_updated)[settings.getCurrencySource()]
						+ " " + date + "\n\n" + getResources().getString(R.string.currency_warning);

		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Blocks a second currency request while one is running. It is set when a task starts and
	 * cleared by showMessage and onCurrencyUpdated.
	 */
	private boolean updateInProgress = false;

	@Override
	public void onContextMenuClosed(android.view.Menu menu) {
		// Closes any system soft keyboard attached to the window of the input field once a context
		// menu closes.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fromValue.getWindowToken(), 0);
	};

	/**
	 * In mode 1 the narrow flag toggles the inner panel and the list, the category spinner is
	 * always shown, and the wide flag toggles the target field. In mode 0 only the target views
	 * and the list are toggled. Called from onCreate and after the preferences screen returns.
	 */
	private void updateLayoutVisibility() {

		if ((settings.isScreenLayoutWide() == false) && !settings.isScreenLayoutNarrow())
			settings.setScreenLayoutWide(true);

		if (layoutMode == 1)
		{
			statusTextView.setVisibility(View.GONE);
			statusTextView2.setVisibility(View.GONE);

			RelativeLayout rl = (RelativeLayout) findViewById(R.id.convert_inside_layout);

			if (settings.isScreenLayoutNarrow()) {
				rl.setVisibility(View.VISIBLE);

				listView.setVisibility(View.VISIBLE);
				categorySpinner.setVisibility(View.VISIBLE);

				if (settings.isScreenLayoutWide())
				{
					fromValueLayout.setVisibility(View.VISIBLE);
					toValueLayout.setVisibility(View.VISIBLE);

					toValue.setVisibility(View.VISIBLE);
					toSpinner.setVisibility(View.VISIBLE);
				} else {
					fromValueLayout.setVisibility(View.VISIBLE);
					toValueLayout.setVisibility(View.GONE);

					toValue.setVisibility(View.GONE);
					toSpinner.setVisibility(View.GONE);
				}

				// Both status views were just hidden. The view bound here is the one that
				// selectCategory and onCurrencyUpdated make visible again when they have text.
				statusText = (TextView) findViewById(R.id.status_text_view);
			} else {
				rl.setVisibility(View.GONE);

				listView.setVisibility(View.GONE);
				categorySpinner.setVisibility(View.VISIBLE);

				if (settings.isScreenLayoutWide())
				{
					fromValueLayout.setVisibility(View.VISIBLE);
					toValueLayout.setVisibility(View.VISIBLE);

					toValue.setVisibility(View.VISIBLE);
					toSpinner.setVisibility(View.VISIBLE);
				} else {
					fromValueLayout.setVisibility(View.VISIBLE);
					toValueLayout.setVisibility(View.GONE);

					toValue.setVisibility(View.GONE);
					toSpinner.setVisibility(View.GONE);
				}

				statusText = (TextView) findViewById(R.id.status_text_view2);
			}
		} else
		{

			if (settings.isScreenLayoutWide()) {
				toValueLayout.setVisibility(View.VISIBLE);

				toValue.setVisibility(View.VISIBLE);
				toSpinner.setVisibility(View.VISIBLE);
			} else {
				toValueLayout.setVisibility(View.GONE);

				toValue.setVisibility(View.GONE);
				toSpinner.setVisibility(View.GONE);
			}

			if (settings.isScreenLayoutNarrow()) {
				listView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * ItemSelectedListener for the category spinner
	 */
	public class CategorySelectedListener implements AdapterView.OnItemSelectedListener {
		/**
		 * Order matters here: saveState still sees the previous category in settings, so the old
		 * category's input and units are stored under its own keys. refreshAdapters(false) then
		 * rebuilds the units from the spinner's new position, and its selectCategory call loads
		 * the new category's saved state.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			if (suppressListeners)
				return;

			hideKeypad();

			saveState();

			refreshAdapters(false);
			convert();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * TextWatcher for the text value edits
	 */
	public class InputTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Every edit converts again, except edits made by code while listeners are suppressed,
		 * such as the setText in selectCategory during a refresh.
		 */
		@Override
		public void afterTextChanged(Editable s) {

			if (suppressListeners)
				return;

			convert();
		}
	}

	/**
	 * ItemSelectedListener for the unit spinners
	 */
	public class UnitSelectedListener implements AdapterView.OnItemSelectedListener {
		/**
		 * Shared by the from and to spinners. A change in either hides the keypad and converts.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (suppressListeners)
				return;

			hideKeypad();

			convert();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Override to handle onResult from the Preferences Activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so returning from either screen always refreshes. After
		// preferences, the format settings and list layout are applied again and visibility is
		// updated before the adapters are rebuilt with categories reloaded.
		switch (requestCode) {
		case PREFERENCES_ACTIVITY_RESULT: {
			unitData.setFormatMode(settings.getFormatType());
			unitData.setPrecision(settings.getFormatPrecision());
			unitData.updateListLayout();

			updateLayoutVisibility();
		}
		// falls through
		case MANAGE_ACTIVITY_RESULT: {
			refreshAdapters(true);// reload categories for position display
			convert();
		}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A separate category screen closes itself instead of rebuilding when the converter
		// reports that its cursor was lost.
		if ((unitData.checkCursorLost()) && separateActivity) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		// State is saved before super.onPause, so the input and unit names are stored each time
		// the screen is left.
		saveState();

		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the visible keypad instead of leaving the activity. A long press on Menu is
		// consumed and does nothing.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && keypad.keyboardView.getVisibility() == View.VISIBLE) {
			hideKeypad();

			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress()) {
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * The category spinner is shown again under the same conditions that made the fromValue touch
	 * handler hide it.
	 */
	public void hideKeypad() {
		if (!keypadVisible)
			return;

		keypadVisible = false;

		keypad.keyboardView.setVisibility(View.GONE);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			if (settings.getSeparateCategoryScreen() == false)
				categorySpinner.setVisibility(View.VISIBLE);

		if (layoutMode == 1)
			categorySpinner.setVisibility(View.VISIBLE);
	}

	// Enter on the keypad ends the input, as a touch on the list or a unit change does.
	public void onKeyboardEnter() {
		hideKeypad();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_convert, menu);

		// The reference is kept so that updateCurrencyMenuItem can toggle the item whenever
		// refreshAdapters runs.
		currencyUpdateItem = menu.findItem(R.id.currency_update_con);

		updateCurrencyMenuItem();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sort value 2 is alphabetical and 1 is logical, matching the check in
		// onPrepareOptionsMenu. Each sort or filter action saves state first, so the rebuild
		// restores the same input. A filter change also reloads categories, because the category
		// list depends on the favourite filter.
		int id = item.getItemId();

		switch (id) {
		case R.id.sort_alphabetical_con: {
			settings.setSortUnits(2);
			saveState();
			refreshAdapters(false);
			convert();
			return true;
		}
		case R.id.sort_logical_con: {
			settings.setSortUnits(1);
			saveState();
			refreshAdapters(false);
			convert();
			return true;
		}
		case R.id.show_hidden_unmarked_con: {
			settings.setShowFavouriteOnly(false);
			saveState();
			refreshAdapters(true);
			convert();
			return true;
		}
		case R.id.show_hidden_marked_con: {
			settings.setShowFavouriteOnly(true);
			saveState();
			refreshAdapters(true);
			convert();
			return true;
		}
		case R.id.invert_units_con: {

			// Both positions are read before either selection changes, so the swap uses the
			// original values. Example: from 2 and to 5 become from 5 and to 2. The shared adapter
			// makes each position valid in the other spinner.
			int fromIntState = fromSpinner.getSelectedItemPosition();
			int toIntState = toSpinner.getSelectedItemPosition();

			if (fromIntState != Spinner.INVALID_POSITION)
				toSpinner.setSelection(fromIntState);
			if (toIntState != Spinner.INVALID_POSITION)
				fromSpinner.setSelection(toIntState);

			convert();
			return true;
		}
		case R.id.preferences_con:
			// Starts the Preferences Activity
			saveState();
			Intent prefsIntent = new Intent(this, PreferencesActivity.class);
			startActivityForResult(prefsIntent, PREFERENCES_ACTIVITY_RESULT);
			return true;
		case R.id.currency_update_con: {
			if (updateInProgress) {
				Toast.makeText(this,
						getResources().getString(R.string.currency_update_in_progress),
						Toast.LENGTH_LONG).show();
				return true;
			}

			setProgressBarIndeterminateVisibility(true);
			// This puts the window progress halfway along a scale that ends at
			// Window.PROGRESS_END, which is 10000.
			setProgress(5000);

			Toast.makeText(this, getResources().getString(R.string.currency_source_updating), Toast.LENGTH_LONG).show();

			ConvertHolder convertHolder = new ConvertHolder(this, unitData.loadCurrencyUnits(), 0);

			updateInProgress = true;

			// Sources 1 and 2 choose their own tasks, and every other value, including 0, uses the
			// default task.
			switch (settings.getCurrencySource()) {
			case 1:
				new EcbCurrencyTask().execute(convertHolder);
				break;
			case 2:
				new FxExchangeCurrencyTask().execute(convertHolder);
				break;
			default:
				new BankOfCanadaRateTask().execute(convertHolder);
				break;
			}

			return true;
		}
		case R.id.custom_units_con: {
			// State is saved before the other screen opens. The spinners and list then get
			// adapters built with fixed arguments until the MANAGE_ACTIVITY_RESULT case rebuilds
			// them with refreshAdapters(true).
			saveState();

			Intent cUnitIntent = new Intent(getApplicationContext(), CustomActivity.class);

			final String setCategoriesExtra = "com.syrevan.ucp"
					+ getResources().getString(R.string.set_categories_extra);
			cUnitIntent.putExtra(setCategoriesExtra, settings.getSelectedCategory());

			startActivityForResult(cUnitIntent, MANAGE_ACTIVITY_RESULT);

			CursorAdapter unitAdapter = unitData.setupSpinner(-1, true, 0, false);

			fromSpinner.setAdapter(unitAdapter);
			toSpinner.setAdapter(unitAdapter);

			listView.setAdapter(unitData.setupToList(false));

			return true;
		}
		case R.id.manage_con:
			Intent manageIntent = new Intent(getApplicationContext(), ManageActivity.class);

			final String setCategoriesExtra = "com.syrevan.ucp"
					+ getResources().getString(R.string.set_categories_extra);
			manageIntent.putExtra(setCategoriesExtra, settings.getSelectedCategory());

			// Started without a request code, so onActivityResult does not run when it returns,
			// and only onResume's check applies.
			startActivity(manageIntent);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Each pair shows only the option that would change the current setting; for example, with
		// sort 2 only the logical-sort item is visible. The currency category hides custom units
		// and shows the update item.
		if (settings.getSortUnits() == 2) {
			menu.findItem(R.id.sort_alphabetical_con).setVisible(false);
			menu.findItem(R.id.sort_logical_con).setVisible(true);
		} else
		{
			menu.findItem(R.id.sort_alphabetical_con).setVisible(true);
			menu.findItem(R.id.sort_logical_con).setVisible(false);
		}

		if (settings.getShowFavouriteOnly()) {
			menu.findItem(R.id.show_hidden_marked_con).setVisible(false);
			menu.findItem(R.id.show_hidden_unmarked_con).setVisible(true);
		} else {
			menu.findItem(R.id.show_hidden_marked_con).setVisible(true);
			menu.findItem(R.id.show_hidden_unmarked_con).setVisible(false);
		}

		if (unitData.getCategoryIdentByName(settings.getSelectedCategory()).equals("c_currency")) {
			menu.findItem(R.id.custom_units_con).setVisible(false);

			menu.findItem(R.id.currency_update_con).setVisible(true);

		} else {
			menu.findItem(R.id.custom_units_con).setVisible(true);
			menu.findItem(R.id.currency_update_con).setVisible(false);
		}

		return true;
	}

	public void refreshAdapters(boolean reloadCategories) {
		// Listeners are muted for the whole rebuild, and the finally block re-enables them even if
		// a step throws.
		suppressListeners = true;

		try {
			// Category spinner
			if (reloadCategories) {
				// Categories are reloaded only on request, and the previous selection is found
				// again by name.
				CursorAdapter categoryAdapter = unitData.setupCategorySpinner(settings.getShowFavouriteOnly()
								|| settings.getHiddenOverride());

				categorySpinner.setAdapter(categoryAdapter);

				int selected = unitData.indexOfCategoryName(settings.getSelectedCategory());
				if (selected == Spinner.INVALID_POSITION) {
					// Current category no longer in list, choose first
					settings.setSelectedCategory(unitData.getCategoryNameAt(0));
					selected = 0;
				}

				categorySpinner.setSelection(selected);
			}

			// Check that we don't somehow have an invalid selection
			int selected = categorySpinner.getSelectedItemPosition();
			if (selected == Spinner.INVALID_POSITION) {
				selected = unitData.indexOfCategoryName(settings.getSelectedCategory());
				if (selected == Spinner.INVALID_POSITION) {
					// Current category no longer in list, choose first
					settings.setSelectedCategory(unitData.getCategoryNameAt(0));
					selected = 0;
				}

				categorySpinner.setSelection(selected);
			}

			// Units List
			CursorAdapter unitAdapter = unitData.setupSpinner(selected,
							settings.getShowFavouriteOnly() || settings.getHiddenOverride(),
							settings.getSortUnits(), settings.getShowAbbreviations());

			fromSpinner.setAdapter(unitAdapter);
			toSpinner.setAdapter(unitAdapter);

			// The unit list adapter is rebuilt with the same filter, sort and abbreviation
			// settings as in onCreate, then shared by both spinners.
			unitAdapter.notifyDataSetChanged();

			listView.setAdapter(unitData.setupToList(settings.getShowAbbreviations()));

			// Passes the category at the validated position, so the settings and the saved state
			// follow what the spinner shows.
			selectCategory(unitData.getCategoryNameAt(selected));

			String category = settings.getSelectedCategory();

			// The title shows the app name on the main screen and the category name on a separate
			// category screen.
			if (!separateActivity || (category == null)) {
				setTitle(this.getResources().getString(R.string.app_name));
			} else {
				setTitle(category);
			}

			updateCurrencyMenuItem();
		}

		finally {
			suppressListeners = false;
		}
	}

	public void selectCategory(String category) {
		// An unknown name gives INVALID_POSITION here. The check below then falls back to the
		// first category, and the category stored in settings is read back from the spinner, so
		// the two always match.
		int selected = unitData.indexOfCategoryName(category);
		categorySpinner.setSelection(selected);

		// Check that we don't somehow have an invalid selection
		selected = categorySpinner.getSelectedItemPosition();
		if (selected == Spinner.INVALID_POSITION) {
			categorySpinner.setSelection(0);
		}

		settings.setSelectedCategory(unitData.getCategoryNameAt(categorySpinner.getSelectedItemPosition()));

		if (unitData.getCategoryIdentByName(settings.getSelectedCategory()).equals("c_numbers"))
			keypad.setNumericKeyboard(false);
		else
			keypad.setNumericKeyboard(true);

		// Indexes 0 to 3 hold the input value and the from, to and list unit names, as written by
		// saveConversionState.
		String[] state = loadConversionState(settings.getSelectedCategory());

		int i;
		i = unitData.indexOfConversion(state[1]);
		// An unknown saved unit falls back to the first unit. With an empty spinner,
		// INVALID_POSITION is passed on unchanged.
		if ((i == Spinner.INVALID_POSITION) && (fromSpinner.getCount() > 0))
			i = 0;

		fromSpinner.setSelection(i);

		if (settings.isScreenLayoutWide()) {
			i = unitData.indexOfConversion(state[2]);
			if ((i == Spinner.INVALID_POSITION) && (toSpinner.getCount() > 0))
				i = 0;
			toSpinner.setSelection(i);
		}

		// An empty saved value becomes "1", and the cursor is placed at the end of the text.
		fromValue.setText(state[0]);
		if (fromValue.getText().toString().equals(""))
			fromValue.setText("1");

		fromValue.setSelection(fromValue.getText().length());

		if (settings.isScreenLayoutNarrow()) {
			i = unitData.indexOfConversion(state[3]);
			if (i != Spinner.INVALID_POSITION)
				listView.setSelection(i);
		}

		// The status line shows the first match in this order: the temperature-interval warning;
		// for currency, a hint when no currency units are loaded, otherwise the saved rates info;
		// the copy/select hint on runs 6 to 10 in the narrow layout. Example: run 7 in the narrow
		// layout shows the hint, while run 5 hides the line.
		if (unitData.getCategoryIdentByName(settings.getSelectedCategory()).equals("c_temperature_interval")) {
			statusText.setText(getResources().getString(R.string.temperature_warning));
			statusText.setVisibility(View.VISIBLE);
		} else if (unitData.getCategoryIdentByName(settings.getSelectedCategory()).equals("c_currency")) {
			if ((fromSpinner != null) && (fromSpinner.getCount() == 0)) {
				statusText.setText(getResources().getString(R.string.currency_hint));
			} else {
				statusText.setText(settings.getCurrencyRatesInfo());
			}

			statusText.setVisibility(View.VISIBLE);
		} else if ((settings.getRunNo() > 5) && (settings.getRunNo() <= 10) && settings.isScreenLayoutNarrow()) {
			statusText.setText(getResources().getString(R.string.copy_select_hint));
			statusText.setVisibility(View.VISIBLE);
		} else
			statusText.setVisibility(View.GONE);
	}

	String[] loadConversionState(String category) {
		// Each slot stays "" when its key is missing. The file name and key suffixes must match
		// those in saveConversionState.
		String[] state = { "", "", "", "" };

		final String resPackageName = "com.syrevan.ucp";
		SharedPreferences sP = getSharedPreferences(resPackageName
						+ getResources().getString(R.string.preferences), MODE_PRIVATE);

		state[0] = sP.getString(category + "_VALUE", "");
		state[1] = sP.getString(category + "_FROM", "");
		state[2] = sP.getString(category + "_TO", "");
		state[3] = sP.getString(category + "_LIST", "");

		return state;
	}

	void saveConversionState(String category, String fromValue, String from,
					String to, String fromList) {
		final String resPackageName = "com.syrevan.ucp";
		SharedPreferences sP = getSharedPreferences(resPackageName
						+ getResources().getString(R.string.preferences), MODE_PRIVATE);
		// The value is always written, while null unit names leave their earlier entries in place.
		// commit writes the changes synchronously before returning.
		SharedPreferences.Editor editor = sP.edit();

		editor.putString(category + "_VALUE", fromValue);

		if (from != null)
			editor.putString(category + "_FROM", from);
		if (to != null)
			editor.putString(category + "_TO", to);
		if (fromList != null)
			editor.putString(category + "_LIST", fromList);

		editor.commit();
	}

	public void convert() {
		// In the wide layout the target is the to spinner. Otherwise the from position is used for
		// both source and target, and the narrow flag tells the converter to fill the list
		// outputs.
		Spinner targetSpinner = settings.isScreenLayoutWide() ? toSpinner : fromSpinner;
		int toIntState = targetSpinner.getSelectedItemPosition();

		String value = unitData.convert(fromValue.getText().toString(),
						fromSpinner.getSelectedItemPosition(), toIntState,
						settings.isScreenLayoutNarrow());

		if (settings.isScreenLayoutWide())
			toValue.setText(value);

		// invalidateViews redraws the rows so that they show the new outputs.
		if (settings.isScreenLayoutNarrow())
			listView.invalidateViews();
	}
}
