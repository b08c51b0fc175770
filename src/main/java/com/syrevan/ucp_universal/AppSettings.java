/*
 * Wraps the application's default SharedPreferences in typed getters and setters, one pair per
 * setting, and each setter commits before it returns. Several settings are kept as strings of
 * small integers, and their getters and setters replace unknown values with a fallback.
 * upgradeSettings reads every setting through its getter and writes it back through its setter,
 * which rewrites stored values in the form the getters accept. It also remaps a few older values
 * and then records a revision number, so later calls return at once.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {
    /**
     * The one preference store behind every accessor; because it is the context's default store,
     * any other code using that default store sees the same keys.
     */
    private SharedPreferences preferences;

    public AppSettings(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ── public methods ────────────────────────────────────────────────────────

    public String getSelectedCategory() {
        // Empty string when no category has been saved.
        return preferences.getString("selectedCategory", "");
    }

    public void setSelectedCategory(String selectedCategory) {
        // Each setter opens its own editor and calls commit, which writes synchronously, so the
        // new value can be read back as soon as the setter returns.
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString("selectedCategory", selectedCategory);
        preferenceEditor.commit();
    }

    /**
     * The key holds the inverse of the setting: the getter negates the stored flag and the setter
     * negates before storing. A missing key (default true) therefore reads as false, and a round
     * trip through both leaves the stored flag unchanged.
     */
    public boolean getShowFavouriteOnly() {
        return !preferences.getBoolean("showFavouriteOnly", true);
    }

    public void setShowFavouriteOnly(boolean showFavouriteOnly) {
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean("showFavouriteOnly", !showFavouriteOnly);
        preferenceEditor.commit();
    }

    /**
     * screenLayout holds a two-bit value as a string: 1 is wide only, 2 is narrow only, 3 is both,
     * and 3 is the default. Every value except "2" counts as wide, including unrecognised strings.
     */
    public boolean isScreenLayoutWide() {
        return !preferences.getString("screenLayout", "3").equals("2");
    }

    public void setScreenLayoutNarrow(boolean layoutNarrow) {
        // Rebuilds the value from the stored wide bit (1 for "1" or "3") plus 2 when narrow is
        // requested; for example, stored "3" with layoutNarrow false gives 1, so "1" is saved.
        int screenLayoutNum = 0;
        String screenLayout = preferences.getString("screenLayout", "3");
        if (screenLayout.equals("1") || screenLayout.equals("3")) {
            screenLayoutNum += 1;
        }
        if (layoutNarrow) {
            screenLayoutNum += 2;
        }

        // When both bits would be clear, wide is forced on, so only "1", "2" or "3" is ever
        // written; for example, stored "2" with layoutNarrow false becomes "1".
        if (screenLayoutNum == 0) {
            screenLayoutNum = 1;
        }

        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString("screenLayout", String.valueOf(screenLayoutNum));
        preferenceEditor.commit();
    }

    public boolean isScreenLayoutNarrow() {
        // Narrow is on for "2" and "3" only; an unrecognised string reads as not narrow.
        String screenLayout = preferences.getString("screenLayout", "3");
        return screenLayout.equals("2") || screenLayout.equals("3");
    }

    public void setScreenLayoutWide(boolean layoutWide) {
        // Keeps the stored narrow bit (2) and adds 1 when wide is requested. Stored "1" with
        // layoutWide false gives 0, which the check below turns back into 1, so wide cannot be
        // switched off while narrow is off.
        int screenLayoutNum = 0;
        String screenLayout = preferences.getString("screenLayout", "3");
        if (screenLayout.equals("2") || screenLayout.equals("3")) {
            screenLayoutNum += 2;
        }
        if (layoutWide) {
            screenLayoutNum += 1;
        }

        if (screenLayoutNum == 0) {
            screenLayoutNum = 1;
        }

        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString("screenLayout", String.valueOf(screenLayoutNum));
        preferenceEditor.commit();
    }

    public int getSortUnits() {
        int sortUnits = 1;
        String prefDefault = Integer.toString(sortUnits);
        String pref = preferences.getString("sortUnits", prefDefault);
        // Only the string "2" selects 2; a missing key or any other string yields 1.
        if (pref.equals(Integer.toString(2))) {
            sortUnits = 2;
        }

        return sortUnits;
    }

    public void setSortUnits(int sortUnits) {
        String pref;
        // Any value other than 2 is stored as "1", which is what the getter would read back
        // anyway.
        if (sortUnits == 2) {
            pref = Integer.toString(2);
        }
        else {
            pref = Integer.toString(1);
        }

        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString("sortUnits", pref);
        preferenceEditor.commit();
    }

    public boolean getShowAbbreviations() {
        return preferences.getBoolean("showAbbreviations", true);
    }

    public void setShowAbbreviations(boolean showAbbreviations) {
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean("showAbbreviations", showAbbreviations);
        preferenceEditor.commit();
    }

    public boolean getSeparateCategoryScreen() {
        return preferences.getBoolean("separateCategoryScreen", true);
    }

    public void setSeparateCategoryScreen(boolean separateCategoryScreen) {
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean("separateCategoryScreen", separateCategoryScreen);
        preferenceEditor.commit();
    }

    public int getFormatType() {
        String prefDefault = Integer.toString(0);
        String pref = preferences.getString("formatType", prefDefault);
        int formatType = 0;
        // Accepts "0" to "3"; anything else, including a missing key, yields 0.
        if (pref.equals(Integer.toString(2))) {
            formatType = 2;
        }
        else {
            if (pref.equals(Integer.toString(1))) {
                formatType = 1;
            }
            else {
                if (pref.equals(Integer.toString(3))) {
                    formatType = 3;
                }
            }
        }

        return formatType;
    }

    public void setFormatType(int formatType) {
        int formatTypeNum = 0;

        // Values outside 0 to 3 are stored as "0".
        if (formatType == 2 || formatType == 0 || formatType == 1 || formatType == 3) {
            formatTypeNum = formatType;
        }

        String pref = Integer.toString(formatTypeNum);

        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString("formatType", pref);
        preferenceEditor.commit();
    }

    public int getFormatPrecision() {
        // Kept as a string; parsed values outside 2 to 10 fall back to 10, so a stored "1" reads
        // as 10.
        Integer formatPrecision = Integer.valueOf(preferences.getString("formatPrecision", "10"));
        if (formatPrecision == null ||
            formatPrecision < 2 ||
            formatPrecision > 10) {
            formatPrecision = 10;
        }

        return formatPrecision;
    }

    public void setFormatPrecision(int formatPrecision) {
        // Out-of-range precision is replaced by 10 before saving, matching the getter's fallback.
        if (formatPrecision < 2 || formatPrecision > 10) {
            formatPrecision = 10;
        }

        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString("formatPrecision", String.valueOf(formatPrecision));
        preferenceEditor.commit();
    }

    public int getCurrencySource() {
        Integer currencySourceNum = 0;
        String pref = preferences.getString("currencySource", "0");
        currencySourceNum = Integer.valueOf(pref);
        // Values outside 0 to 2 read as 0.
        if (currencySourceNum == null ||
            currencySourceNum < 0 ||
            currencySourceNum > 2) {
            currencySourceNum = 0;
        }

        return currencySourceNum;
    }

    public void setCurrencySource(int currencySource) {
        int currencySourceNum = 0;

        // Values outside 0 to 2 are saved as 0.
        if (currencySource < 0 || currencySource > 2) {
            currencySourceNum = 0;
        }
        else {
            currencySourceNum = currencySource;
        }

        String pref = String.valueOf(currencySourceNum);
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString("currencySource", pref);
        preferenceEditor.commit();
    }

    public String getCurrencyRatesInfo() {
        return preferences.getString("currencyRatesInfo", "");
    }

    public void setCurrencyRatesInfo(String currencyRatesInfo) {
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString("currencyRatesInfo", currencyRatesInfo);
        preferenceEditor.commit();
    }

    public int getRunNo() {
        // Stored as an int, unlike the string-encoded numbers above; missing means 0.
        return preferences.getInt("runNo", 0);
    }

    public void setRunNo(int runNo) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putInt("runNo", runNo);
        prefEditor.commit();
    }

    public String getDatabaseLocale() {
        return preferences.getString("databaseLocale", "");
    }

    public void setDatabaseLocale(String databaseLocale) {
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString("databaseLocale", databaseLocale);
        preferenceEditor.commit();
    }

    public boolean getShowRateApp() {
        return preferences.getBoolean("showRateApp", true);
    }

    public void setShowRateApp(boolean showRateApp) {
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean("showRateApp", showRateApp);
        preferenceEditor.commit();
    }

    public boolean getHiddenOverride() {
        return preferences.getBoolean("hiddenOverride", false);
    }

    public void setHiddenOverride(boolean hiddenOverride) {
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean("hiddenOverride", hiddenOverride);
        preferenceEditor.commit();
    }

    public int getBackgroundColor() {
        // A missing key reads as 2, but a stored value outside 0 to 2 falls back to 0 rather than
        // to that default.
        Integer backgroundColor = Integer.valueOf(preferences.getString("backgroundColor", "2"));
        if (backgroundColor == null ||
            backgroundColor < 0 ||
            backgroundColor > 2) {
            backgroundColor = 0;
        }

        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        int backgroundColorNum = 0;
        // Out-of-range colours are stored as 0.
        if (backgroundColor < 0 || backgroundColor > 2) {
            backgroundColorNum = 0;
        }
        else {
            backgroundColorNum = backgroundColor;
        }

        String pref = String.valueOf(backgroundColorNum);
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString("backgroundColor", pref);
        preferenceEditor.commit();
    }

    public boolean getSendSuggestions() {
        return preferences.getBoolean("sendSuggestions", true);
    }

    public void setSendSuggestions(boolean sendSuggestions) {
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean("sendSuggestions", sendSuggestions);
        preferenceEditor.commit();
    }

    /*
        Fix any settings which have changed their type etc. between old and new app versions.
    */
    public void upgradeSettings() {
        // Revision written by the last completed upgrade, 0 if none has completed; any value of 5
        // or more means the settings are already in their current form.
        int firstRunRevision = preferences.getInt("firstRunRevision", 0);
        int latestFirstRunRevision = 5;

        if (firstRunRevision >= latestFirstRunRevision) {
            return;
        }

        // Each getter/setter pair below writes the setting back in normalised form. Missing keys
        // get their defaults written explicitly, and out-of-range values are replaced by the
        // getter's fallback.
        String selectedCategory = getSelectedCategory();
        setSelectedCategory(selectedCategory);

        boolean showFavouriteOnly = getShowFavouriteOnly();
        setShowFavouriteOnly(showFavouriteOnly);

        int sortUnits = getSortUnits();
        setSortUnits(sortUnits);

        boolean showAbbreviations = getShowAbbreviations();
        setShowAbbreviations(showAbbreviations);

        // Wide is rewritten before narrow, and each setter keeps the other bit. So "1", "2" and
        // "3" stay as they are, while an unrecognised string ends as "1" (wide reads true, then
        // narrow reads false).
        boolean screenLayoutWide = isScreenLayoutWide();
        setScreenLayoutWide(screenLayoutWide);

        boolean screenLayoutNarrow = isScreenLayoutNarrow();
        setScreenLayoutNarrow(screenLayoutNarrow);

        boolean separateCategoryScreen = getSeparateCategoryScreen();
        setSeparateCategoryScreen(separateCategoryScreen);

        int formatType = getFormatType();
        setFormatType(formatType);

        int formatPrecision = getFormatPrecision();
        setFormatPrecision(formatPrecision);

        // Read raw rather than through getCurrencySource, because that getter would turn 3 into 0
        // before the remap below could see it.
        Integer currencySource = Integer.valueOf(preferences.getString("currencySource",  "0"));
        // Settings from revision 3 or earlier allow 0 to 3 and are remapped: 3 becomes 2 and 2
        // becomes 0, while 0 and 1 are kept. A stored "3" is therefore saved as "2".
        if (firstRunRevision <= 3) {
            if (currencySource == null ||
                currencySource < 0 ||
                currencySource > 3) {
                currencySource = 0;
            }
            if (currencySource == 3) {
                currencySource = 2;
            }
            else {
                if (currencySource == 2) {
                    currencySource = 0;
                }
            }
        } else {
            // Revision 4 settings already use 0 to 2 and are only range-checked.
            if (currencySource == null ||
                currencySource < 0 ||
                currencySource > 2) {
                currencySource = 0;
            }
        }
        setCurrencySource(currencySource);

        String currencyRatesInfo = getCurrencyRatesInfo();
        setCurrencyRatesInfo(currencyRatesInfo);

        String locale = getLocale();
        setLocale(locale);

        String databaseLocale = getDatabaseLocale();
        setDatabaseLocale(databaseLocale);

        boolean showRateApp = getShowRateApp();
        setShowRateApp(showRateApp);

        boolean hiddenOverride = getHiddenOverride();
        setHiddenOverride(hiddenOverride);

        // Read raw, like the currency source, so the remap below sees the stored value; a missing
        // key becomes 2.
        Integer backgroundColor = Integer.valueOf(preferences.getString("backgroundColor", "2"));
        if (backgroundColor == null ||
                backgroundColor < 0 ||
                backgroundColor > 2) {
            backgroundColor = 0;
        }

        if (firstRunRevision <= 4) {
            if (backgroundColor == 1) {// Revisions up to 4 map background 1 to 2.
                backgroundColor = 2;
            }
        }

        setBackgroundColor(backgroundColor);

        boolean sendSuggestions = getSendSuggestions();
        setSendSuggestions(sendSuggestions);

        // The revision is written last, so if any step above throws, the marker stays at its old
        // value and the whole upgrade runs again on the next call.
        firstRunRevision = latestFirstRunRevision;
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putInt("firstRunRevision", firstRunRevision);
        preferenceEditor.commit();
    }
    // ── private methods ───────────────────────────────────────────────────────

    private String getLocale() {
        // Private and used only by upgradeSettings in this class, which writes the locale back
        // like the other settings.
        return preferences.getString("locale", "");
    }

    private void setLocale(String locale) {
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString("locale", locale);
        preferenceEditor.commit();
    }
}
