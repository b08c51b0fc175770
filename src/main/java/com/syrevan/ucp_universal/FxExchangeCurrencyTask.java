/*
 * Fetches an RSS feed of rates quoted against the US dollar and turns its items into CurrencyRate
 * entries expressed in dollars per unit, then ranks them. doInBackground runs the inherited setup,
 * downloads and parses the feed, and passes it to loadItems. loadItems sets observationDate from
 * the channel build date, adds the dollar at factor 1, then adds one entry for each item that
 * parseItem accepts. Entries already in sourceRates are updated in place rather than duplicated.
 * After sorting, ranks are renumbered by list position with the band above 99999 kept apart; the
 * result is 0 on success, or 1 with errorMessage set.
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

public class FxExchangeCurrencyTask extends CurrencyRateTask
{
    /**
     * Places the major currencies in the rank band above 99999, after the inherited order is set
     * up.
     */
    @Override
    protected void initCurrencyOrder()
    {
        super.initCurrencyOrder();

        currencyOrder.put("USD", 999990);
        currencyOrder.put("EUR", 999993);
        currencyOrder.put("GBP", 999995);
        currencyOrder.put("JPY", 999997);
        currencyOrder.put("CAD", 999999);
    }

    /**
     * Turns one RSS item into a rate, taking the currency code from the title and the quote from
     * the description. It returns null for any item that fails a check, including items for the
     * dollar itself and codes with no known name. A rate already in sourceRates is reused in the
     * same way as in the euro task.
     */
    private CurrencyRate parseItem(Element item)
    {
        String tmpDescription, tmpTitle, currencyCode, currencyName;
        double factor;
        int index;
        CurrencyRate rate=null;

        tmpDescription = getChildText(item, "description");
        tmpTitle = getChildText(item, "title");

        if(tmpTitle == null || tmpTitle.equals("") || tmpTitle.length() < 3)
            return null;

        if(tmpTitle.indexOf("(USD)")==-1) // Only process rates quoted against USD
            return null;
        // Extract currency code from the last parenthesised part of the title
        int openParen=tmpTitle.lastIndexOf("(");
        int closeParen=tmpTitle.lastIndexOf(")");
        // Both parentheses must exist and be in order; for example, a title like "A(USD)/B(JPY)"
        // yields "JPY" from its last pair.
        if(openParen==-1 || closeParen==-1 || openParen >=closeParen)
            return null;
        currencyCode=tmpTitle.substring(openParen+1, closeParen);

        // Extract rate from description: drop everything up to '=' and any trailing non-numeric text
        tmpDescription=tmpDescription.replaceFirst("^.+=","").replaceFirst(" [^0-9.,].+$","");

        // For a description like "1 US Dollar = 0.92 Euro", the first replace leaves " 0.92 Euro"
        // and the second removes " Euro". That leaves " 0.92", which parseDouble accepts because
        // it ignores surrounding spaces; any other leftover text returns null.
        try   {
            factor = Double.parseDouble(tmpDescription);
        } catch (NumberFormatException e)      {
            return null;
        }
        // Worked example: a quote of 0.92 per dollar becomes about 1.087 dollars per unit; a quote
        // of 0 stays 0 and is rejected below.
        if(factor !=0) // USD / other currency
            factor = 1 / factor;

        if(factor == 0) return null;

        currencyName = currencyNames.get(currencyCode);
        if(currencyName==null) // Currency code not found
            return null;

        if(currencyCode.equals("USD")) // Do not process, since for USD we have a base currency
            return null;

        if((index=sourceRates.indexOf(new CurrencyRate(currencyCode+" "+currencyName)))!=-1)
        {
            rate=sourceRates.elementAt(index);
            rate.setValue(factor);
            if(rate.getRank()>99999)
                rate.setRank(getCurrencyOrder(currencyCode));
        }
        else
        {
            rate =  new CurrencyRate(0, currencyCode + " " + currencyName,
                    "", factor, 0,false,false,false,getCurrencyOrder(currencyCode));
        }
        return rate;
    }


    /**
     * Returns the value of the first child node of the first descendant element with the given
     * tag, or null when no such element exists.
     */
    private String getChildText(Element element, String childName)
    {
        NodeList child_list = element.getElementsByTagName(childName);
        if (child_list != null && child_list.getLength()>0)
            return ((Element) child_list.item(0)).getFirstChild().getNodeValue();
        else
            return null;
    }

    /**
     * observationDate is set before the item check, so it is updated even when the feed has no
     * items; the dollar entry is then added ahead of all parsed items.
     */
    private void loadItems(Document doc)
    {
        NodeList items;
        CurrencyRate tmpRate;
        int index;
        String currencyName="";
        Element docElement=doc.getDocumentElement();
        String _observationDate=getChildText(docElement, "lastBuildDate");
        // The full build date stays as the fallback when it is too short for the trim below.
        observationDate=_observationDate;
        // Keep only the date part of the build date
        if(_observationDate!=null)      {
            try{
                // Keeps characters 5 through 15, eleven in all, dropping the leading day name and
                // the trailing time of an RSS-style date.
                observationDate=_observationDate.substring(5, 16);
            }
            catch (IndexOutOfBoundsException e) {

            }
        }
        else
        {
            observationDate="";
        }

        /* Add USD as currency with factor = 1 to list */
        items = docElement.getElementsByTagName("item");
        if (items == null || items.getLength() <= 0) return;

        currencyName = currencyNames.get("USD");
        // Without a known name the dollar is still added, under its code followed by a space.
        if(currencyName==null)
            currencyName="";

        if((index=sourceRates.indexOf(new CurrencyRate("USD" + " " + currencyName)))!=-1)
        {
            tmpRate = sourceRates.elementAt(index);
            tmpRate.setValue(1);
            if(tmpRate.getRank()>99999)
                tmpRate.setRank(getCurrencyOrder("USD"));
        }
        else
        {
            tmpRate =  new CurrencyRate(0, "USD" + " " + currencyName,
                    "", 1, 0,false,false,false,getCurrencyOrder("USD"));
        }
        rates.add(tmpRate);

        for(int j=0;j<items.getLength();j++)
        {
            tmpRate = parseItem((Element)items.item(j));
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

        // A failed inherited setup ends the task before any network access.
        if(super.doInBackground(params)==1)
            return 1;

        try      {
            // The feed address can be overridden through a system property.
            url = new URL(System.getProperty("ucp.url.fx", "https://usd.fxexchangerate.com/rss.xml"));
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
                // Fallback when the DOCTYPE feature is not supported by the parser.
                dbf.setExpandEntityReferences(false);
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(inStream);
            urlConnection.disconnect();

            loadItems(doc);
            /* Sort rates according to rank */
            Collections.sort(rates);
            /* Assign ranks to the rates according to their position in the list */
            for(int i=0;i<rates.size();i++)
            {
                // Position i becomes rank i+1, or i+100000 for entries whose rank was above 99999,
                // so the two bands never mix.
                rank=rates.get(i).getRank();
                if(rank>99999)
                    rates.get(i).setRank(i+99999+1);
                else
                    rates.get(i).setRank(i + 1);
            }
            // The dollar alone does not count as a successful fetch.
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
