/*
 * Base background task for fetching currency rates: a subclass extends doInBackground to download
 * and parse a feed into rates, and onPostExecute hands the outcome to the ConvertActivity on the
 * UI thread. The base doInBackground must run first. It binds context, activity and sourceRates
 * from the first ConvertHolder, creates an empty rates vector, checks connectivity and fills
 * currencyNames and currencyOrder. A subclass reports failure by returning 1 after setting
 * errorMessage, and success by returning 0 with rates and observationDate filled. The protected
 * fields carry the state between these steps.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.syrevan.ucp.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public abstract class CurrencyRateTask extends AsyncTask<ConvertHolder, Void, Integer> {

    protected Context context;
    protected ConvertActivity activity;
    /**
     * The caller's existing rate list; a subclass looks up entries here so it can update them in
     * place.
     */
    protected Vector<CurrencyRate> sourceRates;
    /**
     * Rates built by this run; created fresh in doInBackground and passed to the activity on
     * success.
     */
    protected Vector<CurrencyRate> rates;
    /**
     * Maps currency codes to display names; it stays null until populateCurrencyNames runs.
     */
    protected Hashtable<String, String> currencyNames = null;
    /**
     * Maps currency codes to sort order values; it stays null until initCurrencyOrder runs, and a
     * subclass adds its entries after calling the base version.
     */
    protected Hashtable<String, Integer> currencyOrder = null;
    /**
     * Stays empty unless a subclass sets it, and is passed to the activity as it stands.
     */
    protected String observationDate = "";
    /**
     * Set together with a return of 1 so that onPostExecute has text to show.
     */
    protected String errorMessage = "";
    
    /**
     * Returns the configured order value, or 1000000 for any code without one, which is above
     * every value BankOfCanadaRateTask configures.
     */
    protected int getCurrencyOrder(String ccy) {
        if (currencyOrder.containsKey(ccy))
            return currencyOrder.get(ccy);
        else
            return 1000000;       
    }
    
    /**
     * Only params[0] is read; its activity serves both as the Context for system services and
     * resources and as the target of the result callback.
     */
    @Override
    protected Integer doInBackground(ConvertHolder... params) {
        context = params[0].activity;
        activity = params[0].activity;  
        ConvertHolder holder = params[0];
        sourceRates = holder.units;
        rates = new Vector<CurrencyRate>();

        // Verify we are online
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiConn = false;
        if (networkInfo != null)
            isWifiConn = networkInfo.isConnected();
        networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobileConn = false;
        if (networkInfo != null)
            isMobileConn = networkInfo.isConnected();
        if ((isWifiConn == false) && (isMobileConn == false)) {
            errorMessage = context.getResources().getString(R.string.currency_connection_failure);
            return 1;
        }

        // The name and order tables are built only after the connectivity check passes, so an
        // offline run returns before they exist.
        populateCurrencyNames();
        initCurrencyOrder();

        // Request the counter page
        try {
            // Sends a GET to the address in the ucp.url.counter system property and only asks for
            // the response code; any failure is printed and ignored, so this request never changes
            // the result.
            URL url = new URL(System.getProperty("ucp.url.counter", "http://counter.example/counter.html"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 0 tells a subclass that setup succeeded and it can go on with its own download.
        return 0;
    }

    /**
     * Rebuilds the code-to-name table on each call; the parser drops a rate whose code is missing
     * here, and the name becomes part of the rate's display name, which is also used to match
     * existing entries.
     */
    public void populateCurrencyNames() {
        currencyNames = new Hashtable<String, String>();
        currencyNames.put("AED", "UAE Dirham");
        currencyNames.put("AFN", "Afghan Afghani");
        currencyNames.put("ALL", "Albanian Lek");
        currencyNames.put("AMD", "Armenian Dram");
        currencyNames.put("ANG", "Netherlands Antillean Guilder");
        currencyNames.put("AOA", "Angolan Kwanza");
        currencyNames.put("ARS", "Argentine Peso");
        currencyNames.put("AUD", "Australian Dollar");
        currencyNames.put("AWG", "Aruban Florin");
        currencyNames.put("AZN", "Azerbaijanian Manat");
        currencyNames.put("BAM", "Bosnian Convertible Mark");
        currencyNames.put("BBD", "Barbados Dollar");
        currencyNames.put("BDT", "Bangladeshi Taka");
        currencyNames.put("BGN", "Bulgarian Lev");
        currencyNames.put("BHD", "Bahraini Dinar");
        currencyNames.put("BIF", "Burundi Franc");
        currencyNames.put("BMD", "Bermudian Dollar");
        currencyNames.put("BND", "Brunei Dollar");
        currencyNames.put("BOB", "Bolivian Boliviano");
        currencyNames.put("BOV", "Bolivian Mvdol");
        currencyNames.put("BRL", "Brazilian Real");
        currencyNames.put("BSD", "Bahamian Dollar");
        currencyNames.put("BTN", "Bhutani Ngultrum");
        currencyNames.put("BWP", "Botswanan Pula");
        currencyNames.put("BYR", "Belarussian Ruble");
        currencyNames.put("BZD", "Belize Dollar");
        currencyNames.put("CAD", "Canadian Dollar");
        currencyNames.put("CDF", "Congolese Franc");
        currencyNames.put("CHE", "WIR Euro");
        currencyNames.put("CHW", "WIR Franc");
        currencyNames.put("CHF", "Swiss Franc");
        currencyNames.put("CLF", "Chilean Unidades de fomento");
        currencyNames.put("CLP", "Chilean Peso");
        currencyNames.put("CNY", "Chinese Yuan Renminbi");
        currencyNames.put("COP", "Colombian Peso");
        currencyNames.put("COU", "Colombian Unidad de Valor Real");
        currencyNames.put("CRC", "Costa Rican Colon");
        currencyNames.put("CUC", "Cuban Peso Convertible");
        currencyNames.put("CUP", "Cuban Peso");
        currencyNames.put("CVE", "Cape Verde Escudo");
        currencyNames.put("CZK", "Czech Koruna");
        currencyNames.put("DJF", "Djibouti Franc");
        currencyNames.put("DKK", "Danish Krone");
        currencyNames.put("DOP", "Dominican Peso");
        currencyNames.put("DZD", "Algerian Dinar");
        currencyNames.put("EGP", "Egyptian Pound");
        currencyNames.put("ERN", "Eritrean Nakfa");
        currencyNames.put("ETB", "Ethiopian Birr");
        currencyNames.put("EUR", "Euro");
        currencyNames.put("FJD", "Fiji Dollar");
        currencyNames.put("FKP", "Falkland Islands Pound");
        currencyNames.put("GBP", "British Pound Sterling");
        currencyNames.put("GEL", "Georgian Lari");
        currencyNames.put("GHS", "Ghanaian Cedi");
        currencyNames.put("GIP", "Gibraltar Pound");
        currencyNames.put("GMD", "Gambian Dalasi");
        currencyNames.put("GNF", "Guinea Franc");
        currencyNames.put("GTQ", "Guatemalan Quetzal");
        currencyNames.put("GYD", "Guyana Dollar");
        currencyNames.put("HKD", "Hong Kong Dollar");
        currencyNames.put("HNL", "Honduran Lempira");
        currencyNames.put("HRK", "Croatian Kuna");
        currencyNames.put("HTG", "Haitian Gourde");
        currencyNames.put("HUF", "Hungarian Forint");
        currencyNames.put("IDR", "Indonesian Rupiah");
        currencyNames.put("ILS", "New Israeli Sheqel");
        currencyNames.put("INR", "Indian Rupee");
        currencyNames.put("IQD", "Iraqi Dinar");
        currencyNames.put("IRR", "Iranian Rial");
        currencyNames.put("ISK", "Iceland Krona");
        currencyNames.put("JMD", "Jamaican Dollar");
        currencyNames.put("JOD", "Jordanian Dinar");
        currencyNames.put("JPY", "Japanese Yen");
        currencyNames.put("KES", "Kenyan Shilling");
        currencyNames.put("KGS", "Kyrgyz Som");
        currencyNames.put("KHR", "Cambodian Riel");
        currencyNames.put("KMF", "Comoro Franc");
        currencyNames.put("KPW", "North Korean Won");
        currencyNames.put("KRW", "South Korean Won");
        currencyNames.put("KWD", "Kuwaiti Dinar");
        currencyNames.put("KYD", "Cayman Islands Dollar");
        currencyNames.put("KZT", "Kazakh Tenge");
        currencyNames.put("LAK", "Laotian Kip");
        currencyNames.put("LBP", "Lebanese Pound");
        currencyNames.put("LKR", "Sri Lanka Rupee");
        currencyNames.put("LRD", "Liberian Dollar");
        currencyNames.put("LSL", "Lesotho Loti");
        currencyNames.put("LTL", "Lithuanian Litas");
        currencyNames.put("LVL", "Latvian Lats");
        currencyNames.put("LYD", "Libyan Dinar");
        currencyNames.put("MAD", "Moroccan Dirham");
        currencyNames.put("MDL", "Moldovan Leu");
        currencyNames.put("MGA", "Malagasy Ariary");
        currencyNames.put("MKD", "Macedonian Denar");
        currencyNames.put("MMK", "Burmese Kyat");
        currencyNames.put("MNT", "Mongolian Tugrik");
        currencyNames.put("MOP", "Macanese Pataca");
        currencyNames.put("MRO", "Mauritanian Ouguiya");
        currencyNames.put("MUR", "Mauritius Rupee");
        currencyNames.put("MVR", "Maldivian Rufiyaa");
        currencyNames.put("MWK", "Malawian Kwacha");
        currencyNames.put("MXN", "Mexican Peso");
        currencyNames.put("MXV", "Mexican Unidad de Inversion (UDI)");
        currencyNames.put("MYR", "Malaysian Ringgit");
        currencyNames.put("MZN", "Mozambican Metical");
        currencyNames.put("NAD", "Namibia Dollar");
        currencyNames.put("NGN", "Nigerian Naira");
        currencyNames.put("NIO", "Nicaraguan Cordoba Oro");
        currencyNames.put("NOK", "Norwegian Krone");
        currencyNames.put("NPR", "Nepalese Rupee");
        currencyNames.put("NZD", "New Zealand Dollar");
        currencyNames.put("OMR", "Omani Rial");
        currencyNames.put("PAB", "Panamanian Balboa");
        currencyNames.put("PEN", "Peruvian Nuevo Sol");
        currencyNames.put("PGK", "Papuan Kina");
        currencyNames.put("PHP", "Philippine Peso");
        currencyNames.put("PKR", "Pakistan Rupee");
        currencyNames.put("PLN", "Polish Zloty");
        currencyNames.put("PYG", "Paraguayan Guarani");
        currencyNames.put("QAR", "Qatari Rial");
        currencyNames.put("RON", "Romanian Leu");
        currencyNames.put("RSD", "Serbian Dinar");
        currencyNames.put("RUB", "Russian Ruble");
        currencyNames.put("RWF", "Rwanda Franc");
        currencyNames.put("SAR", "Saudi Riyal");
        currencyNames.put("SBD", "Solomon Islands Dollar");
        currencyNames.put("SCR", "Seychelles Rupee");
        currencyNames.put("SDG", "Sudanese Pound");
        currencyNames.put("SEK", "Swedish Krona");
        currencyNames.put("SGD", "Singapore Dollar");
        currencyNames.put("SHP", "Saint Helena Pound");
        currencyNames.put("SLL", "Sierra Leonean Leone");
        currencyNames.put("SOS", "Somali Shilling");
        currencyNames.put("SRD", "Surinam Dollar");
        currencyNames.put("SSP", "South Sudanese Pound");
        currencyNames.put("STD", "Sao Tomean Dobra");
        currencyNames.put("SVC", "El Salvador Colon");
        currencyNames.put("SYP", "Syrian Pound");
        currencyNames.put("SZL", "Swazi Lilangeni");
        currencyNames.put("THB", "Thai Baht");
        currencyNames.put("TJS", "Tajik Somoni");
        currencyNames.put("TMT", "Turkmen New Manat");
        currencyNames.put("TND", "Tunisian Dinar");
        currencyNames.put("TOP", "Tongan Pa\ufffdanga");
        currencyNames.put("TRY", "Turkish Lira");
        currencyNames.put("TTD", "Trinidad and Tobago Dollar");
        currencyNames.put("TWD", "New Taiwan Dollar");
        currencyNames.put("TZS", "Tanzanian Shilling");
        currencyNames.put("UAH", "Ukrainian Hryvnia");
        currencyNames.put("UGX", "Uganda Shilling");
        currencyNames.put("USD", "US Dollar");
        currencyNames.put("USN", "US Dollar (Next day)");
        currencyNames.put("USS", "US Dollar (Same day)");
        currencyNames.put("UYI", "Uruguay Peso en Unidades Indexadas");
        currencyNames.put("UYU", "Uruguayan Peso Uruguayo");
        currencyNames.put("UZS", "Uzbekistan Sum");
        currencyNames.put("VEF", "Venezuelan Bolivar Fuerte");
        currencyNames.put("VND", "Vietnamese Dong");
        currencyNames.put("VUV", "Vanuatuan Vatu");
        currencyNames.put("WST", "Samoan Tala");
        currencyNames.put("XAF", "CFA Franc BEAC");
        currencyNames.put("XCD", "East Caribbean Dollar");
        currencyNames.put("XDR", "SDR IMF");
        currencyNames.put("XOF", "CFA Franc BCEAO");
        currencyNames.put("XPF", "CFP Franc");
        currencyNames.put("YER", "Yemeni Rial");
        currencyNames.put("ZAR", "South African Rand");
        currencyNames.put("ZMK", "Zambian Kwacha");
        currencyNames.put("ZWL", "Zimbabwe Dollar");
    }
    
    /**
     * Runs on the UI thread after doInBackground; 0 delivers rates and the observation date to the
     * activity, and any other value shows errorMessage instead.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (result == 0) {
            activity.onCurrencyUpdated(rates, observationDate);
        } else {
            activity.showMessage(errorMessage);
        }
    }
    
    /**
     * Creates an empty order table; a subclass overrides this, calls it first and then adds its
     * own entries, because calling it afterwards would discard them.
     */
    protected void initCurrencyOrder() {
        currencyOrder = new Hashtable<String, Integer>();
    }
    
}
