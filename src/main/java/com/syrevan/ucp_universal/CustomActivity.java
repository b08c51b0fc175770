/*
 * Lets the user manage custom categories and units: spinner position 0 lists the categories, and
 * any other position lists the units of that category. A long press on a list row stores its
 * position in deleteIndex or editIndex, then opens one of the numbered dialogs. onCreateDialog
 * builds each dialog once. onPrepareDialog refills its fields on every showing and swaps in a
 * listener class on the positive button. Each listener validates the input, opens an alert dialog
 * on failure, and otherwise writes through CategoryManager and rebuilds the views with
 * refreshCategories or refreshItems. The selected category and the pending delete and edit state
 * are written to and read back from the instance-state bundle so that they survive recreation.
 */
package com.syrevan.ucp_universal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syrevan.ucp.R;

public class CustomActivity extends BaseActivity
{
    /**
     * Current spinner position. 0 means the list shows categories; any other value means it shows
     * that category's units. Every branch between category and unit handling tests this value.
     */
    private int categoryIndex;
    /**
     * List position picked for deletion. Dialogs 4 and 10 read it twice: when they build their
     * message and when the user confirms.
     */
    private int deleteIndex;

    private Spinner categorySpinner;
    private ListView itemListView;
    private CategoryManager categories;
    private AppSettings settings;
    private TextView hintView;
    private MenuItem addItem;

    /**
     * List position picked for editing. Dialogs 5 and 11 and the edit listeners read it.
     */
    private int editIndex;
    /**
     * Trimmed name shown when the edit dialog opened. The edit listeners compare against it to
     * detect whether the name changed.
     */
    private String editName;
    private String editAbbreviation;
    /**
     * Formatted value text shown in the edit-unit dialog, or "" when no matching unit was found.
     * EditUnitListener compares it as text, so "1.5" and "1.50" count as different.
     */
    private String editValue;
    /**
     * Spinner position of the edited unit's reference, or -1 if none was found.
     */
    private int editReferencePosition;
    /**
     * Spinner position of the unit being edited. Picking it as its own reference is rejected with
     * dialog 12.
     */
    private int editedPosition;

    /**
     * Sets the hint text and the title of the add menu item to match the mode that categoryIndex
     * selects.
     */
    private void updateHints()
    {
        Resources res = getResources();

        if (categoryIndex == 0)
        {
            hintView.setText(res.getString(R.string.custom_hint_categories));
            // The options menu can be created after the first call. onCreateOptionsMenu calls this
            // again once addItem is set, so only the hint is updated here.
            if (addItem == null) return;
            addItem.setTitle(R.string.custom_add_category);
        }
        else
        {
            hintView.setText(res.getString(R.string.custom_hint_units));
            if (addItem == null) return;
            addItem.setTitle(R.string.custom_add_unit);
        }
    }

    /**
     * Reads the spinner selection, rebuilds the list for it and updates the hints. The spinner
     * listener calls it, and so do the dialogs after a unit changes.
     */
    public void refreshItems()
    {
        categoryIndex = categorySpinner.getSelectedItemPosition();
        SimpleAdapter adapter = categories.createAdapterForCategory(categoryIndex);
        itemListView.setAdapter(adapter);
        updateHints();
    }

    /**
     * Used after a category is added, renamed or removed. The spinner contents change, so the
     * spinner is rebuilt first, and refreshItems then reads its selection.
     */
    public void refreshCategories()
    {
        SimpleAdapter adapter = categories.createCategorySpinnerAdapter();
        categorySpinner.setAdapter(adapter);
        refreshItems();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The position in info is the long-pressed row. It is stored before the dialog opens
        // because onPrepareDialog and the confirm handlers read it later.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();

        switch (id)
        {
            case R.id.custom_context_delete:
                deleteIndex = info.position;
                showDeleteDialog();
                return true;

            case R.id.custom_context_edit:
                editIndex = info.position;
                showEditDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        // Settings must be loaded before setContentView so that the theme colour applies to the
        // inflated layout.
        settings = new AppSettings(this);
        applyTheme(settings.getBackgroundColor());
        setContentView(R.layout.custom_activity);

        // The manager is built with the language index of the database locale from settings. Every
        // adapter and name lookup below goes through it.
        categories = new CategoryManager(this, LocalizedNames.getLanguageIndex(settings.getDatabaseLocale()));
        SimpleAdapter spinnerAdapter = categories.createCategorySpinnerAdapter();

        categorySpinner = (Spinner) findViewById(R.id.custom_category_combobox);
        categorySpinner.setAdapter(spinnerAdapter);

        // -----------------------------------------------
        // retrieve category to be shown on start up
        // -----------------------------------------------
        String intentExtraName = "com.syrevan.ucp" + getResources().getString(R.string.set_categories_extra);
        String categoryToShow = null;
        Intent intent = getIntent();

        // A caller may name a category to open on. If that name is unknown (index -1), or if no
        // extras are present, the list falls back to position 0, the category list.
        if ((intent != null) && (intent.getExtras() != null))
        {
            categoryToShow = intent.getExtras().getString(intentExtraName);
            categoryIndex = categories.indexOfCategory(categoryToShow);

            if (categoryIndex == -1)
            {
                categoryIndex = 0;
            }
        }
        else
        {
            categoryIndex = 0;
        }

        // -----------------------------------------------
        // restore previous state
        // -----------------------------------------------
        if ((savedState != null) && (savedState.containsKey("categoryIndex")))
        {
            categoryIndex = savedState.getInt("categoryIndex");
        }

        // -----------------------------------------------
        // show the resulting category
        // -----------------------------------------------
        categorySpinner.setSelection(categoryIndex);

        SimpleAdapter adapter = categories.createAdapterForCategory(categoryIndex);
        itemListView = (ListView) findViewById(R.id.custom_item_list_view);
        itemListView.setAdapter(adapter);

        // updateHints writes to hintView without a null check, so it is looked up here in
        // onCreate.
        hintView = (TextView) findViewById(R.id.custom_hint_text_view);

        // Long presses on list rows then build their menu in onCreateContextMenu.
        registerForContextMenu(itemListView);

        // Any change of spinner selection reloads the list and the hints through refreshItems.
        categorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                refreshItems();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }

        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
    {
        super.onCreateContextMenu(menu, v, info);

        // Only the item list gets this menu. Its header shows the name of the pressed row within
        // the current category.
        if (v.getId() == R.id.custom_item_list_view)
        {
            MenuInflater inflater = this.getMenuInflater();
            inflater.inflate(R.menu.context_custom, menu);

            AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) info;
            String itemName = categories.itemName(categoryIndex, aInfo.position);
            menu.setHeaderTitle(itemName);
        }
    }

    /**
     * Builds each dialog id once: 0 add category, 2 name used, 3 invalid name, 4 confirm category
     * delete, 5 edit category, 6 add unit, 7 invalid unit name, 8 unit name used, 9 invalid value,
     * 10 confirm unit delete, 11 edit unit, 12 unit referencing itself. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        View layout;

        switch (id)
        {
            case 0:
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                layout = inflater.inflate(R.layout.add_category_dialog, (ViewGroup) findViewById(R.id.add_category_dialog_layout_root));
                AlertDialog.Builder build = new AlertDialog.Builder(this);
                build.setView(layout);
                build.setTitle(getResources().getString(R.string.custom_add_category_dialog_title));
                // This positive handler does nothing, but the button must exist. onPrepareDialog
                // later replaces its click listener so that a failed validation does not close the
                // dialog.
                build.setPositiveButton(getResources().getString(R.string.custom_dialog_ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    }
                });
                build.setNegativeButton(getResources().getString(R.string.custom_dialog_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    }
                });
                return build.create();

            case 1:
                break;

            case 2:
                AlertDialog.Builder build1 = new AlertDialog.Builder(this);
                build1.setTitle(getResources().getString(R.string.custom_dialog_alert));
                build1.setMessage(getResources().getString(R.string.custom_category_name_used)); // category already exists

                build1.setPositiveButton(R.string.custom_dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                return build1.create();

            case 3:
                AlertDialog.Builder build2 = new AlertDialog.Builder(this);
                build2.setTitle(getResources().getString(R.string.custom_dialog_alert));
                build2.setMessage(getResources().getString(R.string.custom_category_invalid_name));// category name is invalid

                build2.setPositiveButton(R.string.custom_dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                return build2.create();

            case 4:
                AlertDialog.Builder build4 = new AlertDialog.Builder(this);
                build4.setTitle(getResources().getString(R.string.custom_dialog_alert));
                // This message is overwritten in onPrepareDialog with the name of the category
                // being deleted.
                build4.setMessage("place holder");

                build4.setPositiveButton(R.string.custom_dialog_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Removes the category at deleteIndex as it stands when the user confirms.
                        // refreshCategories then rebuilds the spinner without it.
                        categories.removeCustomCategory(deleteIndex);
                        refreshCategories();

                    }
                });

                build4.setNegativeButton(R.string.custom_dialog_no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                return build4.create();

            case 5:
                LayoutInflater newInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // Reuses the add-category layout, so EditCategoryListener finds the same name
                // field.
                layout = newInflater.inflate(R.layout.add_category_dialog, (ViewGroup) findViewById(R.id.add_category_dialog_layout_root));
                AlertDialog.Builder build5 = new AlertDialog.Builder(this);
                build5.setView(layout);
                build5.setTitle(getResources().getString(R.string.custom_edit_category_dialog_title));
                build5.setPositiveButton(getResources().getString(R.string.custom_dialog_ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    }
                });
                build5.setNegativeButton(getResources().getString(R.string.custom_dialog_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    }
                });
                return build5.create();

            case 6:
                LayoutInflater newLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // The add-unit and edit-unit dialogs share this layout, so both listener classes
                // look up identical view ids.
                layout = newLayoutInflater.inflate(R.layout.add_unit_dialog, (ViewGroup) findViewById(R.id.add_unit_dialog_layout_root));
                AlertDialog.Builder build6 = new AlertDialog.Builder(this);
                build6.setView(layout);
                build6.setTitle(getResources().getString(R.string.custom_add_unit_dialog_title));

                build6.setPositiveButton(getResources().getString(R.string.custom_dialog_ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    }
                });

                build6.setNegativeButton(getResources().getString(R.string.custom_dialog_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    }
                });
                return build6.create();

            case 7:
                AlertDialog.Builder build7 = new AlertDialog.Builder(this);
                build7.setTitle(getResources().getString(R.string.custom_dialog_alert));
                build7.setMessage(getResources().getString(R.string.custom_unit_invalid_name)); // unit name is invalid
                build7.setPositiveButton(R.string.custom_dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                return build7.create();

            case 8:
                AlertDialog.Builder build8 = new AlertDialog.Builder(this);
                build8.setTitle(getResources().getString(R.string.custom_dialog_alert));
                build8.setMessage(getResources().getString(R.string.custom_unit_name_used)); // unit already exists
                build8.setPositiveButton(R.string.custom_dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                return build8.create();

            case 9:
                AlertDialog.Builder build9 = new AlertDialog.Builder(this);
                build9.setTitle(getResources().getString(R.string.custom_dialog_alert));
                build9.setMessage(getResources().getString(R.string.custom_unit_invalid_value)); // value is invalid
                build9.setPositiveButton(R.string.custom_dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                return build9.create();

            case 10:
                AlertDialog.Builder build10 = new AlertDialog.Builder(this);
                build10.setTitle(getResources().getString(R.string.custom_dialog_alert));
                // This message is overwritten in onPrepareDialog with the name of the unit being
                // deleted.
                build10.setMessage("place holder");

                build10.setPositiveButton(R.string.custom_dialog_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Deletes the unit at deleteIndex within the current category, then
                        // reloads only the list, since the categories are unchanged.
                        categories.deleteUnit(categoryIndex, deleteIndex);
                        refreshItems();
                    }
                });

                build10.setNegativeButton(R.string.custom_dialog_no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                return build10.create();

            case 11:
                LayoutInflater newLI = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                layout = newLI.inflate(R.layout.add_unit_dialog, (ViewGroup) findViewById(R.id.add_unit_dialog_layout_root));
                AlertDialog.Builder build11 = new AlertDialog.Builder(this);
                build11.setView(layout);
                build11.setTitle(getResources().getString(R.string.custom_edit_unit_dialog_title));
                build11.setPositiveButton(getResources().getString(R.string.custom_dialog_ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    }
                });
                build11.setNegativeButton(getResources().getString(R.string.custom_dialog_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    }
                });
                return build11.create();

            case 12:
                AlertDialog.Builder build12 = new AlertDialog.Builder(this);
                build12.setTitle(getResources().getString(R.string.custom_dialog_alert));
                build12.setMessage(getResources().getString(R.string.custom_unit_invalid_reference)); // unit cannot be reference of itself
                build12.setPositiveButton(R.string.custom_dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                return build12.create();

            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater infla = getMenuInflater();
        infla.inflate(R.menu.menu_custom, menu);

        // Kept so that updateHints can retitle this item whenever the mode changes.
        addItem = menu.findItem(R.id.add_cat_unit);

        updateHints();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.add_cat_unit:
                // In category mode the add action opens the add-category dialog. Otherwise it
                // opens the add-unit dialog.
                if (categoryIndex == 0)
                {
                    showDialog(0);
                }
                else
                {
                    String categoryDescription = categories.categoryIdent(categoryIndex);
                    // For the category whose ident is "c_numbers", the add action opens nothing
                    // but still reports the item as handled.
                    if ("c_numbers".equals(categoryDescription))
                    {
                        return true;
                    }
                    showDialog(6);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs before every showing. Because the dialog instances are reused, every field is reset or
     * refilled here, and a fresh listener is bound to the current views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        AlertDialog alertDialog;
        StringBuilder stringBuilder;
        EditText aEdit;

        switch (id)
        {
            case 0:
                aEdit = (EditText) dialog.findViewById(R.id.add_category_dialog_name);
                // Clears any text left over from the last time this dialog was shown.
                aEdit.setText("");
                alertDialog = (AlertDialog) dialog;
                // Overriding the button's own listener means a click no longer dismisses the
                // dialog by default. AddCategoryListener dismisses it only when the name passes
                // all its checks.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new AddCategoryListener(alertDialog));
                break;

            case 1:
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
                AlertDialog deleteCategoryDialog = (AlertDialog) dialog;
                stringBuilder = new StringBuilder();
                // Builds the message as the first text, a space, the item name, then the second
                // text.
                stringBuilder.append(getResources().getString(R.string.custom_category_delete_confirmation_1)).append(" ")
                        .append(categories.itemName(categoryIndex, deleteIndex)).append(getResources().getString(R.string.custom_category_delete_confirmation_2));
                deleteCategoryDialog.setMessage(stringBuilder.toString());
                break;

            case 5:
                aEdit = (EditText) dialog.findViewById(R.id.add_category_dialog_name);
                // The stored names end in a space. Trimming here shows the plain name and lets
                // EditCategoryListener spot an unchanged name by simple equality.
                this.editName = categories.itemName(categoryIndex, editIndex).trim();
                aEdit.setText(this.editName);
                aEdit.setSelection(this.editName.length());

                AlertDialog editCategoryDialog = (AlertDialog) dialog;
                editCategoryDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EditCategoryListener(editCategoryDialog));
                break;

            case 6:
                Spinner valueSpinner = (Spinner) dialog.findViewById(R.id.add_unit_dialog_reference_combobox);
                // A new unit adapter is made on every showing, so the reference spinner reflects
                // units added or removed since the last showing.
                final CurrencySpinnerAdapter valueAdapter = categories.createUnitAdapter();
                valueSpinner.setAdapter(valueAdapter);

                EditText addUnitNameTextEdit = (EditText) dialog.findViewById(R.id.add_unit_dialog_unit_name);
                addUnitNameTextEdit.setText("");
                addUnitNameTextEdit.requestFocus();

                EditText valueTextEdit = (EditText) dialog.findViewById(R.id.add_unit_dialog_reference_value);
                valueTextEdit.setText("");

                EditText addUnitAbbreviationTextEdit = (EditText) dialog.findViewById(R.id.add_unit_dialog_unit_abbreviation);
                addUnitAbbreviationTextEdit.setText("");

                TextView actingAsText = (TextView) dialog.findViewById(R.id.add_unit_dialog_reference_text_view);

                CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.send_suggestion_check_box);
                // The checkbox starts from the stored preference. AddUnitListener writes the
                // preference back only if the user changes it.
                checkBox.setChecked(settings.getSendSuggestions());

                if (valueAdapter != null)
                {
                    // An empty adapter means the category has no units yet, so the new unit
                    // becomes the reference and the value inputs are hidden. AddUnitListener uses
                    // the same getCount() == 0 test to choose the reference path.
                    if (valueAdapter.getCount() == 0)
                    {
                        // reference unit
                        actingAsText.setVisibility(View.GONE);
                        valueSpinner.setVisibility(View.GONE);
                        valueTextEdit.setVisibility(View.GONE);
                    }
                    else
                    {
                        // not reference unit
                        actingAsText.setVisibility(View.VISIBLE);
                        valueSpinner.setVisibility(View.VISIBLE);
                        valueTextEdit.setVisibility(View.VISIBLE);
                    }
                }

                AlertDialog addUnitDialog = (AlertDialog) dialog;
                // The listener is bound on every showing, after the fields above are reset.
                addUnitDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new AddUnitListener(addUnitDialog, this));
                break;

            case 7:
                break;

            case 8:
                break;

            case 9:
                break;

            case 10:
                AlertDialog deleteUnitDialog = (AlertDialog) dialog;
                stringBuilder = new StringBuilder();
                stringBuilder.append(getResources().getString(R.string.custom_unit_delete_confirmation_1)).append(" ").append(categories.itemName(categoryIndex, deleteIndex))
                        .append(getResources().getString(R.string.custom_unit_delete_confirmation_2));
                deleteUnitDialog.setMessage(stringBuilder.toString());
                break;

            case 11: {
                Spinner newValueSpinner = (Spinner) dialog.findViewById(R.id.add_unit_dialog_reference_combobox);
                final CurrencySpinnerAdapter newValueAdapter = categories.createUnitAdapter();
                newValueSpinner.setAdapter(newValueAdapter);

                EditText newNameEditText = (EditText) dialog.findViewById(R.id.add_unit_dialog_unit_name);
                // Stored trimmed in editName, so EditUnitListener can tell whether the name was
                // changed.
                String unitName = categories.itemName(categoryIndex, editIndex).trim();

                this.editName = unitName;
                newNameEditText.setText(unitName);
                newNameEditText.setSelection(unitName.length());
                newNameEditText.requestFocus();

                String abbreviation = categories.unitAbbreviation(categoryIndex, editIndex).trim();
                editAbbreviation = abbreviation;

                EditText newAbbreviationEdit = (EditText) dialog.findViewById(R.id.add_unit_dialog_unit_abbreviation);
                newAbbreviationEdit.setText(abbreviation);

                EditText newValueEditText = (EditText) dialog.findViewById(R.id.add_unit_dialog_reference_value);
                TextView newActingAsText = (TextView) dialog.findViewById(R.id.add_unit_dialog_reference_text_view);

                // Reset before the lookup. A reference unit, or a failed match, then leaves no
                // stale values from an earlier edit.
                editValue = "";
                editReferencePosition = -1;
                editedPosition = -1;

                CheckBox newCheckBox = (CheckBox) dialog.findViewById(R.id.send_suggestion_check_box);
                newCheckBox.setChecked(settings.getSendSuggestions());

                if (newValueAdapter != null)
                {
                    // With exactly one entry in the adapter, the unit being edited is treated as
                    // the reference, so the value inputs are hidden and cleared. EditUnitListener
                    // tests getCount() <= 1 for the same case.
                    if (newValueAdapter.getCount() == 1)
                    {
                        // reference unit
                        newActingAsText.setVisibility(View.GONE);
                        newValueSpinner.setVisibility(View.GONE);
                        newValueEditText.setVisibility(View.GONE);
                        newValueEditText.setText("");
                    }
                    else
                    {
                        // not reference unit
                        newActingAsText.setVisibility(View.VISIBLE);
                        newValueSpinner.setVisibility(View.VISIBLE);
                        newValueEditText.setVisibility(View.VISIBLE);

                        // An empty rate that selectMatchingUnit fills with the edited unit's
                        // value, reference index and own index.
                        CurrencyRate unitRate = new CurrencyRate("");

                        // Only on a match are the value text and the reference position taken.
                        // Otherwise editValue stays "" and editReferencePosition stays -1.
                        if (categories.selectMatchingUnit(editIndex, unitRate))
                        {
                            editValue = DoubleFormatter.formatNumber(unitRate.getValue());
                            editReferencePosition = unitRate.getReferenceIndex();
                        }

                        // Read from unitRate whether or not a match was found. EditUnitListener
                        // uses it both as the unit to rewrite and in the self-reference check.
                        editedPosition = unitRate.getUnitIndex();

                        newValueEditText.setText(editValue);
                        if (this.editReferencePosition != -1)
                        {
                            // The spinner is moved only when a reference position was found.
                            // Otherwise it keeps its default selection.
                            newValueSpinner.setSelection(this.editReferencePosition);
                        }
                    }
                }

                AlertDialog editUnitDialog = (AlertDialog) dialog;
                editUnitDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EditUnitListener(editUnitDialog, this));
            }
            break;

            case 12:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * categoryIndex is read back in onCreate rather than here. A missing key makes getInt return 0
     * and getString return null.
     */
    @Override
    public void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);

        deleteIndex = state.getInt("deleteSelectionIndex");

        editIndex = state.getInt("editSelectionIndex");
        editName = state.getString("editSelectionName");
        editAbbreviation = state.getString("editSelectionAbbreviation");
        editValue = state.getString("editSelectionValue");
        editReferencePosition = state.getInt("editSelectionPosition");
        editedPosition = state.getInt("editEditedPosition");
    }

    /**
     * The keys must match those read in onCreate and onRestoreInstanceState. Otherwise a reopened
     * dialog would act on the wrong row after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("categoryIndex", categoryIndex);

        outState.putInt("deleteSelectionIndex", deleteIndex);

        outState.putInt("editSelectionIndex", editIndex);
        outState.putString("editSelectionName", editName);
        outState.putString("editSelectionAbbreviation", editAbbreviation);
        outState.putString("editSelectionValue", editValue);
        outState.putInt("editSelectionPosition", editReferencePosition);
        outState.putInt("editEditedPosition", editedPosition);

        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the confirm dialog for the current mode: 4 for a category, 10 for a unit. It does
     * nothing when no row was recorded (-1).
     */
    public void showDeleteDialog()
    {
        if (categoryIndex == 0)
        { // deleting a category
            if (deleteIndex == -1) return;

            showDialog(4);
        }
        else
        { // deleting an item
            if (deleteIndex == -1) return;

            showDialog(10);
        }
    }

    /**
     * Opens edit dialog 5 for a category or 11 for a unit, skipping when editIndex is -1.
     */
    public void showEditDialog()
    {
        if (categoryIndex == 0)
        { // editing a category
            if (editIndex == -1) return;

            showDialog(5);
        }
        else
        { // editing a unit
            if (editIndex == -1) return;

            showDialog(11);
        }
    }

    /**
     * Positive-button handler for dialog 0. It looks up the name field once when the dialog is
     * prepared, and on each click either shows an error dialog while leaving this one open, or
     * adds the category and closes.
     */
    public class AddCategoryListener implements View.OnClickListener
    {
        private AlertDialog dialog;
        private EditText nameTextEdit;

        AddCategoryListener(AlertDialog dlg)
        {
            dialog = dlg;
            nameTextEdit = (EditText) dialog.findViewById(R.id.add_category_dialog_name);
        }

        @Override
        public void onClick(View aView)
        {
            /* check the name of the category for validity :
             * 1 - name cannot be empty
             * 2 - name should be unique (there should be no other category with the same name)
             */

            String categoryName = nameTextEdit.getText().toString().trim();

            if ((categoryName == null) || (categoryName.equals("")))
            {
                // item is empty
                showDialog(3);
                return;
            }

            // check that the category name does not exists
            if (!categories.categoryNameUnused(categoryName))
            {
                // category with this name is already exists
                showDialog(2);
                return;
            }

            // this is done to make this category name unique and also to be identifiable
            String categoryDescription = categoryName + " ";

            // check that the category description does not exists
            if (!categories.categoryNameUnused(categoryDescription))
            {
                // category with this description is already exists
                showDialog(2);
                return;
            }

            String customCategoryText = CustomActivity.this.getResources().getString(R.string.custom_custom_category);

            // The value passed after the two flags is one more than the highest category position,
            // e.g. a highest position of 3 gives 4.
            Category newCategory = new Category(0, categoryDescription, false, true, categories.getMaxCategoryPosition() + 1, customCategoryText, "c_custom");
            categories.addCategory(newCategory);

            // The dialog is dismissed only after the category is saved. Every failure path above
            // returns with the dialog still open.
            dialog.dismiss();
            refreshCategories();
        }

    }

    /**
     * Positive-button handler for dialog 5. It runs the same checks as AddCategoryListener, but
     * closes without changes when the text equals editName.
     */
    public class EditCategoryListener implements View.OnClickListener
    {
        private AlertDialog dialog;
        private EditText nameTextEdit;

        EditCategoryListener(AlertDialog dlg)
        {
            dialog = dlg;
            nameTextEdit = (EditText) dialog.findViewById(R.id.add_category_dialog_name);
        }

        @Override
        public void onClick(View aView)
        {
            /* check the name of the category for validity :
             * 1 - name cannot be empty
             * 2 - name should be unique (there should be no other category with the same name)
             */

            String categoryName = nameTextEdit.getText().toString().trim();

            // is the category name the same as the original category name ?
            if (categoryName.equals(editName))
            {
                // yes, nothing to do
                dialog.dismiss();
                return;
            }

            if ((categoryName == null) || (categoryName.equals("")))
            {
                // item is empty
                showDialog(3);
                return;
            }

            // check that the category name does not exists
            if (!categories.categoryNameUnused(categoryName))
            {
                // category with this name is already exists
                showDialog(2);
                return;
            }

            // this is done to make this category name unique and also to be identifiable
            String categoryDescription = categoryName + " ";

            // check that the category description does not exists
            if (!categories.categoryNameUnused(categoryDescription))
            {
                // category with this description is already exists
                showDialog(2);
                return;
            }

            // Renames the category at the list position recorded in editIndex, using the
            // space-suffixed form like new categories do.
            categories.renameCustomCategory(editIndex, categoryDescription);

            dialog.dismiss();
            refreshCategories();
        }

    }

    /**
     * Positive-button handler for dialog 6. parsedValue is shared state: parseValue writes it, and
     * save reads it to scale the unit. EditUnitListener reuses the field lookups and parseValue.
     */
    public class AddUnitListener implements View.OnClickListener
    {
        protected AlertDialog dialog;
        protected EditText nameField;
        protected EditText valueField;
        protected EditText abbreviationField;
        protected Context context;
        protected Spinner referenceSpinner;
        protected CheckBox suggestionCheckBox;
        protected double parsedValue;

        AddUnitListener(AlertDialog dlg, Context con)
        {
            dialog = dlg;
            context = con;
            nameField = (EditText) dialog.findViewById(R.id.add_unit_dialog_unit_name);
            abbreviationField = (EditText) dialog.findViewById(R.id.add_unit_dialog_unit_abbreviation);
            valueField = (EditText) dialog.findViewById(R.id.add_unit_dialog_reference_value);
            referenceSpinner = (Spinner) dialog.findViewById(R.id.add_unit_dialog_reference_combobox);
            suggestionCheckBox = (CheckBox) dialog.findViewById(R.id.send_suggestion_check_box);
        }

        /**
         * Returns true only for a finite positive number, left in parsedValue. Null or empty
         * input, text that neither parses nor evaluates, zero, negatives, NaN, the infinities,
         * Double.MAX_VALUE and Double.MIN_VALUE all return false.
         */
        protected boolean parseValue(String value)
        {
            if (value == null)
            {
                // value is empty
                parsedValue = 0.0;
                return false;
            }

            if (value.equals(""))
            {
                // value is empty
                parsedValue = 0.0;
                return false;
            }

            // Accepts a decimal comma. For example, "1,5" becomes "1.5" and parses to 1.5.
            value = value.replace(',', '.');

            try
            {
                parsedValue = Double.parseDouble(value);
            }
            catch (NumberFormatException nfe)
            {
                // not a plain number, try to evaluate it as an expression
                ExpressionNode enode = new ExpressionNode();
                // A one-element array serves as an out parameter for the expression evaluator's
                // error flag.
                boolean[] invalidNumber = new boolean[1];

                parsedValue = enode.evaluateExpression(value, invalidNumber);

                if (invalidNumber[0]) return false;
            }

            // Double.MIN_VALUE is the smallest positive double, so it is tested separately. The <
            // 0.0 test then rejects negative results.
            if ((parsedValue == 0.0) || (parsedValue == Double.MAX_VALUE) || (parsedValue == Double.MIN_VALUE) || Double.isNaN(parsedValue)
                    || (parsedValue == Double.NEGATIVE_INFINITY) || (parsedValue == Double.POSITIVE_INFINITY)
                    || (parsedValue < 0.0))
            {
                // invalid number
                return false;
            }

            return true;
        }

        /**
         * Validates the name, builds a CurrencyRate and saves it to the current category. On each
         * failure it shows the matching alert and returns false, so onClick keeps the dialog open.
         */
        protected boolean save(String unitName, String unitAbbreviation, String value, boolean referenceUnit, int valueSpinnerPosition, boolean sendSuggestion)
        {
            // Do some checks on the unit name
            // 1 - the unit is must not be empty
            // 2 - the unit name must not already exists in the category
            if (unitName == null)
            {
                // item is empty
                showDialog(7);
                return false;
            }

            if (unitName.equals(""))
            {
                // item is empty
                showDialog(7);
                return false;
            }

            // The name is rejected with dialog 8 whenever unitNameUnused returns false. Both the
            // plain name and the name with a trailing space are tested.
            if (!categories.unitNameUnused(categoryIndex, unitName))
            {
                // item is already exists
                showDialog(8);
                return false;
            }

            // The unit is stored under the space-suffixed name, in the same way as categories.
            unitName = unitName + " ";

            if (!categories.unitNameUnused(categoryIndex, unitName))
            {
                // item is already exists
                showDialog(8);
                return false;
            }

            if (unitAbbreviation == null)
            {
                // abbreviation is not specified
                unitAbbreviation = "";
            }

            // Reset so that no value from an earlier click or parse carries over.
            parsedValue = 0.0;
            CurrencyRate unitRate = null;

            if (referenceUnit == false)
            {
                // try to retrieve the unit value
                if (parseValue(value) == false)
                {
                    showDialog(9);
                    return false;
                }

                // The unit at the chosen spinner position serves as the template. Its fields are
                // rewritten below, and the value the user typed is scaled by this unit's value.
                unitRate = categories.getUnit(valueSpinnerPosition);
                if (unitRate == null) return false;
            }
            else
            {
                // first item is always the reference
                parsedValue = 1.0;

                // A first unit in an empty category is built with value 1.0, against which later
                // units are scaled.
                unitRate = new CurrencyRate(0, "", "", parsedValue, 0.0, false, false, false, 0);
            }

            // The id and name are read before setId(0) and setName overwrite them, so the new unit
            // keeps a link to the unit it was defined from.
            unitRate.setReferenceId(unitRate.getId());
            // The chosen unit's name becomes the Origin, read before setName replaces it.
            unitRate.setOrigin(unitRate.getName());
            unitRate.setName(unitName);
            // For example, typing 1000 against a unit whose value is 0.001 stores 1000 × 0.001 =
            // 1.0.
            unitRate.setValue(parsedValue * unitRate.getValue());
            unitRate.setAbbreviation(unitAbbreviation);
            unitRate.setPredefined(false);
            unitRate.setCustom(true);
            unitRate.setId(0);
            // Placed after the highest existing position in the category.
            unitRate.setRank(categories.getMaxUnitPosition(categoryIndex) + 1);

            categories.saveUnit(categoryIndex, unitRate);

            // The suggestion receives the saved rate together with the raw typed number and the
            // category name.
            if (sendSuggestion)
            {
                Suggestion suggestion = new Suggestion(context, unitRate, parsedValue, categoryIndex, categories.categoryName(categoryIndex));
                categories.submitSuggestion(suggestion);
            }

            return true;
        }

        @Override
        public void onClick(View aView)
        {
            /* check the name of the unit for validity :
             * 1 - name cannot be empty
             * 2 - name should be unique (there should be no other unit with the same name)
             */

            String unitName = nameField.getText().toString().trim();
            String unitAbbreviation = abbreviationField.getText().toString().trim();
            String value = valueField.getText().toString().trim();

            // Matches the prepare step: with no units to reference, the value text and spinner
            // position are ignored and the new unit becomes the reference.
            boolean referenceUnit = referenceSpinner.getCount() == 0 ? true : false;
            int position = referenceSpinner.getSelectedItemPosition();
            boolean sendSuggestion = suggestionCheckBox.isChecked();

            // The preference is written only when the checkbox differs from the stored value.
            boolean currentSendSuggestion = settings.getSendSuggestions();
            if (currentSendSuggestion != sendSuggestion)
            {
                settings.setSendSuggestions(sendSuggestion);
            }

            if (save(unitName, unitAbbreviation, value, referenceUnit, position, sendSuggestion) == true)
            {
                dialog.dismiss();
                refreshItems();
            }
        }
    }

    /**
     * Handler for dialog 11. It reuses AddUnitListener's field lookups and parseValue, but
     * rewrites an existing unit instead of adding one.
     */
    public class EditUnitListener extends AddUnitListener
    {
        EditUnitListener(AlertDialog dlg, Context con)
        {
            super(dlg, con);
        }

        /**
         * Compares the input with the values captured in onPrepareDialog. With nothing changed it
         * returns true, so the dialog closes without a write.
         */
        @Override
        protected boolean save(String unitName, String unitAbbreviation, String value, boolean referenceUnit, int valueSpinnerPosition, boolean sendSuggestion)
        {
            boolean nameChanged = false;
            boolean abbreviationChanged = false;
            boolean valueChanged = false;
            boolean referenceChanged = false;

            // check for any changes
            if (unitName.equals(editName) == false) nameChanged = true;

            if (unitAbbreviation.equals(editAbbreviation) == false) abbreviationChanged = true;

            if (referenceUnit == true)
            { // reference unit, just check for the abbreviation

                if ((nameChanged == true) || (abbreviationChanged == true))
                {
                    // going to edit the unit
                }
                else
                {
                    // no changes
                    return true;
                }
            }
            else
            { // not a reference unit

                // The value is compared as text against editValue.
                if (value.equals(editValue) == false) valueChanged = true;

                // editReferencePosition is -1 when no matching unit was found, so any selection then counts
                // as a change.
                if (valueSpinnerPosition != editReferencePosition) referenceChanged = true;

                if ((nameChanged == true) || (abbreviationChanged == true) || (valueChanged == true) || (referenceChanged == true))
                {
                    // going to edit the unit
                }
                else
                {
                    // no changes
                    return true;
                }
            }

            // Do some checks on the unit name
            // 1 - the unit is must not be empty
            // 2 - the unit name must not already exists in the category
            if (unitName == null)
            {
                // item is empty
                showDialog(7);
                return false;
            }

            if (unitName.equals(""))
            {
                // item is empty
                showDialog(7);
                return false;
            }

            // The uniqueness checks run only when the name changed. An unchanged name would
            // otherwise match the unit's own entry and be rejected.
            if (unitName.equals(editName) == false)
            {
                if (categories.unitNameUnused(categoryIndex, unitName) == false)
                {
                    // item is already exists
                    showDialog(8);
                    return false;
                }

                if (categories.unitNameUnused(categoryIndex, unitName + " ") == false)
                {
                    // item is already exists
                    showDialog(8);
                    return false;
                }
            }

            if (unitAbbreviation == null)
            {
                // abbreviation is not specified
                unitAbbreviation = "";
            }

            // Stored in the space-suffixed form, like newly added units.
            unitName = unitName + " ";

            parsedValue = 0.0;
            CurrencyRate currencyRate = null;

            if (referenceUnit == false)
            {
                // try to retrieve the unit value
                if (parseValue(value) == false)
                {
                    showDialog(9);
                    return false;
                }

                // editedPosition is the edited unit's own spinner position, so choosing it as the
                // reference would define the unit in terms of itself.
                if (valueSpinnerPosition == editedPosition)
                {
                    showDialog(12);
                    return false;
                }

                // edit the selected unit
                currencyRate = categories.getUnit(editedPosition);

                CurrencyRate referenceRate = categories.getUnit(valueSpinnerPosition);
                if ((currencyRate == null) || (referenceRate == null)) return false;

                currencyRate.setName(unitName);
                currencyRate.setAbbreviation(unitAbbreviation);
                // For example, typing 2 against a reference unit of value 0.5 stores 2 × 0.5 =
                // 1.0.
                currencyRate.setValue(parsedValue * referenceRate.getValue());
                currencyRate.setInverse(referenceRate.isInverse());
                currencyRate.setOffset(referenceRate.getValueShift());
                currencyRate.setReferenceId(referenceRate.getId());
                currencyRate.setOrigin(referenceRate.getName());
            }
            else
            {
                // In the reference case the unit at spinner position 0 is rewritten with value
                // 1.0, no inverse and no offset, and its rank is set to 1.
                currencyRate = categories.getUnit(0);
                if (currencyRate == null) return false;

                // first item is always the reference
                parsedValue = 1.0;

                currencyRate.setName(unitName);
                currencyRate.setAbbreviation(unitAbbreviation);
                currencyRate.setValue(parsedValue);
                currencyRate.setInverse(false);
                currencyRate.setOffset(0.0);
                currencyRate.setRank(1);
            }

            // The result goes back to the list position that was long-pressed, in the current
            // category.
            categories.replaceUnit(categoryIndex, editIndex, currencyRate);

            if (sendSuggestion)
            {
                Suggestion suggestion = new Suggestion(context, currencyRate, parsedValue, categoryIndex, categories.categoryName(categoryIndex));
                categories.submitSuggestion(suggestion);
            }

            return true;
        }

        @Override
        public void onClick(View aView)
        {
            String unitName = nameField.getText().toString().trim();
            String unitAbbreviation = abbreviationField.getText().toString().trim();
            String value = valueField.getText().toString().trim();

            // Uses <= 1, not == 0, because the edited unit itself fills the adapter when it is the
            // only unit. This matches the getCount() == 1 test in onPrepareDialog.
            boolean referenceUnit = referenceSpinner.getCount() <= 1 ? true : false;
            int position = referenceSpinner.getSelectedItemPosition();
            boolean sendSuggestion = suggestionCheckBox.isChecked();

            boolean currentSendSuggestion = settings.getSendSuggestions();
            if (currentSendSuggestion != sendSuggestion)
            {
                settings.setSendSuggestions(sendSuggestion);
            }

            if (save(unitName, unitAbbreviation, value, referenceUnit, position, sendSuggestion) == true)
            {
                dialog.dismiss();
                refreshItems();
            }
        }
    }
}
