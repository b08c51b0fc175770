/*
 * Feeds a list with the units in displayedUnits, while the reference lookups search allUnits
 * instead. Each row's title is the unit name with its abbreviation, and the subtitle states the
 * unit's value relative to a reference unit. getView picks that reference in two steps: first the
 * unit named by the row's origin, if its value shift and inverse flag match; otherwise the first
 * other unit sharing both. The ratio of the two values is formatted by
 * DoubleFormatter.formatNumber.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrevan.ucp.R;

import java.util.Vector;

public class UnitListAdapter extends SimpleAdapter {

    private LayoutInflater   inflater;
    private Vector<CurrencyRate> displayedUnits;
    private Vector<CurrencyRate> allUnits;
    private String customBaseLabel;

    public UnitListAdapter(Context context, Vector<CurrencyRate> displayedUnits, Vector<CurrencyRate> m_allUnits) {
        // SimpleAdapter gets no data and no layout because getCount, getItem, getItemId and
        // getView are all overridden, so its own binding is never reached from here.
        super(context, null, 0, null, null);
        inflater = LayoutInflater.from(context);
        this.displayedUnits = displayedUnits;
        this.allUnits = m_allUnits;
        // The label is read once here, so it stays as it was when the adapter was built.
        customBaseLabel = context.getResources().getString(R.string.custom_base_unit);
    }

    /**
     * Only the first unit with that name is checked: if its value shift or inverse flag differs the
     * search stops with null. Value shifts must be exactly equal (==).
     */
    private CurrencyRate findNamedUnit(String unitName, boolean inverse, double valueShift){
        for (int e = 0; e<allUnits.size(); e++){
                if(unitName.equals(allUnits.elementAt(e).getName())){
                        if((allUnits.elementAt(e).getValueShift() == valueShift)
                                        && (allUnits.elementAt(e).isInverse() == inverse)){
                                return allUnits.elementAt(e);
                        } else {
                                break;
                        }
                }
        }
        return null;
    }
    /**
     * Returns the first other unit with exactly the same value shift and inverse flag; the unit
     * itself is excluded by name.
     */
    private CurrencyRate findOtherUnit(boolean inverse, double valueShift, String excludedName){
        // Scans allUnits in order, so when several units qualify the result depends on their order
        // in the vector.
        for (int e = 0; e<allUnits.size(); e++){
                if((allUnits.elementAt(e).getValueShift() == valueShift)
                                && (allUnits.elementAt(e).isInverse() == inverse)
                                && (!excludedName.equals(allUnits.elementAt(e).getName()))){
                        return allUnits.elementAt(e);

                }
        }
        return null;
    }
    @Override
    public int getCount() {
        // Positions index displayedUnits only; allUnits is used solely to find reference units.
        return displayedUnits.size();
    }


    @Override
    public Object getItem(int position) {
        return displayedUnits.elementAt(position) ;
    }


    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with a unit if displayedUnits is
        // reordered.
        return position;
    }

    /**
     * Caches the two TextViews of the row so that recycled rows skip findViewById.
     */
    class UnitViewHolder {
        TextView title;
        TextView subtitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UnitViewHolder viewHolder;
        // A recycled view already carries its holder in its tag, set when it was first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2,
                    null);
            viewHolder = new UnitViewHolder();
            viewHolder.title = ((TextView) convertView
                    .findViewById(android.R.id.text1));
            viewHolder.subtitle = ((TextView) convertView
                    .findViewById(android.R.id.text2));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (UnitViewHolder) convertView.getTag();
        }
        // Binds text1
        String lowerCaseUnitName = displayedUnits.elementAt(position).getAbbreviation();
        // A null or empty abbreviation adds nothing; otherwise it is appended with no space, e.g.
        // name "Metre" and abbreviation "m" give "Metre[m]".
        viewHolder.title.setText(
                displayedUnits.elementAt(position).getName()+
                // For units with a lowercase label, add it after the name in
                // between []
                ((lowerCaseUnitName!=null) && (!"".equals(lowerCaseUnitName))? "["+lowerCaseUnitName+"]" : "")
        );

        // With exactly one unit in allUnits there is nothing else to refer to, so the fixed label
        // is shown instead.
        if (allUnits.size() == 1) {
            viewHolder.subtitle.setText(
                    customBaseLabel
            );
        } else {
                String unitName   = displayedUnits.elementAt(position).getName();
                String originName = displayedUnits.elementAt(position).getOrigin();
                boolean inverse = displayedUnits.elementAt(position).isInverse();
                double valueShift = displayedUnits.elementAt(position).getValueShift();
                double value = displayedUnits.elementAt(position).getValue();


                CurrencyRate refUnit = null;
                // The origin is only tried when it is set and non-empty; a mismatch in shift or
                // inverse flag leaves refUnit null and falls through.
                if(originName != null && !originName.equals("")){
                        refUnit = findNamedUnit(originName, inverse, valueShift);
                }
                // fall back to another unit with the same value shift and inverse flag
                if(refUnit == null){
                        // Excluding by name keeps a unit from being shown relative to itself.
                        refUnit = findOtherUnit(inverse, valueShift, unitName);
                }
                if(refUnit == null){
                        // no reference unit: no sub-header
                        viewHolder.subtitle.setText("");
                } else {
                        //base unit found
                        double equivValue = value/refUnit.getValue();
                        // For example, a unit of value 2.5 against a reference of value 0.5 gives
                        // equivValue 5, shown as "= " then the formatted 5, a space and the
                        // reference name.
                        viewHolder.subtitle.setText( "= " + DoubleFormatter.formatNumber(equivValue) + " " + refUnit.getName());
                }
        }

        return convertView;
    }
}
