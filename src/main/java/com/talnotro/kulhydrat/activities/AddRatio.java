/*
 * Checks the add-ratio form's name and value, gathering every problem into one newline-separated
 * toast. When there are none, it inserts the name and the parsed value through DBAdapter and
 * closes the screen. A comma in the value is read as a decimal point.
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.database.DBAdapter;

public class AddRatio extends Activity {

	private EditText ratioName;
	private EditText ratioValue;
	
	private float floRatio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_ratio);

		ratioName = (EditText) findViewById(R.id.editTextAddRatioName);
		ratioValue = (EditText) findViewById(R.id.editTextAddRatioRatio);
	}

	// Demand the correct user input
	public void SaveRatio(View v) {

		String strError = "";

		if (ratioName.getText().toString().equals("")) {
			strError += getString(R.string.addratio_validate_name);
		}

		if (ratioValue.getText().toString().equals("")) {
			if (strError.length() > 0)
				strError += "\n";
			strError += getString(R.string.addratio_validate_ratio);
		}

		// Parsing also runs on an empty value, where it throws, so an empty value field yields two
		// messages: the ratio one, a newline, then the number one.
		try {
			floRatio = Float.parseFloat(ratioValue.getText().toString()
					.replace(",", "."));
		} catch (NumberFormatException ex) {
			if (strError.length() > 0)
				strError += "\n";
			strError += getString(R.string.addratio_validate_rationumber);
		}

		if (strError.length() == 0)
		{
			// Reached only when the parse above succeeded, so parsing again cannot throw here.
			floRatio = Float.parseFloat(ratioValue.getText().toString()
					.replace(",", "."));
			String newName = ratioName.getText().toString();
			
			DBAdapter db = new DBAdapter(this);
			try 
			{
                db.open();
                
                // insert new ratio
                long result = db.insertRatio(newName, floRatio);
                
                // Only a positive result gets the success toast; any other result still falls
                // through to finish with no message.
                if (result > 0) {
	                Toast.makeText(getApplicationContext(), getString(R.string.addratio_success), Toast.LENGTH_SHORT).show();
                }
                
                db.close();
            }
            catch (SQLException e)
            {
            	e.printStackTrace();
            	// The form stays open with the input, so the user can try again.
            	Toast.makeText(getApplicationContext(), getString(R.string.addratio_save_error), Toast.LENGTH_LONG).show();
            	return;
            }
            finally
            {
                db.close();
            }
            
            // Runs only when no SQLException was thrown, since the catch returns after the finally
            // block.
            this.finish();
		}
		else
		{
			Toast.makeText(getApplicationContext(), strError, Toast.LENGTH_LONG).show();
		}
	}
}
