/*
 * Main calculator screen: shows the carbohydrate total of the stored meals, read through
 * DBAdapter, and the insulin-unit text saved under "insulinunits" in "settingsprefs". onResume
 * reloads both, so values written by AddMeal and CalcDetails appear on return. Button handlers
 * open AddMeal, CalcDetails or MealList, or show an info popup. DeleteMeal wipes the meals and
 * their saved state after a yes/no dialog.
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.HeaderSetter;
import com.talnotro.kulhydrat.helpers.InfoView;
import com.talnotro.kulhydrat.helpers.ToastSetter;
import com.talnotro.kulhydrat.helpers.Utils;

public class Calc extends Activity {

	private TextView calculatorMealAmount;
	private TextView txtInsulinUnits;
	
	public ToastSetter toaster;

	private String strInsulinUnits;
	
	private SharedPreferences sp;

	/**
	 * ToastSetter decides whether this press counts as the confirming one; otherwise the press is
	 * swallowed and the activity stays.
	 */
	@Override
	public void onBackPressed() {
		// Only leave when the back button has already been pressed once
	    if(toaster.HasPressedOnce(this)){
	        super.onBackPressed();
	    }
	}
	
	@Override
	protected void onResume() {

		super.onResume();

		SetTotalCarbon();
		SetInsulinUnitsNeeded();
	}

	public void AddMeal(View v) {

		Intent i = new Intent(this, AddMeal.class);
		startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calc);
		
		// Setup header
		HeaderSetter headerSetter = new HeaderSetter();
		headerSetter.SetupStandardHeader(this);
		headerSetter.SetHelpUrl(this, getString(R.string.helpfile_calc));
		// Setup initial values
		calculatorMealAmount = (TextView) findViewById(R.id.textViewCalculatorMealAmmount);
		txtInsulinUnits = (TextView) findViewById(R.id.textViewInsulinUnits);
		
		sp = getSharedPreferences("settingsprefs", MODE_PRIVATE);
		// Must exist before the first back press, as onBackPressed calls it.
		toaster = new ToastSetter();
	}

	/**
	 * On confirm, clears all meals and resets three preference keys. Writing 0 to "updatemeal"
	 * makes AddMeal's age check return false, so the next meal is added without the old-meal
	 * prompt. The emptied measured glucose is what CalcDetails then loads into its field.
	 */
	public void DeleteMeal(final View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
			   .setTitle(getString(R.string.calc_deletemeal_title))
			   .setMessage(getString(R.string.calc_deletemeal_warning))
			   .setPositiveButton(getString(R.string.dictionary_yes), new DialogInterface.OnClickListener() {
				   
				   	@Override
				   	public void onClick(DialogInterface dialog, int which) {
				   		
				   		DBAdapter db = new DBAdapter(v.getContext());
				   		try
				   		{
				   			db.open();
				   			db.deleteAllMeals();				   						   			
				   			
				   			sp.edit().putString("insulinunits", "")
				   					 .commit();	
				   			
				   			// Update variable
				   			sp.edit()
				   			  .putLong("updatemeal", 0)
				   			  .commit();
				   			
				   			// Update variable
				   			sp.edit()
				   			  .putString("meassuredbloodglukoselevel", "")
				   			  .commit();
				   				   			
				   			// Remove badge
				   			Main.RemoveBadge();
				   		}
				   		catch (SQLException ex)
				   		{
				   			// If opening or deleting throws, the preference resets and badge
				   			// removal after the failing call are skipped, but the database is
				   			// still closed and the display refreshed.
				   			ex.printStackTrace();
				   		}
				   		catch (NullPointerException ex)
				   		{
				   			ex.printStackTrace();
				   		}
				   		finally
				   		{
				   			db.close();
				   		}
				   		
				   		// Refreshes in place, because the dialog does not leave the activity and
				   		// onResume does not run; after a successful delete the units text is
				   		// empty.
				   		SetTotalCarbon();
				   		SetInsulinUnitsNeeded();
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
	}

	public void CalcDetails(View v) {

		Intent i = new Intent(this, CalcDetails.class);
		startActivity(i);
	}

	public void MealInfo(View v) {

		Intent i = new Intent(this, MealList.class);
		startActivity(i);
	}
	
	public void Calculate(View v) {

		InfoView.showPopup(v.getContext(), "calculateInfo", "Info");
	}
	
	/**
	 * Falls back to 0.0 when the query throws an SQLException or NullPointerException; the text
	 * shown is the rounded total followed by " g".
	 */
	public void SetTotalCarbon(){
    	DBAdapter db = new DBAdapter(this);
    	double carbonCount = 0.0;
    	try
    	{
    		db.open();
    		carbonCount = db.getCarbonCount();
    	}
    	catch (SQLException e)
    	{
    		carbonCount = 0.0;
    		e.printStackTrace();
    	}
    	catch (NullPointerException e)
    	{
    		carbonCount = 0.0;
    		e.printStackTrace();
    	}
    	finally
    	{
    		db.close();
    	}
    	calculatorMealAmount.setText(Utils.Companion.round(carbonCount) + " g");
    }
    
    public void SetInsulinUnitsNeeded(){
    	// Shown exactly as stored, already formatted; empty before any Result in CalcDetails or
    	// after a delete.
    	strInsulinUnits = sp.getString("insulinunits", "");
    	txtInsulinUnits.setText(strInsulinUnits);
    }
}
