/*
 * Builds each list row for an array of cards. A row view is inflated once, and its title, details
 * and health icon views are cached in a holder stored as the view's tag. Recycled rows reuse that
 * holder, so only the data of the card at the given position is bound again.
 */
package com.talnotro.kulhydrat.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.model.ObjectCard;

/**
 * This class controls the presentation of Cards in a list.
 * The presentation includes title, titledetails and healthindication of the food.
 */
public class AdapterCardCategory extends ArrayAdapter<ObjectCard> {

    int layoutResourceId;
    Context context;
    ObjectCard data[] = null;

    /**
     * The same array goes to the base adapter and is kept here, so getView indexes the array that
     * sets the adapter's count.
     */
    public AdapterCardCategory(Context context, int layoutResourceId, ObjectCard[] data) {

        super(context, layoutResourceId, data);
        this.layoutResourceId   = layoutResourceId;
        this.context            = context;
        this.data               = data;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row        = convertView;
        CardHolder holder = null;

        if(row == null) {

            // The context passed to the constructor must be an Activity, or this cast fails when
            // the first row is inflated.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder              = new CardHolder();
            holder.txtTitle = (TextView) row.findViewById(R.id.textViewTitle);
            holder.txtTitleDetails = (TextView) row.findViewById(R.id.textViewTitleDetails);
            holder.imgHealth    = (ImageView) row.findViewById(R.id.imageViewHealth);

            row.setTag(holder);
        } else {

            holder = (CardHolder) row.getTag();
        }

        // Set data
        ObjectCard card = data[position];
        holder.txtTitle.setText(card.getTitle());

        // Details are shown capitalised, and only when longer than two characters: "fresh FRUIT"
        // becomes "Fresh fruit", while null, "" or "ok" leave the field blank.
        String strTitleDetails = (card.getTitleDetails() != null && card.getTitleDetails().length() > 2 )?
                card.getTitleDetails().substring(0, 1).toUpperCase() + card.getTitleDetails().substring(1).toLowerCase() : "";
        holder.txtTitleDetails.setText(strTitleDetails);

        // Both branches set an icon, so a recycled row never keeps the previous card's icon.
        if(card.isHealthy()) {

            holder.imgHealth.setImageDrawable(parent.getResources().getDrawable(R.drawable.icon_healthy));
        } else {

            holder.imgHealth.setImageDrawable(parent.getResources().getDrawable(R.drawable.icon_unhealthy));
        }

        return row;
    }

    static class CardHolder {

        TextView txtTitle;
        TextView txtTitleDetails;
        ImageView imgHealth;
    }
}
