/*
 * Builds each list row for an array of ratios, caching the id and title views in a holder on the
 * row's tag so recycled rows skip the view lookups. Each bind colours the title, shows the id only
 * when it is positive, and appends the ratio rounded to at most two decimals.
 */
package com.talnotro.kulhydrat.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.model.ObjectRatio;

import java.text.DecimalFormat;

public class AdapterRatio extends ArrayAdapter<ObjectRatio> {

    int layoutResourceId;
    Context context;
    ObjectRatio data[] = null;

    public AdapterRatio(Context context, int layoutResourceId, ObjectRatio[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId   = layoutResourceId;
        this.context            = context;
        this.data               = data;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row        = convertView;
        RatioHolder holder = null;

        if(row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RatioHolder();

            holder.txtTitle = (TextView) row.findViewById(R.id.textViewCalcRatioText);
            holder.txtId = (TextView) row.findViewById(R.id.textViewCalcRatioId);

            row.setTag(holder);
        } else {

            holder = (RatioHolder) row.getTag();
        }

        // Set data
        ObjectRatio ratio = data[position];
        // A ratio whose name equals the dictionary_ratio500 string gets a fixed highlight colour.
        // Every other row is reset to black, because a recycled row would otherwise keep the
        // highlight.
        if(ratio.getRatioName().equals(parent.getResources().getString(R.string.dictionary_ratio500))) {
            holder.txtTitle.setTextColor(Color.parseColor("#ED174B"));
        } else {
            holder.txtTitle.setTextColor(Color.BLACK);

        }

        // Ids of zero or below show an empty field, which also clears any id left from a recycled
        // row.
        if(ratio.getRatioId() > 0) {
            holder.txtId.setText(""+ratio.getRatioId());
        } else {
            holder.txtId.setText("");
        }

        // The pattern gives at most two decimals without trailing zeros: 12.5 shows as "12.5",
        // 10.0 as "10" and 3.456 as "3.46". A ratio named "Lunch" with 12.5 therefore reads "Lunch
        // (12.5)".
        DecimalFormat df = new DecimalFormat("#.##");
        holder.txtTitle.setText(ratio.getRatioName() + " (" + df.format(ratio.getRatio()) + ")");

        return row;
    }

    static class RatioHolder {

        TextView txtId;
        TextView txtTitle;
    }
}
