/*
 * Shows the unit categories as a list, or skips straight to the conversion screen when the
 * settings turn the separate category screen off. onCreate reads the settings and builds the
 * adapter through UnitConverter. A click on a row opens ConvertActivity, while the last row or a
 * menu item flips the stored favourites-only flag. The field showingMore holds the flag value the
 * current adapter was built with, so toggleShowMore and onResume rebuild the list only when the
 * stored setting differs from it. onCreate also shows a usage hint and a rate prompt based on the
 * run counter.
 */
package com.syrevan.ucp_universal;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syrevan.ucp.R;

/**
 * Activity that shows the list of categories
 *
 */
public class CategoryActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {
	
    private ListView categoryListView;
    private UnitConverter unitData;

    private AppSettings settings;

    private MenuItem showMoreLessItem;

    /**
     * After onCreate this holds only the remainder below 1000 of the value returned by
     * checkLanguageVersion.
     */
    private int expandLimit = 15;
    /**
     * True when the value from checkLanguageVersion is 1000 or more; it decides whether the last
     * list row and the menu item act as the show more/less toggle.
     */
    private boolean hasMoreToggle = false;

    /**
     * The favourites-only value that the adapter now in categoryListView was built from.
     */
    private boolean showingMore;

    /**
     * Needs showMoreLessItem, which is set only in onCreateOptionsMenu. Without the toggle the
     * item is hidden rather than relabelled.
     */
    private void updateShowMoreItem(boolean showingMore)
    {
        if (hasMoreToggle)
        {
            if (showingMore)
            {
                showMoreLessItem.setIcon(R.drawable.ic_action_remove_items);
                showMoreLessItem.setTitle(R.string.menu_hide_title);
            }
            else
            {
                showMoreLessItem.setIcon(R.drawable.ic_action_add_items);
                showMoreLessItem.setTitle(R.string.menu_show_title);
            }
        }
        else
        {
            showMoreLessItem.setVisible(false);

        }
    }

    private void toggleShowMore()
    {
        // Flips the stored setting first, so the value read back on the next line is the new one.
        boolean showingMore = !settings.getShowFavouriteOnly();
        settings.setShowFavouriteOnly(showingMore);
        if (showingMore != this.showingMore)
        {
            // The assignment inside the call updates the field to the new flag before the adapter
            // is built with it.
            CategoryListAdapter listAdapter = unitData.setupCategoryList(this.showingMore = settings.getShowFavouriteOnly());
            listAdapter.setShowToggle(hasMoreToggle);
            listAdapter.setShowSearch(false);
            listAdapter.setShowHidden(settings.getShowFavouriteOnly());
            categoryListView.setAdapter(listAdapter);
        }

        // Runs even when the list was not rebuilt, so the menu icon and title always follow the
        // stored flag.
        updateShowMoreItem(showingMore);
    }

    /**
     *  Sets up the category list, or goes straight to the convert screen
     *  when categories are not shown on a separate screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new AppSettings(this);
        // The run counter only goes up on a fresh start, so rotations and other recreations with
        // saved state do not count as runs.
        if (savedInstanceState == null) settings.setRunNo(settings.getRunNo()+1);
        settings.upgradeSettings();

        String dbLocale = settings.getDatabaseLocale();
        String preferredLocale = LocalizedNames.resolveLanguage(dbLocale);
        expandLimit = UnitConverter.checkLanguageVersion(this, preferredLocale);

        // The returned value carries two things: for example, 1015 gives hasMoreToggle true and
        // expandLimit 15, and 15 gives false and 15.
        hasMoreToggle = expandLimit/1000 > 0;
        expandLimit = expandLimit % 1000;

        if (!settings.getSeparateCategoryScreen())
        {
            // don't run the Category activity screen, go straight to Convert screen
            settings.setHiddenOverride(false);
            // finish() removes this activity, so Back from the convert screen does not return to
            // an empty category screen, and the list fields below stay unset.
            startActivity(new Intent(getApplicationContext(), ConvertActivity.class));
            finish();
        }
        else
        {
            applyTheme(settings.getBackgroundColor());
            setContentView(R.layout.category_activity);

            unitData = new UnitConverter(this, 0);
            CategoryListAdapter listAdapter = unitData.setupCategoryList(showingMore = settings.getShowFavouriteOnly());
            listAdapter.setShowToggle(hasMoreToggle);
            listAdapter.setShowSearch(false);
            listAdapter.setShowHidden(settings.getShowFavouriteOnly());

            categoryListView = (ListView) findViewById(R.id.category_list_view);
            categoryListView.setAdapter(listAdapter);
            categoryListView.setOnItemClickListener(this);

            // A negative index means the saved category is not in the current list, and then no
            // row is preselected.
            int selected = unitData.indexOfCategoryName(settings.getSelectedCategory());
            if (selected >= 0) categoryListView.setSelection(selected);

            // The hint is shown on runs 6 through 15 inclusive.
            if ((settings.getRunNo() > 5) &&
                    (settings.getRunNo() <= 15))
            {
                TextView hintTextView = (TextView)findViewById(R.id.category_hint_text_view);
                hintTextView.setVisibility(View.VISIBLE);
            }

            Configuration config = getResources().getConfiguration();
            // The prompt comes on runs 10, 15, 20 and so on, only while the user has not turned it
            // off, only on a fresh start, and only on small, normal or large screens. Extra-large
            // and undefined sizes skip it.
            if ((settings.getRunNo() % 5) ==0 && settings.getRunNo() >= 10 && settings.getShowRateApp() && savedInstanceState == null)
                if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
                        (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                                == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                        (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                                == Configuration.SCREENLAYOUT_SIZE_SMALL
                        ) showDialog(1);
        }
     }

    /**
     * Builds dialog 1, the rate prompt started through showDialog in onCreate. Any other id gives
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 1:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getResources().getString(R.string.app_rate_title));
                builder.setMessage(getResources().getString(R.string.app_rate_message));
                // Not cancelable, so the user must pick one of the three buttons.
                builder.setCancelable(false);

                builder.setPositiveButton(getResources().getString(R.string.app_rate_rate), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The prompt is turned off before the link is opened, so it stays off even
                        // if nothing can open the link.
                        settings.setShowRateApp(false);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(getResources().getString(R.string.market_link)));
                        try
                        {
                            startActivity(browserIntent);
                        }
                        catch (android.content.ActivityNotFoundException anfe) {}
                    }
                });

                builder.setNeutralButton(getResources().getString(R.string.app_rate_dont), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        settings.setShowRateApp(false);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.app_rate_later), new DialogInterface.OnClickListener()
                {
                    // "Later" leaves showRateApp set, so the prompt comes back on the next
                    // qualifying run.
                    public void onClick(DialogInterface dialog, int which){}
                });

                return builder.create();
            }
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_categories, menu);

        showMoreLessItem = menu.findItem(R.id.show_more_less_cat);
        // The item is labelled from the stored setting, because toggleShowMore may have changed it
        // since the list was built.
        updateShowMoreItem(settings.getShowFavouriteOnly());


        return true;
    }

    /**
     * Toggles the extra categories when the last row is clicked, otherwise
     * opens the conversion activity with the chosen category.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == categoryListView)
        {
            // With the toggle on, the last row is the show more/less entry and not a category, so
            // it never opens the convert screen.
            if ((position==categoryListView.getCount()-1)&&(hasMoreToggle)) toggleShowMore();
            else
            {
                // The row position is looked up in the same unitData that built the adapter, so
                // positions line up with its category list.
                settings.setSelectedCategory(unitData.getCategoryNameAt(position));
                settings.setHiddenOverride(false);
                final Intent unitsActivityIntent = new Intent(getApplicationContext(),
                        ConvertActivity.class);
                // The extra key is the package prefix joined to a string resource, and
                // ConvertActivity must read the same key to learn it was opened from this screen.
                unitsActivityIntent.putExtra("com.syrevan.ucp" + getResources().getString(R.string.separate_activities_extra), true);

                startActivity(unitsActivityIntent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.search_cat: {
                final Intent searchActivityIntent = new Intent(this, SearchActivity.class);
                startActivity(searchActivityIntent);
                return true;
            }
            case R.id.manage_cat: {
                final Intent manageActivityIntent = new Intent(this, ManageActivity.class);
                startActivity(manageActivityIntent);
                return true;
            }
            case R.id.preferences_cat: {
                final Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
                startActivity(preferencesIntent);
                return true;
            }

            case R.id.custom_units_cat: {
                final Intent customUnitsIntent = new Intent(this, CustomActivity.class);
                startActivity(customUnitsIntent);
                return true;
            }

            case R.id.show_more_less_cat: {
                toggleShowMore();
                return true;
            }

            case R.id.rate_app_cat: {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getResources().getString(R.string.market_link)));
                try
                {
                    startActivity(browserIntent);
                }
                catch (android.content.ActivityNotFoundException anfe) {}
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override 
    protected void onResume()
    {
        super.onResume();
        // Rebuilds the list only if the stored flag no longer matches the one the adapter was
        // built with, for example after it was changed elsewhere while this screen was in the
        // background.
        if (showingMore != settings.getShowFavouriteOnly())
        {
            CategoryListAdapter listAdapter = unitData.setupCategoryList(showingMore = settings.getShowFavouriteOnly()); 
            listAdapter.setShowToggle(hasMoreToggle);
            listAdapter.setShowSearch(false);
            listAdapter.setShowHidden(settings.getShowFavouriteOnly());
            categoryListView.setAdapter(listAdapter);
        }
    } // onResume

    @Override
    protected void onStart()
    {
        super.onStart();
    } // onStart

    @Override
    protected void onStop() 
    {
        super.onStop();
    } // onStop
}
