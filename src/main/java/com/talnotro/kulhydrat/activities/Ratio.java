/*
 * Edits the insulin settings: a wanted blood glucose level, a daily insulin dose with its derived
 * 500-rule ratio, and the stored ratios, each with a delete button. Both EditText fields save to
 * the "settingsprefs" preferences on every change that parses as a number, and a dose change also
 * recomputes the 500 ratio through Update500Ratio. PopulateLinearLayout rebuilds both lists from
 * DBAdapter and the preferences, and it runs on create, on resume, at the end of Update500Ratio
 * and after each confirmed delete. onClick serves the delete buttons, whose view ids are ratio
 * ids.
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.HeaderSetter;
import com.talnotro.kulhydrat.helpers.SharedPrefUtils;
import com.talnotro.kulhydrat.helpers.Utils;
import com.talnotro.kulhydrat.model.ObjectRatio;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Ratio extends Activity implements OnClickListener {

    /**
     * Preference file name and keys; the file is opened once in onCreate and read and written
     * through sp by every handler here.
     */
    public static final String SHARED_PREF_SETTINGS = "settingsprefs";
    public static final String SHARED_PREF_GLUCOSELEVEL = "bloodglukoselevel";
    public static final String SHARED_PREF_MEASUREDGLUCOSE = "meassuredbloodglukoselevel";
    public static final String SHARED_PREF_DAILYINSULIN = "insulindailydose";
    public static final String SHARED_PREF_RATIO500 = "ratio500";
    public static final String SHARED_PREF_LASTMEALUPDATE = "updatemeal";
    public static final String SHARED_PREF_INSULINUNITS = "insulinunits";
    public static final String SHARED_PREF_VERSIONNUMBER = "version";

    /**
     * Flag that Update500Ratio reads and toggles to choose which branch adds the 500-rule text
     * row.
     */
    public static final String SHARED_PREF_INSULINLEVELSET = "insulinelevelset";
    private EditText txtWantedGlucose;
    private EditText txtDailyDose;
    private LinearLayout layoutList;
    private LinearLayout layout500;

    /**
     * Assigned in onCreate before the TextWatchers are attached, since both of them write through
     * it.
     */
    private SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ratio);

        HeaderSetter hs = new HeaderSetter();
        hs.SetupStandardHeader(this);
        hs.SetHelpUrl(this, getString(R.string.helpfile_settings));

        // Instantiate
        layoutList = (LinearLayout) findViewById(R.id.linearLayoutSettingRatios);
        layout500 = (LinearLayout) findViewById(R.id.linearLayout500Ratio);
        sp = getSharedPreferences(SHARED_PREF_SETTINGS, MODE_PRIVATE);

        txtWantedGlucose = (EditText) findViewById(R.id.editTextSettingsBloodGlukose);
        txtWantedGlucose.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                String value = txtWantedGlucose.getText().toString();
                // Empty or partial input such as "" or "-" throws NumberFormatException and leaves
                // the stored value unchanged.
                try {
                    // Accepts a decimal comma, so "5,5" is parsed as 5.5.
                    value = value.replace(",", ".");
                    Float f = Float.parseFloat(value); // just to check that
                    // its a number. Replacing
                    // it back again to a
                    // string, removes any
                    // chars.
                    sp.edit()
                            .putString(SHARED_PREF_GLUCOSELEVEL,
                                    Utils.Companion.formatDigits(f)).commit();
                } catch (NumberFormatException ex) {
                    // Not a number (yet); ignore
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        txtDailyDose = (EditText) findViewById(R.id.editTextSettingsInsulinDose);
        txtDailyDose.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String value = txtDailyDose.getText().toString();
                try {
                    value = value.replace(",", ".");
                    Float f = Float.parseFloat(value);
                    // A positive dose is stored and drives the ratio, e.g. 40 units gives 500 / 40
                    // = 12.5; zero or a negative number stores 0 and passes -1, which
                    // Update500Ratio maps to the fallback 500.
                    if (f > 0) {
                        sp.edit().putFloat(SHARED_PREF_DAILYINSULIN, f).commit();
                        Update500Ratio(f);
                    } else {
                        sp.edit().putFloat(SHARED_PREF_DAILYINSULIN, 0)
                                .commit();
                        Update500Ratio(-1);
                    }

                } catch (NumberFormatException ex) {
                    // Not a number (yet); ignore
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        PopulateLinearLayout();

    }

    /**
     * Rebuilds both containers from scratch; removing all child views first keeps repeated calls
     * from stacking duplicate rows.
     */
    public void PopulateLinearLayout() {
        DBAdapter db = new DBAdapter(this);

        try {

            db.open();
            ArrayList<ObjectRatio> arrRatio = db.getAllRatios();

            layoutList.removeAllViews();
            layout500.removeAllViews();
            // Create all the layouts
            RelativeLayout layoutContainingWholeRow;
            // One LayoutParams object of each kind is shared by every row: the text centred
            // vertically, the delete button pinned to the right edge.
            RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            textViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            RelativeLayout.LayoutParams imageButtonParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            imageButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            // Populate all layouts with TextViews and ImageButtons and add them
            for (int i = 0; i < arrRatio.size(); i++) {
                layoutContainingWholeRow = new RelativeLayout(
                        getApplicationContext());
                layoutContainingWholeRow.setLayoutParams(new LayoutParams(
                        LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT));

                TextView txtRatio = new TextView(getApplicationContext());
                txtRatio.setLayoutParams(textViewParams);
                txtRatio.setGravity(Gravity.LEFT);
                txtRatio.setTextColor(Color.BLACK);

                // Shows at most two decimals and no trailing zeros, e.g. 12.5 stays "12.5" and
                // 10.0 becomes "10".
                DecimalFormat df = new DecimalFormat("#.##");
                txtRatio.setText(arrRatio.get(i).getRatioName() + " ("
                        + df.format(arrRatio.get(i).getRatio()) + ")");
                ImageButton btnDelete = new ImageButton(
                        getApplicationContext());
                btnDelete.setLayoutParams(imageButtonParams);
                // The button's view id carries the ratio id, which onClick passes to deleteRatio.
                btnDelete.setId(arrRatio.get(i).getRatioId());
                btnDelete.setOnClickListener(this);
                btnDelete.setImageResource(android.R.drawable.ic_delete);
                btnDelete.setBackgroundColor(Color.WHITE);

                layoutContainingWholeRow.addView(txtRatio);
                layoutContainingWholeRow.addView(btnDelete);
                layoutList.addView(layoutContainingWholeRow);
            }

            // Populate layout for 500 rule, first check if daily insulin dose
            // is set
            // The 500-rule row appears only when a positive daily dose is stored.
            if (SharedPrefUtils.Companion.getFloatOrInt(sp, SHARED_PREF_DAILYINSULIN) > 0) {
                LinearLayout layout500Container = new LinearLayout(
                        getApplicationContext());
                layout500Container.setLayoutParams(new LayoutParams(
                        LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT));
                TextView txtRatio = new TextView(getApplicationContext());
                txtRatio.setLayoutParams(textViewParams);
                txtRatio.setGravity(Gravity.LEFT);
                txtRatio.setTextColor(Color.BLACK);

                DecimalFormat df = new DecimalFormat("#.##");
                // Shows the ratio Update500Ratio stored, or 0 if none was saved.
                txtRatio.setText(getString(R.string.dictionary_ratio500) + " ("
                        + df.format(sp.getFloat(SHARED_PREF_RATIO500, 0))
                        + ")");
                // Id 0 is what Update500Ratio looks up in layout500 to see whether this row
                // exists.
                txtRatio.setId(0);
                layout500Container.addView(txtRatio);
                layout500.addView(layout500Container);
            }
            layoutList.invalidate();
            layout500.invalidate();

        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            // Closed in finally, so the database is released even when a query throws.
            db.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the saved values into the fields; setText fires the TextWatchers, so a restored
        // dose is written back and recomputes the 500 ratio through Update500Ratio.
        float fDailyDose = SharedPrefUtils.Companion.getFloatOrInt(sp, SHARED_PREF_DAILYINSULIN);
        String sGlucoseLevel = sp.getString(SHARED_PREF_GLUCOSELEVEL, "");

        if (fDailyDose > 0) {
            txtDailyDose.setText(Utils.Companion.formatDigits(fDailyDose));
        }
        // An empty stored string means no level was saved, so the field keeps its layout text.
        if (!sGlucoseLevel.equals("")) {
            txtWantedGlucose.setText(sGlucoseLevel);
        }
        PopulateLinearLayout();
    }

    private void Update500Ratio(float dailyInsulinDose) {

        // Derives the 500-rule ratio as 500 divided by the daily dose; a non-positive dose, as the
        // dose watcher passes for 0, falls back to 500 / 1 = 500.
        float f500Ratio = dailyInsulinDose > 0 ? (500 / dailyInsulinDose) : (500 / 1);
        sp.edit().putFloat(SHARED_PREF_RATIO500, f500Ratio).commit();
        // Check if textview already exists
        View viewExists = layout500.findViewById(0);

        // if StorrelsesforholdSat and no insulinndover or insulindose of 0
        if (sp.getBoolean(SHARED_PREF_INSULINLEVELSET, false)
                && SharedPrefUtils.Companion.getFloatOrInt(sp, SHARED_PREF_DAILYINSULIN) < 1) {
            if (viewExists == null) {
                layout500.removeAllViews();
            }
            sp.edit().putBoolean(SHARED_PREF_INSULINLEVELSET, false).commit();
            // if StorrelsesforholdSat and insulindover exists
        } else if (sp.getBoolean(SHARED_PREF_INSULINLEVELSET, false)
                && SharedPrefUtils.Companion.getFloatOrInt(sp, SHARED_PREF_DAILYINSULIN) > 0) {
            // Flag set and a positive dose: a text row with the raw float value, e.g. "12.5", is
            // put first in layout500.
            if (viewExists == null) {
                layout500.removeAllViews();
            }
            // add textrow
            TextView tv = new TextView(this);
            tv.setText(f500Ratio + "");
            layout500.addView(tv, 0);
            // if StorrelsesforholdIkkeSat and insulindover exists
        } else if (!sp.getBoolean(SHARED_PREF_INSULINLEVELSET, false)
                && SharedPrefUtils.Companion.getFloatOrInt(sp, SHARED_PREF_DAILYINSULIN) > 0) {
            // First positive dose while the flag is clear: the row is added and the flag set.
            TextView tv = new TextView(this);
            tv.setText(f500Ratio + "");
            layout500.addView(tv, 0);
            sp.edit().putBoolean(SHARED_PREF_INSULINLEVELSET, true).commit();
        }

        // Rebuilding clears layout500 and adds the formatted 500 row back from preferences when
        // the stored dose is positive.
        PopulateLinearLayout();
    }

    public void AddRatio(View v) {
        // Opens AddRatio; onResume repopulates the list on return.
        startActivity(new Intent(this, AddRatio.class));
    }

    @Override
    public void onClick(final View v) {
        // Shared by every delete button built in PopulateLinearLayout; v is the clicked button, so
        // v.getId() is the ratio id.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false)
                .setTitle(getString(R.string.settings_deleteratio_title))
                .setMessage(getString(R.string.settings_deleteratio_warning))
                .setPositiveButton(getString(R.string.dictionary_yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                DBAdapter db = new DBAdapter(v.getContext());

                                try {
                                    db.open();
                                    db.deleteRatio(v.getId());
                                } catch (SQLException ex) {
                                    ex.printStackTrace();
                                } finally {
                                    db.close();
                                }

                                // Runs after the finally block in every case, redrawing the rows
                                // from the database.
                                PopulateLinearLayout();
                            }
                        })
                .setNegativeButton(getString(R.string.dictionary_no),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });

        dialog.create();
        dialog.show();
    }
}
