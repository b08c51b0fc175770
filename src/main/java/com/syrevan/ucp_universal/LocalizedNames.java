/*
 * Builds two lookup tables from Android string resources when constructed, both keyed by the same
 * category identifiers such as "c_length": one holds each category's display name, the other a
 * per-category unit text. The resources come from the given context, or from a copy of its
 * configuration switched to a caller-supplied locale, so the text follows whichever language was
 * chosen when the object was made. After construction the tables are only read, through
 * getCategoryName and getCategoryDescription, which return null for keys that were never loaded.
 * Two static helpers turn a stored language code into an effective language (an empty code means
 * the system language) and into a small integer index.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.syrevan.ucp.R;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The constructor is the only code shown that writes the tables, so to show names in a different
 * locale you build a new instance.
 */
public class LocalizedNames {
    /**
     * Maps each category key to its localized display name. The map keys repeat the resource names
     * exactly, so adding a category means adding both the string resource and a put here, with the
     * same spelling.
     */
    private Hashtable<String, String> categoryStrings;
    /**
     * Maps category keys to the matching "u_" resource text. It holds the same keys as
     * categoryStrings plus "c_custom", so a key lookup here can succeed where the same lookup in
     * categoryStrings returns null.
     */
    private Hashtable<String, String> unitStrings;

    /**
     * Package-private, so only code in this package creates it. Every string is read once, here,
     * so later lookups never touch Resources, and a locale change needs a new instance. Passing
     * null for customLocale keeps the context's current language.
     */
    LocalizedNames(Context context, Locale customLocale) {

        // Only the unit section assigns key before each put; the category section passes literals
        // directly.
        String key;
        categoryStrings = new Hashtable<String, String>();
        unitStrings = new Hashtable<String, String>();

        // A null locale uses the context's own resources as they are. Any other locale goes
        // through getLocalizedResources, so every getString below resolves in that language. For
        // example, Locale("de") yields the German values if the app provides them.
        Resources resources;
        if (customLocale == null)
            resources = context.getResources();
        else
            resources = getLocalizedResources(context, customLocale);

        //********************************* Category names *********************************
        categoryStrings.put("c_acceleration___angular", resources.getString(R.string.c_acceleration___angular));
        // Each entry pairs a literal key with the R.string field of the same name. A typo in the
        // literal would not fail at build time; it would only make getCategoryName return null for
        // the correct key.
        categoryStrings.put("c_acceleration___linear", resources.getString(R.string.c_acceleration___linear));
        categoryStrings.put("c_angle", resources.getString(R.string.c_angle));
        categoryStrings.put("c_area", resources.getString(R.string.c_area));
        categoryStrings.put("c_calorific_value", resources.getString(R.string.c_calorific_value));
        categoryStrings.put("c_capacitance", resources.getString(R.string.c_capacitance));
        categoryStrings.put("c_charge", resources.getString(R.string.c_charge));
        categoryStrings.put("c_chemical___henrys_law", resources.getString(R.string.c_chemical___henrys_law));
        categoryStrings.put("c_concentration___liquid_solution", resources.getString(R.string.c_concentration___liquid_solution));
        categoryStrings.put("c_concentration___molar", resources.getString(R.string.c_concentration___molar));
        categoryStrings.put("c_conductance", resources.getString(R.string.c_conductance));
        categoryStrings.put("c_conductivity", resources.getString(R.string.c_conductivity));
        categoryStrings.put("c_currency", resources.getString(R.string.c_currency));
        categoryStrings.put("c_current", resources.getString(R.string.c_current));
        categoryStrings.put("c_data_storage", resources.getString(R.string.c_data_storage));
        categoryStrings.put("c_data_transfer", resources.getString(R.string.c_data_transfer));
        categoryStrings.put("c_density", resources.getString(R.string.c_density));
        categoryStrings.put("c_digital_image_resolution", resources.getString(R.string.c_digital_image_resolution));
        categoryStrings.put("c_electric_field", resources.getString(R.string.c_electric_field));
        categoryStrings.put("c_energy", resources.getString(R.string.c_energy));
        categoryStrings.put("c_entropy", resources.getString(R.string.c_entropy));
        categoryStrings.put("c_eu_currency", resources.getString(R.string.c_eu_currency));
        categoryStrings.put("c_flow", resources.getString(R.string.c_flow));
        categoryStrings.put("c_flow___mass", resources.getString(R.string.c_flow___mass));
        categoryStrings.put("c_flow___molar", resources.getString(R.string.c_flow___molar));
        categoryStrings.put("c_force", resources.getString(R.string.c_force));
        categoryStrings.put("c_frequency_wavelength", resources.getString(R.string.c_frequency_wavelength));
        categoryStrings.put("c_fuel_efficiency", resources.getString(R.string.c_fuel_efficiency));
        categoryStrings.put("c_heat_capacity", resources.getString(R.string.c_heat_capacity));
        categoryStrings.put("c_heat_flux_density", resources.getString(R.string.c_heat_flux_density));
        categoryStrings.put("c_heat_transfer_coefficient", resources.getString(R.string.c_heat_transfer_coefficient));
        categoryStrings.put("c_hvac_efficiency", resources.getString(R.string.c_hvac_efficiency));
        categoryStrings.put("c_illumination", resources.getString(R.string.c_illumination));
        categoryStrings.put("c_illumination___luminous_intensity", resources.getString(R.string.c_illumination___luminous_intensity));
        categoryStrings.put("c_inductance", resources.getString(R.string.c_inductance));
        categoryStrings.put("c_latent_heat", resources.getString(R.string.c_latent_heat));
        categoryStrings.put("c_length", resources.getString(R.string.c_length));
        categoryStrings.put("c_linear_charge_density", resources.getString(R.string.c_linear_charge_density));
        categoryStrings.put("c_linear_current_density", resources.getString(R.string.c_linear_current_density));
        categoryStrings.put("c_luminance", resources.getString(R.string.c_luminance));
        categoryStrings.put("c_magnetic_flux", resources.getString(R.string.c_magnetic_flux));
        categoryStrings.put("c_magnetic_flux_density", resources.getString(R.string.c_magnetic_flux_density));
        categoryStrings.put("c_magnetomotive_force", resources.getString(R.string.c_magnetomotive_force));
        categoryStrings.put("c_mass", resources.getString(R.string.c_mass));
        categoryStrings.put("c_mass_flux_density", resources.getString(R.string.c_mass_flux_density));
        categoryStrings.put("c_moment_of_inertia", resources.getString(R.string.c_moment_of_inertia));
        categoryStrings.put("c_numbers", resources.getString(R.string.c_numbers));
        categoryStrings.put("c_permeability", resources.getString(R.string.c_permeability));
        categoryStrings.put("c_power", resources.getString(R.string.c_power));
        categoryStrings.put("c_pressure", resources.getString(R.string.c_pressure));
        categoryStrings.put("c_radiation___absorbed_dose", resources.getString(R.string.c_radiation___absorbed_dose));
        categoryStrings.put("c_radiation___absorbed_dose_rate", resources.getString(R.string.c_radiation___absorbed_dose_rate));
        categoryStrings.put("c_radiation___dose_equivalent", resources.getString(R.string.c_radiation___dose_equivalent));
        categoryStrings.put("c_radiation___exposure", resources.getString(R.string.c_radiation___exposure));
        categoryStrings.put("c_radiation___radioactivity", resources.getString(R.string.c_radiation___radioactivity));
        categoryStrings.put("c_resistance", resources.getString(R.string.c_resistance));
        categoryStrings.put("c_resistivity", resources.getString(R.string.c_resistivity));
        categoryStrings.put("c_sound", resources.getString(R.string.c_sound));
        categoryStrings.put("c_specific_heat_capacity", resources.getString(R.string.c_specific_heat_capacity));
        categoryStrings.put("c_specific_volume", resources.getString(R.string.c_specific_volume));
        categoryStrings.put("c_surface_charge_density", resources.getString(R.string.c_surface_charge_density));
        categoryStrings.put("c_surface_current_density", resources.getString(R.string.c_surface_current_density));
        categoryStrings.put("c_surface_tension", resources.getString(R.string.c_surface_tension));
        categoryStrings.put("c_temperature", resources.getString(R.string.c_temperature));
        categoryStrings.put("c_temperature_interval", resources.getString(R.string.c_temperature_interval));
        categoryStrings.put("c_thermal_conductivity", resources.getString(R.string.c_thermal_conductivity));
        categoryStrings.put("c_thermal_expansion", resources.getString(R.string.c_thermal_expansion));
        categoryStrings.put("c_thermal_resistivity", resources.getString(R.string.c_thermal_resistivity));
        categoryStrings.put("c_time", resources.getString(R.string.c_time));
        categoryStrings.put("c_torque", resources.getString(R.string.c_torque));
        categoryStrings.put("c_typography", resources.getString(R.string.c_typography));
        categoryStrings.put("c_velocity", resources.getString(R.string.c_velocity));
        categoryStrings.put("c_velocity___angular", resources.getString(R.string.c_velocity___angular));
        categoryStrings.put("c_viscosity___dynamic", resources.getString(R.string.c_viscosity___dynamic));
        categoryStrings.put("c_viscosity___kinematic", resources.getString(R.string.c_viscosity___kinematic));
        categoryStrings.put("c_volume", resources.getString(R.string.c_volume));
        categoryStrings.put("c_volume___dry", resources.getString(R.string.c_volume___dry));
        categoryStrings.put("c_volume___lumber", resources.getString(R.string.c_volume___lumber));
        categoryStrings.put("c_volume_charge_density", resources.getString(R.string.c_volume_charge_density));
        // Hashtable lookups do not depend on the order of these puts, so this entry being last has
        // no effect on the results.
        categoryStrings.put("c_metric_prefixes", resources.getString(R.string.c_metric_prefixes));

        //*********************************** Unit names ***********************************

        // custom category
        unitStrings.put("c_custom", resources.getString(R.string.custom_custom_category));

        // The unit table is keyed by the "c_" category key, not by the "u_" resource name. That
        // lets one key fetch both a category's name and its unit text.
        key = "c_acceleration___angular";
        unitStrings.put(key, resources.getString(R.string.u_acceleration___angular));

        key = "c_acceleration___linear";
        unitStrings.put(key, resources.getString(R.string.u_acceleration___linear));

        key = "c_angle";
        unitStrings.put(key, resources.getString(R.string.u_angle));

        key = "c_area";
        unitStrings.put(key, resources.getString(R.string.u_area));

        key = "c_calorific_value";
        unitStrings.put(key, resources.getString(R.string.u_calorific_value));

        key = "c_capacitance";
        unitStrings.put(key, resources.getString(R.string.u_capacitance));

        key = "c_charge";
        unitStrings.put(key, resources.getString(R.string.u_charge));

        key = "c_chemical___henrys_law";
        unitStrings.put(key, resources.getString(R.string.u_chemical___henrys_law));

        key = "c_concentration___liquid_solution";
        unitStrings.put(key, resources.getString(R.string.u_concentration___liquid_solution));

        key = "c_concentration___molar";
        unitStrings.put(key, resources.getString(R.string.u_concentration___molar));

        key = "c_conductance";
        unitStrings.put(key, resources.getString(R.string.u_conductance));

        key = "c_conductivity";
        unitStrings.put(key, resources.getString(R.string.u_conductivity));

        key = "c_currency";
        unitStrings.put(key, resources.getString(R.string.u_currency));

        key = "c_current";
        unitStrings.put(key, resources.getString(R.string.u_current));

        key = "c_data_storage";
        unitStrings.put(key, resources.getString(R.string.u_data_storage));

        key = "c_data_transfer";
        unitStrings.put(key, resources.getString(R.string.u_data_transfer));

        key = "c_density";
        unitStrings.put(key, resources.getString(R.string.u_density));

        key = "c_digital_image_resolution";
        unitStrings.put(key, resources.getString(R.string.u_digital_image_resolution));

        key = "c_electric_field";
        unitStrings.put(key, resources.getString(R.string.u_electric_field));

        key = "c_energy";
        unitStrings.put(key, resources.getString(R.string.u_energy));

        key = "c_entropy";
        unitStrings.put(key, resources.getString(R.string.u_entropy));

        key = "c_eu_currency";
        unitStrings.put(key, resources.getString(R.string.u_eu_currency));

        key = "c_flow";
        unitStrings.put(key, resources.getString(R.string.u_flow));

        key = "c_flow___mass";
        unitStrings.put(key, resources.getString(R.string.u_flow___mass));

        key = "c_flow___molar";
        unitStrings.put(key, resources.getString(R.string.u_flow___molar));

        key = "c_force";
        unitStrings.put(key, resources.getString(R.string.u_force));

        key = "c_frequency_wavelength";
        unitStrings.put(key, resources.getString(R.string.u_frequency_wavelength));

        key = "c_fuel_efficiency";
        unitStrings.put(key, resources.getString(R.string.u_fuel_efficiency));

        key = "c_heat_capacity";
        unitStrings.put(key, resources.getString(R.string.u_heat_capacity));

        key = "c_heat_flux_density";
        unitStrings.put(key, resources.getString(R.string.u_heat_flux_density));

        key = "c_heat_transfer_coefficient";
        unitStrings.put(key, resources.getString(R.string.u_heat_transfer_coefficient));

        key = "c_hvac_efficiency";
        unitStrings.put(key, resources.getString(R.string.u_hvac_efficiency));

        key = "c_illumination";
        unitStrings.put(key, resources.getString(R.string.u_illumination));

        key = "c_illumination___luminous_intensity";
        unitStrings.put(key, resources.getString(R.string.u_illumination___luminous_intensity));

        key = "c_inductance";
        unitStrings.put(key, resources.getString(R.string.u_inductance));

        key = "c_latent_heat";
        unitStrings.put(key, resources.getString(R.string.u_latent_heat));

        key = "c_length";
        unitStrings.put(key, resources.getString(R.string.u_length));

        key = "c_linear_charge_density";
        unitStrings.put(key, resources.getString(R.string.u_linear_charge_density));

        key = "c_linear_current_density";
        unitStrings.put(key, resources.getString(R.string.u_linear_current_density));

        key = "c_luminance";
        unitStrings.put(key, resources.getString(R.string.u_luminance));

        key = "c_magnetic_flux";
        unitStrings.put(key, resources.getString(R.string.u_magnetic_flux));

        key = "c_magnetic_flux_density";
        unitStrings.put(key, resources.getString(R.string.u_magnetic_flux_density));

        key = "c_magnetomotive_force";
        unitStrings.put(key, resources.getString(R.string.u_magnetomotive_force));

        key = "c_mass";
        unitStrings.put(key, resources.getString(R.string.u_mass));

        key = "c_mass_flux_density";
        unitStrings.put(key, resources.getString(R.string.u_mass_flux_density));

        key = "c_moment_of_inertia";
        unitStrings.put(key, resources.getString(R.string.u_moment_of_inertia));

        key = "c_numbers";
        unitStrings.put(key, resources.getString(R.string.u_numbers));

        key = "c_permeability";
        unitStrings.put(key, resources.getString(R.string.u_permeability));

        key = "c_power";
        unitStrings.put(key, resources.getString(R.string.u_power));

        key = "c_pressure";
        unitStrings.put(key, resources.getString(R.string.u_pressure));

        key = "c_radiation___absorbed_dose";
        unitStrings.put(key, resources.getString(R.string.u_radiation___absorbed_dose));

        key = "c_radiation___absorbed_dose_rate";
        unitStrings.put(key, resources.getString(R.string.u_radiation___absorbed_dose_rate));

        key = "c_radiation___dose_equivalent";
        unitStrings.put(key, resources.getString(R.string.u_radiation___dose_equivalent));

        key = "c_radiation___exposure";
        unitStrings.put(key, resources.getString(R.string.u_radiation___exposure));

        key = "c_radiation___radioactivity";
        unitStrings.put(key, resources.getString(R.string.u_radiation___radioactivity));

        key = "c_resistance";
        unitStrings.put(key, resources.getString(R.string.u_resistance));

        key = "c_resistivity";
        unitStrings.put(key, resources.getString(R.string.u_resistivity));

        key = "c_sound";
        unitStrings.put(key, resources.getString(R.string.u_sound));

        key = "c_specific_heat_capacity";
        unitStrings.put(key, resources.getString(R.string.u_specific_heat_capacity));

        key = "c_specific_volume";
        unitStrings.put(key, resources.getString(R.string.u_specific_volume));

        key = "c_surface_charge_density";
        unitStrings.put(key, resources.getString(R.string.u_surface_charge_density));

        key = "c_surface_current_density";
        unitStrings.put(key, resources.getString(R.string.u_surface_current_density));

        key = "c_surface_tension";
        unitStrings.put(key, resources.getString(R.string.u_surface_tension));

        key = "c_temperature";
        unitStrings.put(key, resources.getString(R.string.u_temperature));

        key = "c_temperature_interval";
        unitStrings.put(key, resources.getString(R.string.u_temperature_interval));

        key = "c_thermal_conductivity";
        unitStrings.put(key, resources.getString(R.string.u_thermal_conductivity));

        key = "c_thermal_expansion";
        unitStrings.put(key, resources.getString(R.string.u_thermal_expansion));

        key = "c_thermal_resistivity";
        unitStrings.put(key, resources.getString(R.string.u_thermal_resistivity));

        key = "c_time";
        unitStrings.put(key, resources.getString(R.string.u_time));

        key = "c_torque";
        unitStrings.put(key, resources.getString(R.string.u_torque));

        key = "c_typography";
        unitStrings.put(key, resources.getString(R.string.u_typography));

        key = "c_velocity";
        unitStrings.put(key, resources.getString(R.string.u_velocity));

        key = "c_velocity___angular";
        unitStrings.put(key, resources.getString(R.string.u_velocity___angular));

        key = "c_viscosity___dynamic";
        unitStrings.put(key, resources.getString(R.string.u_viscosity___dynamic));

        key = "c_viscosity___kinematic";
        unitStrings.put(key, resources.getString(R.string.u_viscosity___kinematic));

        key = "c_volume";
        unitStrings.put(key, resources.getString(R.string.u_volume));

        key = "c_volume___dry";
        unitStrings.put(key, resources.getString(R.string.u_volume___dry));

        key = "c_volume___lumber";
        unitStrings.put(key, resources.getString(R.string.u_volume___lumber));

        key = "c_volume_charge_density";
        unitStrings.put(key, resources.getString(R.string.u_volume_charge_density));

        // This put is the last in the constructor. A category added above needs a matching pair
        // here, or getCategoryDescription returns null for it.
        key = "c_metric_prefixes";
        unitStrings.put(key, resources.getString(R.string.u_metric_prefixes));
    }

    /**
     * Returns Resources bound to desiredLocale without touching the caller's context. A new
     * context is built from a modified copy of the configuration.
     */
    private Resources getLocalizedResources(Context context, Locale desiredLocale) {
        // getConfiguration returns the object that the context's resources hold, so it must not be
        // edited directly.
        Configuration conf = context.getResources().getConfiguration();
        // The copy constructor ensures that setLocale on the next line changes only this local
        // configuration. The app's existing resources keep their language.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        // createConfigurationContext returns a separate context whose resources resolve strings
        // for the new configuration. The original context, and any UI built from it, is
        // unaffected.
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * Returns null for any key not loaded in the category section, including "c_custom", which
     * exists only in unitStrings.
     */
    String getCategoryName(String key) {
        return categoryStrings.get(key);}

    /**
     * Despite its name, this reads unitStrings, so it returns the "u_" text for a category key. It
     * returns null for keys that were never added.
     */
    public String getCategoryDescription(String key) {
        return unitStrings.get(key);
    }

    /**
     * An empty code means "follow the system", resolved through Resources.getSystem(), which
     * reflects the device setting rather than any custom locale passed to the constructor. For
     * example, "" on a device set to Spanish gives "es". A non-empty code such as "fr" is returned
     * unchanged. Calling this with null throws NullPointerException at the equals call.
     */
    static String resolveLanguage(String language) {
        if (language.equals("")) {
            // This reads the language from the system configuration's locale, so it gives the
            // device language even if the app's own resources have been switched to another
            // locale.
            language = Resources.getSystem().getConfiguration().locale.getLanguage();
            if (language == null)
                language = "en";
        }
        return language;
    }

    /**
     * Maps a language code to an index: "es" gives 1, "de" gives 2, and every other code gives 0.
     * For example, "" on a German device resolves to "de", so the result is 2; "fr" and "en" both
     * give 0.
     */
    static int getLanguageIndex(String language) {
        int languageIndex;
        // Resolves an empty code the same way resolveLanguage does. Here the fallback for a
        // missing system language is "" rather than "en", but both end in index 0 below.
        if (language.equals("")) {
            language = Resources.getSystem().getConfiguration().locale.getLanguage();
            if (language == null)
                language = "";
        }
        // The comparisons are exact and case-sensitive, so "ES" or a tagged value such as "es_ES"
        // falls through to 0. Any language not listed here shares index 0.
        if (language.equals("es"))
            languageIndex = 1;
        else if (language.equals("de"))
            languageIndex = 2;
        else
            languageIndex = 0;
        // The result is always 0, 1 or 2.
        return languageIndex;
    }
}
