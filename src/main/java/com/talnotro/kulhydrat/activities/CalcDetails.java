/*
 * Works out an insulin dose as the meal's carbohydrate total divided by a chosen ratio, plus an
 * optional correction from measured and wanted blood glucose and the daily insulin dose. Both
 * glucose fields save to "settingsprefs" as they are typed and redo the correction. The ratio list
 * holds the database ratios behind a first entry built from the "ratio500" preference, and a click
 * redoes the carbohydrate part. Result checks that the glucose fields are both filled or both
 * empty, then saves the summed dose as "insulinunits" for Calc. A daily dose below 1 sends the
 * user to Ratio first.
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.adapters.AdapterRatio;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.HeaderSetter;
import com.talnotro.kulhydrat.helpers.SharedPrefUtils;
import com.talnotro.kulhydrat.helpers.Utils;
import com.talnotro.kulhydrat.model.ObjectRatio;

import java.util.ArrayList;

public class CalcDetails extends Activity implements AdapterView.OnItemClickListener {

	private EditText txtWantedGlucose;
	private String strWantedGlucose;

	private EditText txtMeasuredGlucose;
	private String strMeasuredGlucose;
	
	private TextView tvCorrectionFormula;
	private String strCorrectionFormula;
	
	private TextView tvCorrectionResult;
	private String strCorrectionResult;
	/**
	 * Last correction in units; Result adds it only while the correction views are visible.
	 */
	private double floCorrectionResult;

	private ListView lstRatios;
	private SimpleCursorAdapter mAdapter;
	
	private TextView tvFormula;
	
	private TextView tvResult;
	/**
	 * Carbohydrate part of the dose from the last ShowFormula call, carbs divided by ratio.
	 */
	private double floResult;

	private SharedPreferences sp;
	/**
	 * Set by onCreate after its own dose check and cleared by each onResume.
	 */
	private boolean mDoseCheckedOnCreate;
	
	@Override
	protected void onResume() {
		
		// Runs before super on every later resume, so coming back from Ratio without a dose
		// redirects again. The first resume follows onCreate's own check.
		if (!mDoseCheckedOnCreate)
			DontDivideByZero();
		mDoseCheckedOnCreate = false;
		
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from Ratio, where the dose, the wanted glucose and the ratios may have changed.
		setTextFields();
		// Order matters: fields first, then the list and the first entry's formula, then the
		// correction with the reloaded daily dose.
		PopulateRatios();
		ClickFirstItem();
		CalculateCorrection();
	}

	@Override
	protected void onPause() {

		// Ratio list view
		try {
			if (mAdapter != null) {
				mAdapter.getCursor().close();
				mAdapter = null;
			}
		} catch (Exception ex) {
			Log.d("error", ex.getMessage());
		}

		super.onPause();
	}

	/**
	 * Only non-empty stored values are copied in, so an empty key leaves the field as it was. Each
	 * setText fires that field's TextWatcher, which saves the value back formatted and
	 * recalculates the correction.
	 */
	private void setTextFields() {
		// Wanted glucose
		strWantedGlucose = sp.getString("bloodglukoselevel", "");
		if (!strWantedGlucose.equals(""))
			txtWantedGlucose.setText(strWantedGlucose);

		// messured glucose
		strMeasuredGlucose = sp.getString("meassuredbloodglukoselevel", "");
		if (strMeasuredGlucose != "")
			txtMeasuredGlucose.setText(strMeasuredGlucose);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.calc_details);

		// Setup header
		HeaderSetter headerSetter = new HeaderSetter();
		headerSetter.SetupStandardHeader(this);
		headerSetter.SetHelpUrl(this, getString(R.string.helpfile_calcdetails));

		sp = getSharedPreferences("settingsprefs", MODE_PRIVATE);
		
		// Wanted glucose text input
		txtWantedGlucose = (EditText) findViewById(R.id.editTextCalcDetailsWantedBloodGlukose);
		txtWantedGlucose.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

				// Partial or non-numeric input such as "" or "," fails the parse, so the stored
				// value keeps its last parsed number; the correction is still worked out again,
				// which hides it when a field is empty.
				String value = txtWantedGlucose.getText().toString();

				if (value != null) {
					try {
						Float newValue = Float.parseFloat(value.replace(",",
								"."));

						// Stored through formatDigits, so the key holds the formatted number
						// rather than the raw text; commit writes it before the correction is
						// worked out.
						sp.edit()
								.putString(
										"bloodglukoselevel",
										Utils.Companion.formatDigits(newValue))
								.commit();

						CalculateCorrection();

					} catch (NumberFormatException ex) {
						CalculateCorrection();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		// Messured glucose text input
		txtMeasuredGlucose = (EditText) findViewById(R.id.editTextCalcDetailsMessuredBloodGlukose);
		// Same as the wanted-glucose watcher but for the measured value, whose key Calc's
		// DeleteMeal resets to empty.
		txtMeasuredGlucose.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

				String value = txtMeasuredGlucose.getText().toString();

				if (value != null) {
					try {
						Float newValue = Float.parseFloat(value.replace(",",
								"."));

						sp.edit()
								.putString(
										"meassuredbloodglukoselevel",
										Utils.Companion.formatDigits(newValue))
								.commit();

						CalculateCorrection();

					} catch (NumberFormatException ex) {
						CalculateCorrection();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		// Calc details - Correction
		tvCorrectionFormula = (TextView) findViewById(R.id.textViewCalcDetailsCorrectionFormula);
		tvCorrectionResult = (TextView) findViewById(R.id.textViewCalcDetailsCorrectionResult);
		
		// Calc details - Ratios
		lstRatios = (ListView) findViewById(R.id.listViewCalcDetailsRatioList);
		
		// Calc details - Calculus
		tvFormula = (TextView) findViewById(R.id.textViewCalcDetailsCalculus);
		tvResult = (TextView) findViewById(R.id.textViewCalcDetailsCalculusResult);

		// Runs before the fields are filled. It starts Ratio without finishing this activity, so
		// the screen is still built and is what the user returns to.
		DontDivideByZero();
		mDoseCheckedOnCreate = true;
		setTextFields();
		PopulateRatios();
		ClickFirstItem();
		// Runs last so the correction views are hidden when either field stays empty, since no
		// watcher fires in that case.
		CalculateCorrection();
	}

	/**
	 * Exit function if user tries to calculate with zero as insulin daily dose
	 */
	private void DontDivideByZero(){
		// A daily dose below 1 redirects with a toast; the correction divides 100 by this dose.
		if (SharedPrefUtils.Companion.getFloatOrInt(sp, "insulindailydose") < 1){
			Intent intent = new Intent(this, Ratio.class);
			
			Toast toast = Toast.makeText(this, getString(R.string.Calc_dontdividebyzero), Toast.LENGTH_LONG);
			toast.show();

			startActivity(intent);
		}
	}
	
	/**
	 * Id 0 is the "ratio500" entry that PopulateRatios puts first; no row is highlighted here,
	 * only the formula and result change.
	 */
	private void ClickFirstItem() {
		// Show the formula for the first ratio
		ShowFormula(0);
	}
	
	private void CalculateCorrection() {
		
		// The correction needs both fields non-empty; if either is empty both views are hidden,
		// and Result then leaves the correction out.
		if (!txtMeasuredGlucose.getText().toString().equals("") && 
			!txtWantedGlucose.getText().toString().equals("")) {

			// If a field does not parse, the catch does nothing, so the views and
			// floCorrectionResult keep their last state.
			try {
				Float floMeasuredGlucose = Float.parseFloat(txtMeasuredGlucose
						.getText().toString().replace(',', '.'));
				Float floWantedGlucose = Float.parseFloat(txtWantedGlucose
						.getText().toString().replace(',', '.'));
				float floDailyDose = SharedPrefUtils.Companion.getFloatOrInt(sp, "insulindailydose");

				strCorrectionFormula = getString(R.string.dictionary_correction)
						+ " ";  
				strCorrectionFormula += "("
						+ Utils.Companion.formatDigits(floMeasuredGlucose) + "-";
				strCorrectionFormula += Utils.Companion.formatDigits(floWantedGlucose) + ") / ";
				strCorrectionFormula += "(100/"
						+ Utils.Companion.formatDigits(floDailyDose) + ")";
				
				// Measured minus wanted, divided by 100 over the daily dose. Example: measured 12,
				// wanted 6 and daily dose 40 give 6 / 2.5 = 2.4 units. A measured value below the
				// wanted one gives a negative correction, such as 5 and 6 giving -0.4.
				floCorrectionResult = ((floMeasuredGlucose - floWantedGlucose) / (100 / floDailyDose));
				strCorrectionResult = Utils.Companion.formatDigits(floCorrectionResult);

				tvCorrectionFormula.setText(strCorrectionFormula);
				tvCorrectionResult.setText(strCorrectionResult);

				tvCorrectionFormula.setVisibility(View.VISIBLE);
				tvCorrectionResult.setVisibility(View.VISIBLE);
			} catch (NumberFormatException ex) {
			}
		} else {
			tvCorrectionFormula.setVisibility(View.INVISIBLE);
			tvCorrectionResult.setVisibility(View.INVISIBLE);
		}
	}

	public void Result(View v) {
		String measured = txtMeasuredGlucose.getText().toString();
		String wanted = txtWantedGlucose.getText().toString();
		// Exactly one filled field is rejected with a toast and the screen stays open; both empty
		// or both filled pass.
		boolean valide = true;

		// Validate
		if ((measured.length() > 0) && (wanted.length() == 0)) {
			Toast t = Toast
					.makeText(
							this,
							"Du skal enten udfylde ønsket blodglukose, eller fjerne målt blodglukose",
							Toast.LENGTH_LONG);
			t.show();
			valide = false;
		}

		if ((measured.length() == 0) && (wanted.length() > 0)) {
			Toast t = Toast
					.makeText(
							this,
							"Du skal enten udfylde målt blodglukose, eller fjerne ønsket blodglukose",
							Toast.LENGTH_LONG);
			t.show();
			valide = false;
		}

		// Save values
		if (valide) {
			String strInsulinUnits;
			// Visibility stands for whether CalculateCorrection last produced a correction.
			// Example: a carbohydrate part of 3 and a correction of 2.4 save 5.4, formatted, as
			// "insulinunits", which Calc shows on resume.
			if (tvCorrectionResult.getVisibility() == View.VISIBLE) {
				// Correction + carbon ratio
				strInsulinUnits = Utils.Companion.formatDigits(floCorrectionResult + floResult);
			} else {
				// Only Carbon ratio
				strInsulinUnits = Utils.Companion.formatDigits(floResult);
			}
			
			sp.edit().putString("insulinunits", strInsulinUnits).commit();
			
			finish();
		}
	}

	/**
	 * Prepends an ObjectRatio with id 0 and the "ratio500" preference value to the database
	 * ratios, so that entry always sits at position 0, and makes this activity the click listener.
	 * If a caught exception is thrown, the list keeps its former adapter.
	 */
	private void PopulateRatios() {
		DBAdapter db = new DBAdapter(this);
		try {
			db.open();

			ArrayList<ObjectRatio> ratios = db.getAllRatios();

			ratios.add(0, new ObjectRatio(0, getString(R.string.dictionary_ratio500),
					sp.getFloat("ratio500", 0)));

			ObjectRatio[] templist = new ObjectRatio[ratios
					.size()];

			templist = ratios
					.toArray(templist);

			AdapterRatio ratioAdapter = new AdapterRatio(
					this, R.layout.ratio_entry, templist);

			lstRatios.setAdapter(ratioAdapter);
			lstRatios.setOnItemClickListener(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * Returns -1 when opening or the lookup throws one of the caught exceptions; ShowFormula uses
	 * the returned value as the divisor.
	 */
	private double LoadRatio(int RatioId) {

		float ratio = -1;
		DBAdapter db = new DBAdapter(this);
		try {
			// Ratio name and value
			db.open();

			ratio = db.getRatioById(RatioId);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		return ratio;
	}

	private double LoadTotalCarbs() {

		// Stays -1 when opening or the query throws one of the caught exceptions.
		double total = -1;
		DBAdapter db = new DBAdapter(this);
		try {
			db.open();

			total = db.getCarbonCount();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		return total;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		
		// Reset text color of the rows on screen, the list's only children
		for (int i = 0; i < lstRatios.getChildCount(); i++){
			View tempItem = lstRatios.getChildAt(i);
			TextView temp = (TextView) tempItem
					.findViewById(R.id.textViewCalcRatioText);
			temp.setTextColor(Color.BLACK); // Initial Color
		}
		
		// Highlight the clicked item
		TextView text = (TextView) v.findViewById(R.id.textViewCalcRatioText);
		// Resetting every visible row to black first leaves only the clicked one red.
		text.setTextColor(Color.parseColor("#ED174B"));

		TextView idText = (TextView) v.findViewById(R.id.textViewCalcRatioId);

		// An adapter id of 0 picks the preference ratio; any other row is looked up by the number
		// parsed from its id text view.
		if (id == 0)
			ShowFormula((int) id);
		else
			ShowFormula(Integer.parseInt((String) idText.getText()));
	}
	
	/**
	 * Divides the carbohydrate total by the ratio and keeps the quotient in floResult for Result.
	 * Id 0 reads "ratio500" from preferences, and other ids come from the database. Example: 60 g
	 * with ratio 20 gives a result of 3.
	 */
	private void ShowFormula(int RatioId) {
		double carbs = LoadTotalCarbs();
		double ratio = (RatioId == 0) ? sp.getFloat("ratio500", 0)
				: LoadRatio(RatioId);

		String result = Utils.Companion.formatDigits(carbs / ratio);
		floResult = carbs / ratio;

		String formula = "";
		formula += Utils.Companion.formatDigits(carbs) + "g ";
		formula += getString(R.string.dictionary_carbon).toLowerCase() + " / ";
		formula += Utils.Companion.formatDigits(ratio);

		tvFormula.setText(formula);
		tvResult.setText(result);
	}
}
