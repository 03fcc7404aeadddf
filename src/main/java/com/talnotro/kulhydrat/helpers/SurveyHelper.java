/*
 * Shows a survey invitation dialog on the given activity and counts how often it has been offered,
 * in the private "DBFPREF" preferences under "ShowCount". The count is raised on each call, before
 * the dialog appears. The positive button sets the count to 5 and opens the survey link in a
 * browser; the negative button only closes the dialog.
 */
package com.talnotro.kulhydrat.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class SurveyHelper {
    private Activity activity;

    public SurveyHelper(Activity activity){
        this.activity = activity;
    }

    public void showSurveyAlert(){
        //Tæller hvor mange gange undersøgelsen er blevet vist
        final SharedPreferences prefs = activity.getSharedPreferences("DBFPREF", Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Reads the stored count, 0 if it is absent, and writes it back plus one, so a first call
        // stores 1; apply() saves in the background.
        editor.putInt("ShowCount", prefs.getInt("ShowCount", 0) + 1).apply();

        // The dialog is built and shown on the UI thread, so showSurveyAlert can be called from
        // any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // AlertDialog
                new AlertDialog.Builder(activity)
                        .setTitle("Brugerundersøgelse")
                        .setMessage("Hvad synes du om appen 'Diabetes og kulhydrattælling'? Giv din mening til kende i vores brugerundersøgelse - al data behandles anonymt.")
                        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                //Sætter tælleren til 5
                                editor.putInt("ShowCount", 5).apply();

                                //Åbner undersøgelsen i browseren
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://survey.example/LinkCollector?key=YOUR_SURVEY_KEY"));
                                activity.startActivity(browserIntent);

                                //Lukker popup viduet
                                di.dismiss();
                            }
                        })
                        .setNegativeButton("Nej", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                //Lukker popup viduet
                                di.cancel();
                            }
                        })
                        .show();
            }
        });
    }
}
