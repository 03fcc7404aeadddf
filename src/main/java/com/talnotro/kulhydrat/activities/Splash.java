/*
 * Startup screen that prepares card data and then hands over to Main. On the first run it imports
 * the bundled xml/appcardfeed.xml through SyncronizeHandler, whose success or failure callback
 * then runs checkForUpdates; later runs go straight to checkForUpdates. That check calls the
 * update service through PSTransport only when a last update date is stored, and either transport
 * callback ends in GoToMain, which passes IsUpdateReady when the check answered HTTP 200. One
 * progress dialog spans the import and the check, and it is dismissed before leaving or on pause.
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.database.OnDatabaseHandled;
import com.talnotro.kulhydrat.database.SyncronizeHandler;
import com.talnotro.kulhydrat.helpers.SharedPrefConstants;
import com.talnotro.kulhydrat.transport.OnTransportLoaded;
import com.talnotro.kulhydrat.transport.PSTransport;

import java.io.IOException;
import java.io.InputStream;

public class Splash extends Activity implements OnTransportLoaded,
        OnDatabaseHandled {


    private SyncronizeHandler syncronizeHandler;
    /**
     * Read once in onCreate; decides between importing and checking, and whether a successful
     * import sets the preference.
     */
    private boolean mHasLoadedFirstUmbracoContent;
    /**
     * Set only by a 200 response to the "UpdateCheck" request; read by GoToMain.
     */
    private boolean mIsUpdateReady;

    public ProgressDialog progressDialogLoading;
    public SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        settings = getSharedPreferences(SharedPrefConstants.SHARED_PREF_KEY_HELPER, MODE_PRIVATE);
        mHasLoadedFirstUmbracoContent = settings.getBoolean(SharedPrefConstants.SHARED_PREF_KEY_HAS_LOADED_FIRST_UMBRACO_CONTENT, false);
        if (!mHasLoadedFirstUmbracoContent) {
            setupFirstLoadUmbracoXMLData();
        } else {
            checkForUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissed on pause so the dialog does not stay attached to a paused activity; the null
        // reset lets showProgressDialog build a new one.
        if (progressDialogLoading != null) {
            progressDialogLoading.dismiss();
            progressDialogLoading = null;
        }
    }

    /**
     * Implementation from OnTransportLoaded interface.
     */
    @Override
    public void onTransportLoadSuccess(InputStream inputStream, String tag, int responseCode) {
        // Any other status or tag still goes to Main, only without the update flag.
        if (tag.equalsIgnoreCase("UpdateCheck") && responseCode == 200) {
            mIsUpdateReady = true;
        }

        GoToMain();
    }

    /**
     * Implementation from OnTransportLoaded interface.
     */
    @Override
    public void onTransportLoadFailed(Throwable error, String tag) {
        GoToMain();
    }

    private void checkForUpdates() {
        String lastUpdateString = settings.getString(SharedPrefConstants.SHARED_PREF_KEY_LAST_UPDATE_DATE_ENTRY, "");
        // With no stored date there is nothing to send, so Main opens at once; otherwise the date
        // is appended to the service URL as stored.
        if (!lastUpdateString.isEmpty()) {
            showProgressDialog();

            PSTransport transport = new PSTransport(this, "UpdateCheck");
            transport.getRequestFromUrl(getString(R.string.umbraco_service_checkForUpdates_url) + lastUpdateString);
        } else {
            GoToMain();
        }
    }

    private void setupFirstLoadUmbracoXMLData() {
        showProgressDialog();

        try {
            // Open the appcardfeed.xml file in the app
            InputStream inputStream = getAssets().open("xml/appcardfeed.xml");
            syncronizeHandler = new SyncronizeHandler(inputStream, this, this);
            syncronizeHandler.execute(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog() {
        // On a first run the dialog is requested for the import and again for the update check;
        // this guard keeps that to one dialog.
        if (progressDialogLoading == null) {
            progressDialogLoading = new ProgressDialog(this);
            progressDialogLoading.setTitle("");
            progressDialogLoading.setMessage(getString(R.string.splash_loading_text));
            progressDialogLoading.setIndeterminate(true);
            progressDialogLoading.setCancelable(false);
            progressDialogLoading.show();
        }
    }

    private void GoToMain() {
        try {
            if (progressDialogLoading != null) {
                progressDialogLoading.dismiss();
                progressDialogLoading = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent i = new Intent(this, Main.class);
        // The extra is added only when an update is ready, so Main finds it absent otherwise.
        if (mIsUpdateReady) {
            i.putExtra("IsUpdateReady", true);
        }
        startActivity(i);
        // finish removes Splash from the back stack, so Back in Main does not return here.
        finish();
    }

    /**
     * Implementation from the OnDatabaseHandled interface.
     */
    @Override
    public void onDatabaseHandledSuccess() {
        syncronizeHandler.closeDatabase();

        // The flag is set only after a successful import, so a failed import is retried on the
        // next launch.
        if (!mHasLoadedFirstUmbracoContent) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(SharedPrefConstants.SHARED_PREF_KEY_HAS_LOADED_FIRST_UMBRACO_CONTENT, true);
            editor.apply();
        }

        checkForUpdates();
    }

    /**
     * Implementation from the OnDatabaseHandled interface.
     */
    @Override
    public void onDatabaseHandledFailed(Throwable error) {
        Log.e("Diabetes", "Import of the bundled cards failed", error);

        // A failed import still continues to the update check and on to Main.
        syncronizeHandler.closeDatabase();
        checkForUpdates();
    }
}
