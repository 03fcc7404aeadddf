package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.database.DBAdapter;

import java.util.Calendar;

/**
 * Form for a meal name and its carbohydrate amount. A stored meal closes the activity; if nothing
 * is stored, the form stays open.
 */
public class AddMeal extends Activity {

	private EditText txtName, txtCarbs;

	private String strName;
	private double doubleCarbs;
	private String strError;
	
	private SharedPreferences sp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_meal);

		txtName = (EditText) findViewById(R.id.editTextMealName);
		txtCarbs = (EditText) findViewById(R.id.editTextCarbs);

		sp = getSharedPreferences("settingsprefs", MODE_PRIVATE);

	}

	@Override
	protected void onResume() {

		super.onResume();
		
		Handler handler = new Handler(Looper.getMainLooper());

		// Focus and keyboard are requested 100 ms after resume, on the main looper, so they happen
		// after the layout is shown rather than inside onResume.
		handler.postDelayed(() -> {
            txtName.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(txtName, InputMethodManager.SHOW_IMPLICIT);
        }, 100);

	}

	/**
	 * Click handler from the layout. Every validation message goes into one toast, and any message
	 * blocks saving.
	 */
	public void SaveMeal(View v) {
		strError = "";

		strName = txtName.getText().toString();

		if (strName.equalsIgnoreCase("")) {
			strError += getString(R.string.addmeal_validate_name);
		}

		if (txtCarbs.getText().toString().equalsIgnoreCase("")) {
			if (strError.length() > 5)
				strError += "\n";
			strError += getString(R.string.addmeal_validate_carbs);
		}

		if (strError.length() > 1) {
			Toast t = Toast.makeText(v.getContext(),
					strError, Toast.LENGTH_LONG);
			t.show();
		} else {
			try {
				// A comma becomes a dot so that "12,5" parses as 12.5; Double.parseDouble accepts
				// only a dot.
				doubleCarbs = Double.parseDouble(txtCarbs.getText().toString()
						.replace(",", "."));

				// Save data to database
				SaveMealToDatabase(strName, doubleCarbs);
			} catch (NumberFormatException ex) {
				Toast.makeText(v.getContext(), getString(R.string.addmeal_validate_carbsnumber),
						Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Saves all user input typed by user in Add Meal form. User input data is
	 * then stored in database.
	 * 
	 * @param strName
	 * @param doubleCarbs
	 */
	private void SaveMealToDatabase(String strName, double doubleCarbs) {

		// Final because the dialog's yes callback opens and uses this adapter later.
		final DBAdapter db = new DBAdapter(this);

		try {
			// Ask before adding when the last meal was added longer ago than the configured
			// threshold. Both branches write "updatemeal" after an insert.
			if (this.MealIsUpdatedMoreThanOneHourAgo()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);  
				
				final String newMealName = strName,
							 newMealUnit = "";
				// Unit and amount are always "" and 0, the same as on the direct path.
				final double newMealAmount = 0,
							 newMealCarbs = doubleCarbs;
				
				builder.setCancelable(false)  
				.setTitle(getString(R.string.dictionary_old_meal_title))
				.setMessage(getString(R.string.dictionary_old_meal_warning))
				.setPositiveButton(getString(R.string.dictionary_yes), new DialogInterface.OnClickListener() {  
					
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
						db.open();
						long result = db.insertMeal(newMealName, newMealUnit, newMealAmount, newMealCarbs);
						db.close();
						
						if (result > 0) {
							sp.edit()
							  .putLong("updatemeal", Calendar.getInstance().getTimeInMillis())
							  .commit();
							Main.AddMealToBadge();
							finish();
						} 
					}  
				})  
				.setNegativeButton(getString(R.string.dictionary_no), new DialogInterface.OnClickListener() {  
					
					@Override  
					public void onClick(DialogInterface dialog, int which) { 
						dialog.cancel();  
					}  
				});  
				
				builder.create();  
				builder.show();  
			} else {
				db.open();

				long result = db.insertMeal(strName, "", 0, doubleCarbs);
				db.close();

				if (result > 0) {
					Toast.makeText(this, getString(R.string.addmeal_success), Toast.LENGTH_SHORT).show();
										
					// Update variable
					Calendar myCalendar = Calendar.getInstance();
					// Records when this insert happened. MealIsUpdatedMoreThanOneHourAgo measures
					// from it, and Calc.DeleteMeal resets it to 0.
					sp.edit()
					  .putLong("updatemeal", myCalendar.getTimeInMillis())
					  .commit();
					Main.AddMealToBadge();
					
					this.finish();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks if the user has updated meal recently enough to avoid a popup
	 * informing the user the the time since last update is very long
	 * 
	 * @return Whether the meal has been updated more than one hour ago
	 */
	private boolean MealIsUpdatedMoreThanOneHourAgo() {
		
		Calendar myCal 				= Calendar.getInstance();
		Long currentTimeInMillis	= myCal.getTimeInMillis(),
			 mealUpdateTime			= sp.getLong("updatemeal", 0);
		
		// 0 means no meal is recorded (the default, or cleared by Calc.DeleteMeal), so no warning
		// is shown.
		if (mealUpdateTime > 0){
			Long millisSinceLastUpdate = currentTimeInMillis - mealUpdateTime;
			// The threshold comes from a string resource parsed as a long. For example, an insert
			// at 10:00 and a check at 11:30 give 5,400,000 ms.
			if (millisSinceLastUpdate > Long.parseLong(getString(R.string.MealTimeBeforeAlertInMilis)))
				return true;
			return false;
		} else {
			return false;
		}

	}
}
