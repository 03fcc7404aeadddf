package com.talnotro.kulhydrat.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.model.ObjectCard;

/**
 * Every method casts the given Context to Activity, so callers must pass an Activity whose layout
 * contains the header views used here.
 */
public class HeaderSetter extends Application {
    public String strStandardTitle = "";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    //Metoden sætter titlen i headeren til aktivitetens titel-string (eller klassenavnet, hvis den ikke findes)
    public void SetupStandardHeader(final Context context) {
        final Activity activity = (Activity)context;

        //Finds textview in layout
        TextView titleText = (TextView) activity.findViewById(R.id.textViewHeader);

        //Finds title language string for activity its in
        Resources r = context.getResources();
        // For example, the class Start gives the key "title_start".
        String titlekey = "title_" + activity.getClass().getSimpleName().toLowerCase();
        // getIdentifier returns 0 when no string has this name, which sends the next line to the
        // fallback.
        int resourcechecker = context.getResources().getIdentifier(titlekey, "string", "com.talnotro.kulhydrat");

        //Sets header text
        strStandardTitle = resourcechecker > 0 ? r.getString(resourcechecker) : activity.getLocalClassName();
        titleText.setText(strStandardTitle);

    }

    //Metoden sætter titlen i headeren til en string
    public void SetHeaderText(final Context context, String txt){
        final Activity activity = (Activity)context;
        TextView titleText = (TextView) activity.findViewById(R.id.textViewHeader);
        titleText.setText(txt);
    }

    //Sætter standardtitlen og skjuler hjælpe-knappen
    public void setHeaderTextWithoutImageIcon(final Context context){
        // The title is set before the button is hidden, so the header text is filled even when no
        // help is offered.
        SetupStandardHeader(context); //Sets header text
        hideHelpButton(context); //Hides help button image
    }

    //Skjuler hjælpe-knappen
    public void hideHelpButton(final Context context){
        final Activity activity = (Activity)context;
        ImageButton imgButton = (ImageButton) activity.findViewById(R.id.imageButtonHelp);
        imgButton.setVisibility(View.GONE);
    }

    //Sætter hjælpe-knappen til at åbne den angivne hjælpefil
    public void SetHelpUrl(final Context context, final String strHelpFileName){

        //Finds image in layout and sets onclickevent
        final Activity activity = (Activity)context;
        ImageButton imgButton = (ImageButton) activity.findViewById(R.id.imageButtonHelp);
        // This replaces any earlier listener. The file name is only resolved at click time, so a
        // missing file is noticed only then.
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Opens local help document
                InfoView.showPopup(view.getContext(), strHelpFileName);

            }
        });
    }

    //Viser søge-knappen
    public void showSearchButton(final Context ctx) {
        // Finds image in layout, shows it and sets onclickevent
        final Activity activity = (Activity) ctx;
        ImageButton imgButton = activity.findViewById(R.id.imageButtonSearch);
        imgButton.setVisibility(View.VISIBLE);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Search.showSearchPopup(ctx);
            }
        });
    }

    //Viser delknappen
    public void showShareButton(final Context ctx, final ObjectCard card){
        final Activity activity = (Activity)ctx;
        ImageButton imgButton = activity.findViewById(R.id.imageButtonShare);
        imgButton.setVisibility(View.VISIBLE);
        // card must be non-null, because its id is read right away rather than on click.
        imgButton.setOnClickListener(new Share(ctx, card.getId()));
    }
}
