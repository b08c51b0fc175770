/*
 * Adapter that shows each CurrencyRate in a spinner by its name, reading from the vector given to
 * its constructor instead of SimpleAdapter's own data.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.Vector;

public class CurrencySpinnerAdapter extends SimpleAdapter {

    private LayoutInflater inflater;

    private Vector<CurrencyRate> rates;

    public CurrencySpinnerAdapter(Context context, Vector<CurrencyRate> rates) {
        // SimpleAdapter gets no data or layout here; the methods that would read them are
        // overridden, so the rates vector is the only data source.
        super(context, null, 0, null, null);
        inflater = LayoutInflater.from(context);
        this.rates = rates;
    }

    @Override
    public int getCount() {
        return rates.size();
    }

    @Override
    public Object getItem(int position) {
        return rates.elementAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the order of the vector changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SpinnerViewHolder viewHolder = null;
        // A newly inflated row keeps its TextView in a holder set as its tag; a recycled row
        // reuses that holder instead of looking the view up again.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            viewHolder = new SpinnerViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SpinnerViewHolder) convertView.getTag();
        }

        viewHolder.textView.setText(rates.elementAt(position).getName());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        SpinnerViewHolder viewHolder = null;
        if (convertView == null) {
            // The open list uses the platform drop-down row layout, while the closed spinner uses
            // simple_spinner_item.
            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            viewHolder = new SpinnerViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SpinnerViewHolder) convertView.getTag();
        }

        viewHolder.textView.setText(rates.elementAt(position).getName());

        return convertView;
    }

    class SpinnerViewHolder {
        TextView textView;
    }
}
