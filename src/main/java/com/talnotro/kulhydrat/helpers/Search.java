/*
 * Shows a search dialog with a single text field. A non-blank entry, with surrounding spaces
 * trimmed, opens the CardCategory activity with the text as the "searchInput" extra, while Cancel
 * only closes the dialog. Focus and the soft keyboard are requested shortly after the dialog is
 * shown.
 */
package com.talnotro.kulhydrat.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.activities.CardCategory;

public class Search {

    public static void showSearchPopup(final Context context) {
        // Create dialog with text input
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.search_title);
        final EditText input = new EditText(context);
        alert.setView(input);

        // Check if search string has content
        alert.setPositiveButton(R.string.search_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();
                // Trimming first means input made only of spaces counts as empty, so OK then just
                // closes the dialog without starting a search.
                if (!value.isEmpty()) {
                    // Start category overview activity with query
                    Intent categoryIntent = new Intent(context, CardCategory.class);
                    categoryIntent.putExtra("searchInput", value);
                    context.startActivity(categoryIntent);
                }
            }
        });

        // Dismiss search popup
        alert.setNegativeButton(R.string.search_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        // Show popup
        alert.create().show();

        // Focus on input
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs about 100 ms after show(), posted to the main looper, so the field is
                // focused and the keyboard requested only after the dialog has been shown.
                input.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100L);
    }

}
