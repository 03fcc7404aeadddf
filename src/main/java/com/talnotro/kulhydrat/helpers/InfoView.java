package com.talnotro.kulhydrat.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import com.talnotro.kulhydrat.activities.Help;

import java.io.IOException;

public class InfoView {
    /**
     * @param context    Activity context, in which context to show popup in.
     * @param strHelpUrl Name of html file in the www asset folder, without extension.
     */
    public static void showPopup(Context context, String strHelpUrl) {
        // A null title is passed on as the "extra-title" extra.
        showPopup(context, strHelpUrl, null); //Show popup
    }


    // ******* Shows popup ******* //

    /**
     * @param context    Activity context, in which context to show popup in.
     * @param strHelpUrl Name of html file in the www asset folder, without extension.
     * @param strTitle   Title of page.
     */
    public static void showPopup(Context context, String strHelpUrl, String strTitle) {

        // For example, "intro" becomes "www/intro.html", relative to the assets root.
        String htmlFileName = "www/" + strHelpUrl + ".html";

        // Start a search for file
        AssetManager assetManager = context.getAssets();

        // See if file exists
        try {
            // The stream is opened only to check that the file exists, and closed at once. A
            // missing file throws IOException, so no activity is started.
            assetManager.open(htmlFileName).close();

            // Start activity, pass the found info
            Intent intent = new Intent(context, Help.class);
            intent.putExtra("extra-url", "file:///android_asset/" + htmlFileName);
            intent.putExtra("extra-title", strTitle);
            context.startActivity(intent);
        } catch (IOException e) {
            // A missing file is only logged, so the user sees no feedback.
            Log.d("HeaderSetter", "file not found");
        }
    }
}
