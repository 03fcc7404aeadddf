/*
 * Hosts three tab screens (cards, calculator, settings) in one TabHost, each tab running its own
 * activity through a LocalActivityManager that this activity forwards its lifecycle calls to.
 * Intent extras can open the calculator or settings tab and show an update prompt, and each launch
 * is counted to decide whether to offer a survey. A static badge on the tab bar shows the stored
 * meal count; it is reloaded from the database on every resume, and the public static methods can
 * change it without a Main reference.
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.BadgeView;
import com.talnotro.kulhydrat.helpers.SurveyHelper;
import com.talnotro.kulhydrat.helpers.UpdateHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Main extends Activity {
    private static TabHost tabhostMain;
    private LocalActivityManager lm;
    /**
     * Static so the static badge methods can reach it; it holds the badge of the most recently
     * created Main and stays null until onCreate has run.
     */
    public static BadgeView badge;
    public TabWidget target;
    private SurveyHelper mSurveyHelper;
    private UpdateHelper mUpdateHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mUpdateHelper = new UpdateHelper(this);
        mSurveyHelper = new SurveyHelper(this);

        tabhostMain = (TabHost) findViewById(R.id.tabhost);

        // The manager must get dispatchCreate before setup(lm), because the TabHost starts the tab
        // activities through it; false keeps every tab's activity alive rather than only the
        // current one.
        lm = new LocalActivityManager(this, false);
        lm.dispatchCreate(savedInstanceState);
        tabhostMain.setup(lm);

        String tFirst = getString(R.string.tab_first);
        TabHost.TabSpec spFirstTab = tabhostMain.newTabSpec(tFirst);
        spFirstTab.setIndicator(tFirst,
                getResources().getDrawable(R.drawable.tab_cards));
        spFirstTab.setContent(new Intent(this, Cards.class));

        String tSecond = getString(R.string.tab_second);
        TabHost.TabSpec spSecondTab = tabhostMain.newTabSpec(tSecond);
        spSecondTab.setIndicator(tSecond,
                getResources().getDrawable(R.drawable.tab_calc));
        spSecondTab.setContent(new Intent(this, Calc.class));

        String tThird = getString(R.string.tab_third);
        TabHost.TabSpec spThirdTab = tabhostMain.newTabSpec(tThird);
        spThirdTab.setIndicator(tThird,
                getResources().getDrawable(R.drawable.tab_settings));
        spThirdTab.setContent(new Intent(this, Settings.class));

        // The add order fixes the tab indices used below: 0 cards, 1 calculator, 2 settings.
        tabhostMain.addTab(spFirstTab);
        tabhostMain.addTab(spSecondTab);
        tabhostMain.addTab(spThirdTab);

        target = tabhostMain.getTabWidget();
        // The badge is attached to tab index 1, the calculator tab.
        badge = new BadgeView(this, target, 1);

        boolean goToCalc = this.getIntent().getBooleanExtra("goToCalc", false);
        if (goToCalc) {
            tabhostMain.setCurrentTab(1);
        }

        // Checked after goToCalc, so when both extras are true the settings tab is the one shown.
        boolean goToSettings = this.getIntent().getBooleanExtra("goToSettings",
                false);
        if (goToSettings) {
            tabhostMain.setCurrentTab(2);
        }

        boolean isUpdateReady = this.getIntent().getBooleanExtra(
                "IsUpdateReady", false);
        if (isUpdateReady) {
            showUpdateAlert();
        }
        showSurveyAlert();
    }

    private void showUpdateAlert() {
        mUpdateHelper.showUpdateAlert();
    }

    private void showSurveyAlert() {
        int showCount, openingCount;

        SharedPreferences prefs = getSharedPreferences("DBFPREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();
        openingCount = prefs.getInt("OpeningCount", 0);
        showCount = prefs.getInt("ShowCount", 0);
        // The count is incremented and saved before the checks, so the first launch sees 1 and
        // shows nothing. The second launch sees 2 and shows the survey if showCount is still 0,
        // and from the tenth launch on it shows while showCount is below 3.
        edt.putInt("OpeningCount", ++openingCount).apply();

        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        Date date = new Date();
        try {
            // Formatting and reparsing today's date drops the time of day, so the check still
            // passes on the cutoff day itself; after that date no survey is shown, and any parse
            // failure is swallowed without showing one.
            Date todayWithZeroTime = (new SimpleDateFormat("MM/dd/yyyy"))
                    .parse(dateFormat.format(date));
            Date firstDate = (new SimpleDateFormat("MM/dd/yyyy"))
                    .parse("10/18/2022");
            if (firstDate.compareTo(todayWithZeroTime) >= 0) {
                if (openingCount > 9 && showCount < 3) { // show after 9 openings
                    mSurveyHelper.showSurveyAlert();
                } else if (openingCount > 1 && showCount < 1) { // show after 1st opening
                    mSurveyHelper.showSurveyAlert();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each lifecycle step is passed on to the embedded tab activities; isFinishing tells them
        // whether the host is going away for good.
        lm.dispatchPause(isFinishing());
    }

    @Override
    protected void onStop() {
        super.onStop();
        lm.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lm.dispatchDestroy(isFinishing());
    }

    public static void RemoveBadge() {
        badge.hide();
    }

    /**
     * Needs a Main to have been created first, since badge is static and otherwise null. A badge
     * reading "3" becomes "4", and an empty badge becomes "1" and is made visible; text that is
     * not a whole number makes parseInt throw NumberFormatException.
     */
    public static void AddMealToBadge() {
        if (badge.getText().length() > 0) {
            int tmp = Integer.parseInt(badge.getText().toString());
            tmp++;
            badge.setText(tmp + "");
        } else {
            badge.setText(Integer.toString(1));
            if (!badge.isShown()) {
                badge.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The database count replaces any increments made through AddMealToBadge, and a count of 0
        // hides the badge.
        DBAdapter mDbHelper = new DBAdapter(this);
        try {
            mDbHelper.open();

            int mealCount = mDbHelper.getAllMealsCount();

            if (mealCount > 0) {
                badge.setText(Integer.toString(mealCount));
                if (!badge.isShown()) {
                    badge.show();
                }
            } else {
                badge.hide();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mDbHelper.close();
        }
        // Runs after the badge update and also when the query failed, so the tab activities are
        // always resumed.
        lm.dispatchResume();
    }
}
