/*
 * Fetches the daily euro reference-rate XML feed, turns its Cube elements into CurrencyRate
 * entries expressed in euros per unit, and ranks them. doInBackground runs the inherited setup
 * first, then downloads and parses the document and hands it to loadCubes. loadCubes adds the euro
 * at factor 1, then one entry for each Cube that parseCube accepts, to the inherited rates list.
 * Rates found in sourceRates are updated in place rather than duplicated, and observationDate is
 * set as a side effect of parsing. After sorting, ranks are renumbered; the result is 0 on
 * success, or 1 with errorMessage set.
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

public class EcbCurrencyTask extends CurrencyRateTask
{
    /**
     * Gives the major currencies fixed ranks above 99999 on top of the inherited order, so they
     * fall in the upper band that the renumbering loop in doInBackground keeps apart.
     */
    @Override
    protected void initCurrencyOrder()
    {
        super.initCurrencyOrder();

        currencyOrder.put("EUR", 999989);
        currencyOrder.put("USD", 999990);
        currencyOrder.put("GBP", 999995);
        currencyOrder.put("JPY", 999997);
        currencyOrder.put("CAD", 999999);
    }

    /**
     * Converts one Cube element into a rate, or returns null for anything that is not a usable
     * currency row. A Cube without a currency attribute also returns null, but records its time
     * attribute in observationDate when it has one. A matching entry already in sourceRates is
     * reused with its value overwritten, and its rank is replaced only if it lies above 99999;
     * otherwise a new entry is built.
     */
    private CurrencyRate parseCube(Element cube)
    {
        String currencyCode, currencyName;
        double factor;
        int index;
        CurrencyRate rate=null;

        currencyCode = cube.getAttribute("currency");
        if(currencyCode == "" || currencyCode == null)
        {
            String timeAttr=cube.getAttribute("time");
            if(timeAttr != "" && timeAttr != null)
            {
                observationDate = timeAttr;
                return null;
            }
            else
                return null;
        }

        try   {
            factor = Double.parseDouble(cube.getAttribute("rate"));
        } catch (NumberFormatException e)      {
            return null;
        }
        // Worked example: a feed rate of 1.25 becomes a factor of 0.8.
        if(factor !=0) // Requested currency against Euro (EURO /requested currency)
            factor = 1 / factor;

        // A rate of 0 cannot be inverted and stays 0, so the row is dropped.
        if(factor == 0) return null;

        currencyName = currencyNames.get(currencyCode);
        // Display names are built as code plus name, so a currency without a known name is
        // skipped.
        if(currencyName==null) // No name found for this currency
            return null;

        if((index=sourceRates.indexOf(new CurrencyRate(currencyCode+" "+currencyName))) != -1)
        {
            rate = sourceRates.elementAt(index);
            rate.setValue(factor);
            if(rate.getRank()>99999)
                rate.setRank(getCurrencyOrder(currencyCode));
        }
        else
        {
            rate =  new CurrencyRate(0, currencyCode + " " +currencyName,
                    "", factor, 0,false,false,false,getCurrencyOrder(currencyCode));
        }
        return rate;
    }

    /**
     * Fills rates in order: the euro first as the base, then each accepted Cube in document order.
     * With no Cube elements nothing is added, not even the euro, and doInBackground then reports
     * failure.
     */
    private void loadCubes(Document doc)
    {
        NodeList cubes;
        CurrencyRate tmpRate;
        int index;

        /* Add Euro as currency with factor = 1 to list */
        cubes = doc.getDocumentElement().getElementsByTagName("Cube");
        if (cubes == null || cubes.getLength() <= 0) return;

        if((index=sourceRates.indexOf(new CurrencyRate("EUR" + " " + "Euro")))!=-1)
        {
            tmpRate = sourceRates.elementAt(index);
            tmpRate.setValue(1);
            if(tmpRate.getRank()>99999)
                tmpRate.setRank(getCurrencyOrder("EUR"));
        }
        else
        {
            tmpRate =  new CurrencyRate(0, "EUR" + " " + "Euro",
                    "", 1, 0,false,false,false,getCurrencyOrder("EUR"));
        }
        rates.add(tmpRate);

        for(int j=0;j<cubes.getLength();j++)
        {
            tmpRate = parseCube((Element)cubes.item(j));
            if(tmpRate !=null)
                rates.add(tmpRate);
        }
    }


    @Override
    protected Integer doInBackground(ConvertHolder...params)
    {
        URL url;
        HttpURLConnection urlConnection;
        int responseCode=0;
        Document doc;
        DocumentBuilderFactory dbf;
        int rank;

        // Stops when the inherited setup reports failure with 1.
        if(super.doInBackground(params)==1)
            return 1;

        try      {
            // The feed address can be overridden through a system property.
            url = new URL(System.getProperty("ucp.url.ecb", "https://www.ecb.europa.eu/stats/eurofxref/eurofxref-daily.xml"));
            urlConnection=(HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("GET");
            // start the query
            responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)      {
                errorMessage=context.getResources().getString(R.string.currency_connection_failed)+" "+responseCode;
                urlConnection.disconnect();
                return 1;
            }
            // parse the response into a DOM document
            InputStream inStream = urlConnection.getInputStream();
            dbf = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so no external entities are resolved
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // If the parser does not support that feature, entity expansion is switched off
                // instead.
                dbf.setExpandEntityReferences(false);
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(inStream);
            urlConnection.disconnect();

            loadCubes(doc);
            /* Sort rates according to rank */
            Collections.sort(rates);
            /* Assign ranks to the rates according to their position in the list */
            for(int i=0;i<rates.size();i++)
            {
                // Example: after sorting, an entry at index 2 with rank 999990 becomes 100002,
                // while one at index 2 with rank 15 becomes 3, so upper-band entries stay above
                // 99999.
                rank=rates.get(i).getRank();
                if(rank>99999)
                    rates.get(i).setRank(i+99999+1);
                else
                    rates.get(i).setRank(i + 1);
            }
            // The euro is present whenever any Cube was found, so more than one entry is needed to
            // show that a real rate was parsed.
            if (rates.size() > 1)
                return 0;
            else      {
                errorMessage = context.getResources().getString(R.string.currency_acquisition_failed);
                return 1;
            }
        } catch(IOException msgException) {
            errorMessage=context.getResources().getString(R.string.currency_io_exception)+msgException.getMessage();
            msgException.printStackTrace();
            return 1;
        } catch(ParserConfigurationException msgException) {
            errorMessage=context.getResources().getString(R.string.currency_parse_exception)+msgException.getMessage();
            msgException.printStackTrace();
            return 1;
        } catch(SAXException msgException) {
            errorMessage=context.getResources().getString(R.string.currency_sax_parse_exception)+msgException.getMessage();
            msgException.printStackTrace();
            return 1;
        } catch(Exception msgException) {
            errorMessage=context.getResources().getString(R.string.currency_exception)+msgException.getMessage();
            msgException.printStackTrace();
            return 1;
        }
    }
}
