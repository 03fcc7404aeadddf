/*
 * Checks a remote service for newer card content, offers the update to the user, fetches it, has
 * SyncronizeHandler process the returned stream, and then downloads each card's image one at a
 * time. The class is its own callback for transport, database and image results. The two transport
 * requests are told apart by the identifier string given to PSTransport. Dialogs are created
 * through runOnUiThread. The image callbacks share arrCards and the DBAdapter opened in
 * startDownloadingImages, so downloadCard must only run after that method has opened the adapter
 * and filled the list.
 */
package com.talnotro.kulhydrat.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.database.OnDatabaseHandled;
import com.talnotro.kulhydrat.database.SyncronizeHandler;
import com.talnotro.kulhydrat.model.ObjectCard;
import com.talnotro.kulhydrat.transport.ImageDownloader;
import com.talnotro.kulhydrat.transport.OnImageDownloaded;
import com.talnotro.kulhydrat.transport.OnTransportLoaded;
import com.talnotro.kulhydrat.transport.PSTransport;

import java.io.InputStream;
import java.util.ArrayList;

public class UpdateHelper implements OnTransportLoaded, OnDatabaseHandled, OnImageDownloaded {
    private Activity activity;
    private ProgressDialog mProgressDialog;
    /**
     * Horizontal progress dialog used only for image downloads, kept apart from mProgressDialog so
     * closing the indeterminate dialog never dismisses it; its max is the number of cards to
     * download.
     */
    private ProgressDialog mProgresDialogProgress;
    private DBAdapter mDBAdapter;
    private ImageDownloader mImageDownloader;

    private SyncronizeHandler syncronizeHandler;
    /**
     * Cards still waiting for an image, used like a stack: the last element is downloaded, and it
     * is removed once its callback arrives.
     */
    private ArrayList<ObjectCard> arrCards;

    public UpdateHelper(Activity activity) {
        this.activity = activity;
        mDBAdapter = new DBAdapter(activity);
        mImageDownloader = new ImageDownloader(activity, this);
    }

    /*
    Check for updates
     */
    public void checkForUpdates() {
        SharedPreferences sP = activity.getSharedPreferences(SharedPrefConstants.SHARED_PREF_KEY_HELPER, Activity.MODE_PRIVATE);
        String lastUpdateDate = sP.getString(SharedPrefConstants.SHARED_PREF_KEY_LAST_UPDATE_DATE_ENTRY, "");
        // With no stored date (the empty default), no request is sent and no dialog is shown.
        if (!lastUpdateDate.isEmpty()) {
            updateCheck(lastUpdateDate);
        }
    }

    /*
    Show alert when updates are available
     */
    public void showUpdateAlert() {
        // runOnUiThread lets this be called from the transport callbacks whatever thread they run
        // on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("Opdatering klar")
                        .setMessage("Der er en opdatering klar. Vil du opdatere med de nyeste kort?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only "yes" starts the fetch; "no" just cancels the dialog and
                                // leaves the stored date as it was.
                                fetchUpdatedContent();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_info).show();
            }
        });
    }

    /*
    Show alert
     */
    private void showAlertWithOnlyOkButton(final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_info).show();
            }
        });
    }

    /*
    Show indeterminate progress dialog
     */
    private void showProgressDialog(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is assigned only when this Runnable runs on the UI thread, so
                // closeProgressDialog can dismiss the dialog only after that.
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setTitle("");
                mProgressDialog.setMessage(message);
                mProgressDialog.setIndeterminate(true);
                // Not cancelable, so the dialog stays until closeProgressDialog dismisses it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        });
    }

    private void closeProgressDialog() {
        // The null check makes repeated closes harmless, and clearing the field lets the next show
        // create a fresh dialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    // Progress dialog with progress bar
    private void showProgressDialogWithProgressBar(final String message, final int amountTotal) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgresDialogProgress = new ProgressDialog(activity);
                mProgresDialogProgress.setTitle("Opdaterer");
                mProgresDialogProgress.setMessage(message);
                mProgresDialogProgress.setCancelable(false);
                mProgresDialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgresDialogProgress.setProgress(0);
                // The max equals the card count: with 5 cards, the bar is full after 5 download
                // callbacks.
                mProgresDialogProgress.setMax(amountTotal);
                mProgresDialogProgress.show();
            }
        });
    }

    private void closeProgressDialogWithProgressBar() {
        if (mProgresDialogProgress != null) {
            mProgresDialogProgress.dismiss();
            mProgresDialogProgress = null;
        }
    }

    /*
    Asyncron methods
     */
    private void updateCheck(String datecode) {
        showProgressDialog("Tjekker om der er opdatering tilgængelig...");
        // This identifier must match the string that onTransportLoadSuccess compares against,
        // ignoring case.
        PSTransport transport = new PSTransport(this, "UpdateCheck");
        // The stored date code is appended directly to the check URL.
        transport.getRequestFromUrl(activity.getString(R.string.umbraco_service_checkForUpdates_url) + datecode);
    }

    private void fetchUpdatedContent() {
        showProgressDialog("Henter nyeste opdatering...");
        PSTransport transport = new PSTransport(this, "FetchUpdatedContent");
        transport.getRequestFromUrl(activity.getString(R.string.umbraco_service_fetchContent_url));
    }

    private void startDownloadingImages() {
        // Opened for the downloads; closed here when there are none, else in
        // handleProgressOnImageDownload after the last one has been handled.
        mDBAdapter.open();
        arrCards = mDBAdapter.getAllCardsReadyForImageDownload();
        // The adapter stays open while the downloads run, because each success callback writes a
        // local path through it.
        if (arrCards.size() > 0) {
            showProgressDialogWithProgressBar("Henter opdateringer til kort - vent venligst..", arrCards.size());
            // Downloads start from the end of the list so that removing the last element stays
            // cheap.
            downloadCard(arrCards.get(arrCards.size()-1));
        } else {
            // No download callback will come, so the adapter is closed here.
            mDBAdapter.close();
        }
    }

    private void downloadCard(ObjectCard card) {
        String url = activity.getString(R.string.umbraco_service_baseUrl) + card.getImagePath();
        // For example, media id 42 and name "apple.jpg" give the file name "42_apple.jpg".
        String fileName = card.getImageMediaId() + "_" + card.getImageMediaName();
        // The card id is passed as a string identifier and parsed back in onImageDownLoadSuccess
        // to find the row to update.
        mImageDownloader.downloadImageToCache(String.valueOf(card.getId()), url, fileName);
    }

    /*
    =============================================
    Implementation of interfaces
    =============================================
     */

    /*
    Implementation of OnTransportLoaded interface
     */
    @Override
    public void onTransportLoadSuccess(InputStream result, String transportIdentifier, int retCode) {
        // The indeterminate dialog is closed before either request's result is handled.
        closeProgressDialog();
        if (transportIdentifier.equalsIgnoreCase("UpdateCheck")) {
            // For the check, only code 200 leads to the update prompt; any other code shows the
            // no-updates alert.
            if (retCode == 200) {
                showUpdateAlert();
          } else {
                showAlertWithOnlyOkButton("Ingen nye opdateringer", "Der er ikke nogen nye opdateringer tilgængelig lige nu");
          }
        } else if(transportIdentifier.equalsIgnoreCase("FetchUpdatedContent")) {
            if (retCode == 200) {
                // This dialog covers database processing and is closed in the onDatabaseHandled
                // callbacks.
                showProgressDialog("Indlæser kort...");
                syncronizeHandler = new SyncronizeHandler(result, activity, this);
                syncronizeHandler.execute(activity);
            } else {
                showAlertWithOnlyOkButton("Fejl", "Der skete en uventet fejl, prøv igen senere");
        }
        }
    }

    /*
    Implementaion OnTransportLoaded interface
     */
    @Override
    public void onTransportLoadFailed(Throwable error, String transportIdentifier) {
        // Both requests fail the same way: the dialog is closed, a generic error alert is shown,
        // and the identifier is logged.
        closeProgressDialog();
        showAlertWithOnlyOkButton("Fejl", "Der skete en uventet fejl, prøv igen senere");
        Log.e("TalnoTro", "Transport identifier : " + transportIdentifier + " fejlede med følgende fejl : " + error.getLocalizedMessage());
    }

    /*
    Implementation of OnDatabaseHandled Interface
     */
    @Override
    public void onDatabaseHandledSuccess() {
        // The sync database is closed before startDownloadingImages opens mDBAdapter.
        syncronizeHandler.closeDatabase();
        closeProgressDialog();
        startDownloadingImages();
    }

    @Override
    public void onDatabaseHandledFailed(Throwable error) {
        // The failure path never starts image downloads.
        syncronizeHandler.closeDatabase();
        closeProgressDialog();
        showAlertWithOnlyOkButton("Fejl", "Der skete en uventet fejl, prøv igen senere");
        Log.e("TalnoTro", "Database fejlede med følgende fejl : " + error.getLocalizedMessage());
    }

    /*
    Implementation of OnImageDownloadedInterface
     */
    @Override
    public void onImageDownLoadSuccess(String identifier, String localPath) {
        // The identifier is the card id from downloadCard; the path is written while the adapter
        // opened in startDownloadingImages is still open.
        mDBAdapter.updateLocalPathOnCard(Integer.parseInt(identifier), localPath);
        handleProgressOnImageDownload();
    }

    @Override
    public void onImageDownLoadFailed(Throwable error, String loadIdentifier) {
        // A failed image still advances the queue, so the remaining cards are downloaded and this
        // card gets no local path.
        handleProgressOnImageDownload();
    }

    private void handleProgressOnImageDownload() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Increment progress
                mProgresDialogProgress.incrementProgressBy(1);
                // The card just handled is always the last element, because downloadCard was given
                // the last one.
                arrCards.remove(arrCards.size()-1);

                // Close dialog if download is complete
                if (mProgresDialogProgress.getProgress() == mProgresDialogProgress.getMax() || arrCards.size() == 0) {
                    closeProgressDialogWithProgressBar();
                    mDBAdapter.close();
                } else {
                    // The next download starts from this callback, so only one download runs at a
                    // time.
                    downloadCard(arrCards.get(arrCards.size() - 1));
                }
            }
        });
    }
}
