/*
 * Settings menu screen whose buttons open the Ratio and VersionHistory screens; leaving it with
 * Back is gated by ToastSetter.
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.helpers.HeaderSetter;
import com.talnotro.kulhydrat.helpers.ToastSetter;

public class Settings extends Activity {

	private ToastSetter toaster;

	@Override
	public void onBackPressed() {
		// Back leaves the screen only when toaster.HasPressedOnce returns true; otherwise the
		// press is consumed.
		if (toaster.HasPressedOnce(this)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Setup header
		HeaderSetter hs = new HeaderSetter();
		// Header without an icon and, unlike Ratio, without a help link.
		hs.setHeaderTextWithoutImageIcon(this);

		// Toast Setter
		toaster = new ToastSetter();
	}

	/**
	 * Starts the Ratio activity.
	 */
	public void btnActionRatio(View v) {
		startActivity(new Intent(this, Ratio.class));
	}

	/**
	 * Starts the VersionHistory activity.
	 */
	public void btnActionVersionChange(View v) {
		startActivity(new Intent(this, VersionHistory.class));
	}
}
