/*
 * Shows one saved card chosen by id, with its title, unit amount, carbon value and optional image,
 * and lets the user pick another amount on a number wheel, which scales the carbon value in
 * proportion. The current title, unit, amount and scaled carbon are kept in public fields:
 * LoadMyCard fills them, updateCalculatedAmount changes them and AddToMeal inserts them as a meal.
 * An add asks for confirmation when the last add, kept as "updatemeal" in the settings
 * preferences, is older than a configured threshold. After an add the options menu opens for four
 * seconds, and any item in it leads to the calculator tab of Main.
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.BadgeView;
import com.talnotro.kulhydrat.helpers.HeaderSetter;
import com.talnotro.kulhydrat.helpers.ImagePrescaler;
import com.talnotro.kulhydrat.helpers.Utils;
import com.talnotro.kulhydrat.model.ObjectCard;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class MyCard extends Activity {
    public String calcUnit = "";
    public String calcTitle = "";
    public int cardId = 0;
    public BadgeView badge;
    public double calcAmount = 0;
    public double calcCarbonPerUnit = 0;
    public double doubleCarbon = 0;
    /**
     * Unit amount per unit of carbon, fixed when the card loads and used to rescale the carbon
     * value whenever the amount changes.
     */
    public double floRatio;
    private WheelView wheel;
    private SharedPreferences sp;
    /**
     * Used by the CountDownTimer callback to close the options menu.
     */
    private Activity actThis;

    @Override
    protected void onResume() {
        super.onResume();
        LoadMyCard();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.my_card);

        HeaderSetter header = new HeaderSetter();
        header.SetupStandardHeader(this);
        header.SetHelpUrl(this, getString(R.string.helpfile_card));

        sp = getSharedPreferences("settingsprefs", Activity.MODE_PRIVATE);

        cardId = this.getIntent().getIntExtra("cardid", 0);
        actThis = this;
        // An id of 0, the default when the extra is missing, skips the load here, but onResume
        // still calls LoadMyCard with whatever cardId holds.
        if (cardId > 0) {
            LoadMyCard();
        }
    }

    /**
     * Runs from onCreate and on every resume, so the card is read again from the database each
     * time the screen comes back.
     */
    private void LoadMyCard() {
        DBAdapter mDbHelper = new DBAdapter(this);
        try {
            mDbHelper.open();

            ObjectCard c = mDbHelper.getMyCardById(cardId);

            //findViews
            TextView tvTop = (TextView) findViewById(R.id.textViewTop);
            TextView tvBottom = (TextView) findViewById(R.id.textViewBottom);
            ImageView imgPanel = (ImageView) findViewById(R.id.imageViewMyCard);

            calcTitle = c.getTitle();
            HeaderSetter header = new HeaderSetter();
            header.SetHeaderText(this, calcTitle);

            calcUnit = c.getUnit();
            calcCarbonPerUnit = c.getCarbon();
            doubleCarbon = calcCarbonPerUnit;

            String calcAmountString = Utils.Companion.round(c.getUnitAmount());
            calcAmount = c.getUnitAmount();
            // Example: a card with unit amount 100 and carbon 20 gives a ratio of 5, so choosing
            // 150 on the wheel later gives 150 / 5 = 30.
            floRatio = calcAmount / calcCarbonPerUnit;

            String title = calcTitle + " (" + calcAmountString + " " + calcUnit + ")";

            String imgURI = c.getImagePath();

            // The string "0" marks a card without an image. Otherwise a "file:" prefix is removed
            // to get a plain path, and a failed load only logs and leaves the image view as it
            // was.
            if (!imgURI.equals("0")) {
                try {
                    ImagePrescaler ip = new ImagePrescaler();
                    Bitmap bm = ip.loadPrescaledBitmap(imgURI.replace("file:", ""));
                    imgPanel.setImageBitmap(bm);
                    imgPanel.setScaleType(ImageView.ScaleType.FIT_XY);
                } catch (Exception ex) {
                    Log.d("card-image", "not found");
                }
            }
            tvTop.getRootView().setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.bg_card_unhealthy));
            tvTop.setText(getString(R.string.dictionary_carbon_value, Utils.Companion.round(doubleCarbon)));
            tvBottom.setText(title);

            View addToMealButton = findViewById(R.id.imageButtonAddToMeal);
            // Created only once, because LoadMyCard runs again on each resume.
            if (badge == null)
                badge = new BadgeView(this, addToMealButton);
            updateBadge(mDbHelper);

            wheel = (WheelView) findViewById(R.id.numericscroller);

            // The wheel offers whole numbers from 0 to 300, and its start position truncates the
            // card amount, so 37.5 starts at 37.
            NumericWheelAdapter numberadapter = new NumericWheelAdapter(this, 0, 300);

            numberadapter.setItemResource(R.layout.numeric_wheel_item);
            wheel.setViewAdapter(numberadapter);
            wheel.setCurrentItem((int) calcAmount);

            header.showShareButton(this, c);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            mDbHelper.close();
        }
    }

    /**
     * Sets and shows the meal count when it is above 0 and leaves the badge as it is otherwise;
     * dba must already be open.
     */
    private void updateBadge(DBAdapter dba) {
        if (badge == null) {
            return;
        }

        int mealCount = dba.getAllMealsCount();
        if (mealCount > 0) {
            badge.setText(Integer.toString(mealCount));
            badge.show();
        }
    }


    public void Arrows(View v) {
        SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerNumber);
        slider.animateOpen();
    }

    /**
     * The wheel's value is applied only when the drawer is closed through this method.
     */
    public void CloseDrawer(View v) {
        updateCalculatedAmount(wheel.getCurrentItem());
        SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerNumber);
        slider.animateClose();
    }

    /**
     * The new amount replaces calcAmount, which AddToMeal inserts, and the carbon value is worked
     * out from floRatio rather than from the stored carbon.
     */
    private void updateCalculatedAmount(float amount) {
        calcAmount = amount;
        String title = calcTitle + " (" + Utils.Companion.round(calcAmount) + " " + calcUnit + ")";
        TextView tvBottom = (TextView) findViewById(R.id.textViewBottom);
        tvBottom.setText(title);

        TextView tvTop = (TextView) findViewById(R.id.textViewTop);
        doubleCarbon = calcAmount / floRatio;
        tvTop.setText(getString(R.string.dictionary_carbon_value, Utils.Companion.round(doubleCarbon)));
    }

    public void AddToMeal(final View v) {
        final DBAdapter mDbHelper = new DBAdapter(this);
        try {
            // In this branch the insert waits for Yes. By then this method's finally has already
            // closed mDbHelper, so the Yes handler opens it again and closes it itself.
            if (MealIsUpdatedMoreThanOneHourAgo()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false)
                        .setTitle(getString(R.string.dictionary_old_meal_title))
                        .setMessage(getString(R.string.dictionary_old_meal_warning))
                        .setPositiveButton(getString(R.string.dictionary_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mDbHelper.open();
                                long added = mDbHelper.insertMeal(calcTitle, calcUnit, calcAmount, doubleCarbon);
                                if (added > 0) {
                                    updateBadge(mDbHelper);
                                    Toast.makeText(v.getContext(), getString(R.string.dictionary_meal_added), Toast.LENGTH_SHORT).show();
                                    Calendar cal = Calendar.getInstance();
                                    // The timestamp is saved only when insertMeal returns a
                                    // positive row id, so a failed insert does not restart the
                                    // warning interval.
                                    sp.edit().putLong("updatemeal", cal.getTimeInMillis()).commit();
                                }
                                mDbHelper.close();
                            }
                        })
                        .setNegativeButton(getString(R.string.dictionary_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create();
                builder.show();
            } else {
                mDbHelper.open();
                long added = mDbHelper.insertMeal(calcTitle, calcUnit, calcAmount, doubleCarbon);
                if (added > 0) {
                    updateBadge(mDbHelper);
                    mDbHelper.close();
                    Toast.makeText(this, getString(R.string.dictionary_meal_added), Toast.LENGTH_SHORT).show();
                    Calendar cal = Calendar.getInstance();
                    sp.edit().putLong("updatemeal", cal.getTimeInMillis()).commit();
                }
            }
            // Opened right after the add attempt, in the dialog branch even before the user
            // answers, and closed again by the timer after 4000 ms.
            actThis.openOptionsMenu();

            new CountDownTimer(4000, 4000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    actThis.closeOptionsMenu();
                }

            }.start();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mDbHelper.close();
        }

    }

    public void EditCard(View v) {
        Intent editintent = new Intent(v.getContext(), EditCard.class);
        editintent.putExtra("cardid", cardId);
        startActivity(editintent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item leads here: Main starts on its calculator tab, CLEAR_TOP returns to an
        // existing Main in the task by removing the activities above it, and this screen finishes.
        Intent intentCalculator = new Intent(this, Main.class);
        intentCalculator.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentCalculator.putExtra("goToCalc", true);
        startActivity(intentCalculator);
        this.finish();

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gotocalc, menu);
        return true;
    }

    /**
     * Returns false when no add time is stored or it was reset to 0. Otherwise it returns true
     * only if the elapsed milliseconds exceed the number in the MealTimeBeforeAlertInMilis string;
     * with 3600000, an add 90 minutes ago gives true and one 30 minutes ago gives false. That
     * string must parse as a long, or parseLong throws NumberFormatException.
     */
    private boolean MealIsUpdatedMoreThanOneHourAgo() {
        Calendar cal = Calendar.getInstance();
        Long lastTime = sp.getLong("updatemeal", 0);
        Long nowInMillis = cal.getTimeInMillis();

        if (lastTime > 0 && (nowInMillis - lastTime) > Long.parseLong(getString(R.string.MealTimeBeforeAlertInMilis))) {
            return true;
        } else {
            return false;
        }
    }

}
