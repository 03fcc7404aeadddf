/*
 * Lists every stored meal with its name, amount and carbon value, and gives each row a delete
 * button that asks for confirmation. The list is rebuilt in onCreate, on each resume and after
 * each confirmed delete, always through PopulateMealList, which hands a new array to a new
 * AdapterMealList. A delete also resets the "updatemeal" preference to 0, the timestamp MyCard
 * reads to decide whether to warn about an old meal.
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.HeaderSetter;
import com.talnotro.kulhydrat.helpers.Utils;
import com.talnotro.kulhydrat.model.ObjectMeal;

import java.util.ArrayList;

public class MealList extends Activity {
    private ListView lstMeals;
    /**
     * The "settingsprefs" file, the same one in which MyCard stores the "updatemeal" timestamp.
     */
    private SharedPreferences sp;

    @Override
    protected void onResume() {
        super.onResume();
        PopulateMealList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meallist);

        HeaderSetter header = new HeaderSetter();
        header.SetupStandardHeader(this);
        header.SetHelpUrl(this, getString(R.string.helpfile_meallist));
        
        this.lstMeals = (ListView)findViewById(R.id.listViewMealListList);
        sp = getSharedPreferences("settingsprefs", Activity.MODE_PRIVATE);
        PopulateMealList();
    }

    /**
     * An empty meal list gives an empty array and an empty ListView; failures are printed, and the
     * connection is closed in finally in every case.
     */
    public void PopulateMealList() {
        DBAdapter mDbHelper = new DBAdapter(this);
        try {
            mDbHelper.open();

            ArrayList<ObjectMeal> meals = mDbHelper.getAllMeals();

            ObjectMeal[] mealsArr = meals.toArray(new ObjectMeal[meals.size()]);

            AdapterMealList adapter = new AdapterMealList(this, R.layout.meallist_entry, mealsArr);

            this.lstMeals.setAdapter(adapter);

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            mDbHelper.close();
        }
    }

    public void AddMeal(View v) {
        Intent addintent = new Intent(this, AddMeal.class);
        startActivity(addintent);
    }

    public class AdapterMealList extends ArrayAdapter<ObjectMeal> {
        Context context;
        int layoutResourceId;
        /**
         * getView reads rows from this array by position, so it has to be the same array that was
         * passed to super.
         */
        ObjectMeal data[] = null;

        public AdapterMealList(Context context, int layoutResourceId,
                               ObjectMeal[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View row = convertView;
            MealHolder holder = null;

            // New rows are inflated once and their child views cached in a MealHolder tag, while
            // recycled rows reuse that tag. Every field below is therefore set on each call, so a
            // recycled row does not keep showing the values of an earlier meal.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new MealHolder();
                holder.txtAmount = (TextView) row
                        .findViewById(R.id.textViewMealEntryAmount);
                holder.txtCarbon = (TextView) row
                        .findViewById(R.id.textViewMealEntryCarbon);
                holder.txtName = (TextView) row
                        .findViewById(R.id.textViewMealEntryName);
                holder.imgbDelete = (ImageButton) row
                        .findViewById(R.id.imageButtonMealListDeleteMeal);

                row.setTag(holder);
            } else {
                holder = (MealHolder) row.getTag();
            }

            ObjectMeal meal = data[position];

            holder.txtName.setText(meal.getMealName());

            // An amount of exactly 0.0 shows as empty text instead of "0g ".
            if (meal.getMealAmount() == 0.0)
                holder.txtAmount.setText("");
            else
                holder.txtAmount.setText(Utils.Companion.formatDigits(meal.getMealAmount())
                        + "g ");

            // Builds text such as "(<formatted carbon>g <carbon word in lower case>)" from the
            // parent's resources.
            holder.txtCarbon.setText("(" + Utils.Companion.formatDigits(meal.getMealCarbon())
                    + "g "
                    + parent.getResources().getString(R.string.dictionary_carbon)
                    .toLowerCase() + ")");

            // The button's view id is replaced with the meal id so that the click handler can
            // tell, through v.getId(), which meal to delete. This is redone on each bind, so the
            // button of a recycled row points at the meal that row now shows.
            holder.imgbDelete.setId(meal.getMealId());
            holder.imgbDelete.setImageResource(android.R.drawable.ic_delete);
            holder.imgbDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    // Not cancelable, so the back key does not dismiss the dialog; only Yes or No
                    // closes it.
                    builder.setCancelable(false)
                            .setTitle(parent.getResources().getString(R.string.meallist_deletemeal_title))
                            .setMessage(parent.getResources().getString(R.string.meallist_deletemeal_warning))
                            .setPositiveButton(parent.getResources().getString(R.string.dictionary_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    DBAdapter myDbHelper = new DBAdapter(v.getContext());
                                    try {
                                        myDbHelper.open();
                                        myDbHelper.deleteMeal(v.getId());
                                        // Writing 0 clears the last-added timestamp, so MyCard's
                                        // next add comes without the old-meal warning.
                                        sp.edit().putLong("updatemeal", 0).commit();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    } finally {
                                        myDbHelper.close();
                                    }
                                    // Runs after close, even when the delete failed, so the list
                                    // shows whatever is now in the database.
                                    PopulateMealList();
                                }
                            })
                            .setNegativeButton(parent.getResources().getString(R.string.dictionary_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create();
                    builder.show();
                }
            });

            return row;
        }

        class MealHolder {
            TextView txtAmount;
            TextView txtCarbon;
            TextView txtName;
            ImageButton imgbDelete;
        }
    }
}
