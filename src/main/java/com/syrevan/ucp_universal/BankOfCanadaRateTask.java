/*
 * Downloads the Bank of Canada RSS exchange-rate feed, turns it into CurrencyRate entries quoted
 * against CAD, and ranks them. doInBackground first runs the base-class setup (connectivity check,
 * name and order tables), then fetches and DOM-parses the feed. parseRates adds a CAD entry at 1.0
 * and hands each cb:exchangeRate element to parseRate, which reads its fields through
 * getElementText. An entry already in sourceRates is updated in place rather than duplicated, so
 * the caller's existing rate objects get the new values. The results and the observation date are
 * left in the inherited rates and observationDate fields for onPostExecute.
 */
package com.syrevan.ucp_universal;

import com.syrevan.ucp.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BankOfCanadaRateTask extends CurrencyRateTask {
    
    /**
     * Turns one cb:exchangeRate element into a rate, or returns null when the base currency is not
     * CAD, the target code is empty or missing from currencyNames, or the value is not a nonzero
     * number; for example a target of USD_NOON with value 0.74 becomes the entry named "USD US
     * Dollar" with value 0.74.
     */
    private CurrencyRate parseRate(Element exchangeElement) {
        
        String value = getElementText(exchangeElement, "cb:value");
        String ccy2 = getElementText(exchangeElement, "cb:targetCurrency");
        String ccy1 = getElementText(exchangeElement, "cb:baseCurrency");
        
        // Strip the _NOON suffix from the currency code
        if (ccy2.endsWith("_NOON"))
            ccy2 = ccy2.replace("_NOON", "");
        
        // Verify required fields are present
        if (ccy2 == null) return null;
        if (ccy2.equals("")) return null;
        if (ccy1 == null) return null;
        if (ccy1.equals("CAD") == false) return null;
        
        // Verify value is a valid double
        double exchangeRate = 0.0;
        try {
            exchangeRate = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
        if (exchangeRate == 0.0) return null;
        
        // Ignore zero-rates
        if (exchangeRate == 0.0) return null;
        
        // Get Currency Description
        String ccyDesc = currencyNames.get(ccy2);
        if (ccyDesc == null)
            return null;
        
        // Create rate entry
        CurrencyRate newRate;
        int existingRateIndex = -1;
        // A match uses CurrencyRate equality against a probe built only from the display name, so
        // an object already in sourceRates is reused instead of a second one being created.
        existingRateIndex = sourceRates.indexOf(new CurrencyRate(ccy2 + " " + ccyDesc));
        if (existingRateIndex != -1) {
            newRate = sourceRates.elementAt(existingRateIndex);
            newRate.setValue(exchangeRate);
            // A rank above 99999 is reset to the configured currency order before sorting, while a
            // rank of 99999 or less is kept as it is.
            if (newRate.getRank() > 99999)
                newRate.setRank(getCurrencyOrder(ccy2));
        } else {
            // A new entry starts with the rank from getCurrencyOrder; the other constructor
            // arguments are fixed defaults.
            newRate = new CurrencyRate(0, ccy2 + " " + ccyDesc, "", exchangeRate, 0.0, false, false, false, getCurrencyOrder(ccy2));
        }
        
        return newRate;
        
    }
    
    /**
     * Returns the text of the first descendant with this tag name, or null when there is none; the
     * cb: prefix is matched literally because the factory is left at its default, which is not
     * namespace aware.
     */
    private String getElementText(Element rootElement, String elementName) {
        NodeList elements = rootElement.getElementsByTagName(elementName);
        if ((elements != null) && (elements.getLength() > 0)) {
            return ((Element) elements.item(0)).getFirstChild().getNodeValue();
        } else {
            return null;
        }
    }
    
    /**
     * Adds the CAD base entry first and then each rate that parses; a feed with no exchange-rate
     * elements returns before anything is added, which leaves rates empty.
     */
    private void parseRates(Document rssRoot) {
        Element rdfElement = rssRoot.getDocumentElement();
        NodeList exchangeRates = rdfElement.getElementsByTagName("cb:exchangeRate");
        if ((exchangeRates == null) || (exchangeRates.getLength() <= 0)) return;
        
        // Add CAD base currency
        String ccyDesc = currencyNames.get("CAD");
        if (ccyDesc == null)
            ccyDesc = "";
        CurrencyRate newRate;
        int existingRateIndex = -1;
        // CAD always gets the value 1.0 because parseRate accepts only rates whose base is CAD; a
        // missing name leaves the description empty, and the entry is still added.
        existingRateIndex = sourceRates.indexOf(new CurrencyRate("CAD " + ccyDesc));
        if (existingRateIndex != -1) {
            newRate = sourceRates.elementAt(existingRateIndex);
            newRate.setValue(1.0);
            if (newRate.getRank() > 99999)
                newRate.setRank(getCurrencyOrder("CAD"));
        } else {
            newRate = new CurrencyRate(0, "CAD " + ccyDesc, "", 1.0, 0.0, false, false, false, getCurrencyOrder("CAD"));
        }
        rates.addElement(newRate);
        
        // Get reference date and period
        String refPeriod = getElementText((Element)exchangeRates.item(0), "cb:observationPeriod");
        observationDate = refPeriod;
        if (observationDate == null) {
            observationDate = "";
        } else {
            try {
                observationDate = observationDate.substring(0, 10);        
            } catch (IndexOutOfBoundsException e) {
            }
        }
        
        // Parse Rates
        for (int i=0; i<exchangeRates.getLength(); i++) {
            // Extract rate fields
            Element el = (Element) exchangeRates.item(i);
            CurrencyRate newRate2 = parseRate(el);
            if (newRate2 != null)
                rates.addElement(newRate2);
        }
        
    }
    
    @Override
    protected Integer doInBackground(ConvertHolder... params) {
        // The base class returns 1 when neither Wi-Fi nor mobile data is connected; otherwise it
        // has already filled the name and order tables that parsing relies on.
        int result = super.doInBackground(params);
        if (result == 1) return 1;
        
        try
        {     
            // The feed address can be overridden through the ucp.url.boc system property.
            URL url = new URL(System.getProperty("ucp.url.boc", "https://www.bankofcanada.ca/valet/fx_rss/"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            int http_code = urlConnection.getResponseCode();

            // Abort on any response other than OK
            if (http_code != HttpURLConnection.HTTP_OK) {
                errorMessage = context.getResources().getString(R.string.currency_connection_failed) + " " + http_code;
                urlConnection.disconnect();
                return 1;
            }

            // Open stream from RSS server
            InputStream urlStream = urlConnection.getInputStream();

            // Create DOM Document of RSS File
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // When the parser supports this feature it rejects documents that contain a DOCTYPE
            // declaration; when it does not, parsing goes on without the setting.
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Parser does not support this feature
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(urlStream);

            // Close connection
            urlConnection.disconnect();

            // Parse rate values
            parseRates(doc);

            // Sort rates
            Collections.sort(rates);
            
            // Update rate numbers and ordering
            for (int i=0; i<rates.size(); i++) { 
                // After sorting, each rank becomes its 1-based position, and a rank above 99999
                // stays in that band by adding 99999: a third entry with rank 999990 becomes 2 + 1
                // + 99999 = 100002.
                if (rates.elementAt(i).getRank() > 99999)
                    rates.elementAt(i).setRank(i + 1 + 99999);
                else 
                    rates.elementAt(i).setRank(i + 1);
            }
            
            // CAD alone gives a size of 1, so success needs at least one parsed rate besides the
            // base entry.
            if (rates.size() > 1)
                return 0;
            else { 
                errorMessage = context.getResources().getString(R.string.currency_acquisition_failed);
                return 1;
            }

        } catch (IOException e) {
            // Each failure stores a localized message with the exception text for onPostExecute
            // and then falls through to return 1.
            errorMessage = context.getResources().getString(R.string.currency_io_exception) + e.getMessage();
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            errorMessage = context.getResources().getString(R.string.currency_parse_exception) + e.getMessage();
            e.printStackTrace();
        } catch (SAXException e) {
            errorMessage = context.getResources().getString(R.string.currency_sax_parse_exception) + e.getMessage();
            e.printStackTrace();
        } catch (Exception e) {
            errorMessage = context.getResources().getString(R.string.currency_exception) + e.getMessage();
            e.printStackTrace();
        }

        return 1;

    }
    
    @Override
    protected void initCurrencyOrder() {
        super.initCurrencyOrder();
        // These five codes get order values below the 1000000 that getCurrencyOrder returns for
        // any other code, with CAD the lowest.
        currencyOrder.put("CAD", 999989);
        currencyOrder.put("USD", 999990);
        currencyOrder.put("EUR", 999993);
        currencyOrder.put("GBP", 999995);
        currencyOrder.put("JPY", 999997);
    }

}
