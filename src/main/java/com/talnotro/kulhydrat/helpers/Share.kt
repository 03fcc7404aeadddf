/*
 * Lets the user share one stored card as a link. A click shows a confirmation dialog, and its OK
 * button starts shareCard in a main-thread coroutine. shareCard shows a progress dialog, reads the
 * card from the database on the IO dispatcher, and uploads it through ShareService to get a Uri.
 * It then hides the progress dialog and opens the system share chooser with the link as plain
 * text. Any exception along that path hides the progress dialog and shows an error dialog instead.
 */
package com.talnotro.kulhydrat.helpers

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.talnotro.kulhydrat.R
import com.talnotro.kulhydrat.database.DBAdapter
import com.talnotro.kulhydrat.model.ObjectCard
import com.talnotro.kulhydrat.services.ShareService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Share(
        private val context: Context,
        private val cardId: Int
) : View.OnClickListener
{
    // A single dialog is reused by the show and hide steps; it is built from the constructor
    // context, so that context must be able to display dialogs.
    private var progressDialog = ProgressDialog(context)

    override fun onClick(view: View)
    {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(builder.context.getString(R.string.share_upload_information_title))
        builder.setMessage(builder.context.getString(R.string.share_upload_information_message))
        builder.setPositiveButton(android.R.string.ok) { dialog: DialogInterface, _: Int ->
            MainScope().launch {
                dialog.dismiss()
                shareCard()
            }
        }

        builder.show()
    }

    suspend fun shareCard() = withContext(Dispatchers.Main) {
        try
        {
            showProgressDialog()

            val card = getCard()
            val cardUrl = getCardUrl(card)

            // Dismissed before the chooser opens so the non-cancelable progress dialog does not
            // stay on screen behind it.
            hideProgressDialog()

            shareCardUrl(cardUrl)
        }
        catch (e: Exception)
        {
            // Needed on failure too, otherwise the non-cancelable dialog would never close.
            hideProgressDialog()

            Log.e("Share", "onClick", e)

            val message = context.getString(R.string.share_upload_error_message)
            showErrorDialog(message)
        }
    }

    private suspend fun showProgressDialog() = withContext(Dispatchers.Main) {
        progressDialog.setTitle(progressDialog.context.getString(R.string.share_upload_progress_title))
        progressDialog.setMessage(progressDialog.context.getString(R.string.share_upload_progress_message))
        progressDialog.isIndeterminate = true
        // The user cannot dismiss it during the upload; only hideProgressDialog closes it.
        progressDialog.setCancelable(false)
        progressDialog.show()

        progressDialog
    }

    private suspend fun hideProgressDialog() = withContext(Dispatchers.Main) {
        progressDialog.dismiss()
    }

    private suspend fun showErrorDialog(message: String) = withContext(Dispatchers.Main) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(builder.context.getString(R.string.share_upload_error_title))
        builder.setMessage(message)
        builder.setPositiveButton(android.R.string.ok) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.show()

        builder
    }

    private suspend fun getCard(): ObjectCard = withContext(Dispatchers.IO) {
        val db = DBAdapter(context).open()
        // finally closes the database even if the lookup throws, and the exception still reaches
        // the catch in shareCard.
        try {
            db.getMyCardById(cardId)
        } finally {
            db.close()
        }
    }

    private suspend fun getCardUrl(card: ObjectCard) = withContext(Dispatchers.IO) {
        ShareService.upload(context, card)
    }

    private suspend fun shareCardUrl(cardUrl: Uri) = withContext(Dispatchers.Main) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, cardUrl.toString())
        sendIntent.type = "text/plain"

        // A null title makes the system use its default chooser title.
        val shareIntent = Intent.createChooser(sendIntent, null)
        ContextCompat.startActivity(context, shareIntent, null)
    }
}
