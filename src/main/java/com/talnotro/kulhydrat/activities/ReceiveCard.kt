/*
 * Shows a card received through an incoming link and lets the user keep or reject it. On creation
 * it downloads the card off the main thread behind a non-cancelable progress dialog, then fills
 * the header, carbohydrate value, amount line and optional image. Saving inserts the card into the
 * local database and opens its card screen; rejecting deletes the downloaded image file and
 * returns home. The card field is set only by the download and is then read by display, save and
 * reject, so those depend on the download having finished.
 */
package com.talnotro.kulhydrat.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.SQLException
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talnotro.kulhydrat.R
import com.talnotro.kulhydrat.database.DBAdapter
import com.talnotro.kulhydrat.helpers.HeaderSetter
import com.talnotro.kulhydrat.helpers.ImagePrescaler
import com.talnotro.kulhydrat.helpers.Utils
import com.talnotro.kulhydrat.model.ObjectCard
import com.talnotro.kulhydrat.services.ShareService
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReceiveCard : Activity() {
    private var calcTitle: String = ""
    private var calcUnit: String = ""
    private var calcCarbonPerUnit = 0.0
    private var calcAmount = 0.0
    private var doubleCarbon = 0.0
    private var floRatio = 0.0
    private var card: ObjectCard? = null
    private val scope = MainScope()

    private lateinit var progressDialog: ProgressDialog

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.receive_card)

        progressDialog = ProgressDialog(this)

        // Without a link there is nothing to fetch, so the activity goes home at once and never
        // starts the coroutine.
        if (intent?.data == null) {
            redirectToHome()
            return
        }
        scope.launch {
            try {
                showProgressDialog()
                downloadCard(this@ReceiveCard, intent.data!!)
                showCard()
                hideProgressDialog()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other download or display failure closes the progress dialog first, then
                // shows an error whose OK button leads home.
                hideProgressDialog()
                Log.e("ReceiveCard", "onCreate", e)
                showErrorDialog(getString(R.string.receivecard_error_message))
            }
        }
    }

    // The download ends with the screen, and its dialog goes with the window.
    override fun onDestroy() {
        scope.cancel()
        progressDialog.dismiss()
        super.onDestroy()
    }

    private fun showProgressDialog() {
        progressDialog.setTitle(progressDialog.context.getString(R.string.receivecard_download_progress_title))
        progressDialog.setMessage(progressDialog.context.getString(R.string.receivecard_download_progress_message))
        progressDialog.isIndeterminate = true
        progressDialog.setCancelable(false)
        progressDialog.show()
    }

    private fun hideProgressDialog() {
        progressDialog.dismiss()
    }

    private fun showErrorDialog(message: String) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(alertDialogBuilder.context.getString(R.string.receivecard_download_error_title))
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setPositiveButton(android.R.string.ok) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
            redirectToHome()
        }
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
        alertDialogBuilder.show()
    }

    /**
     * withContext suspends the caller until the IO work returns, so when showCard runs on the main
     * thread the card has already been assigned.
     */
    private suspend fun downloadCard(context: Context, url: Uri) {
        withContext(Dispatchers.IO) {
            card = ShareService.download(context, url)
        }
    }

    private fun showCard() {
        // findviews
        val top = findViewById<TextView>(R.id.textViewTop)
        val info = findViewById<TextView>(R.id.textViewBottom)
        val imageView = findViewById<ImageView>(R.id.imageViewMyCard)

        // Elements
        calcTitle = card!!.title

        // Header
        val setHeader = HeaderSetter()
        setHeader.SetHeaderText(this, calcTitle)
        calcUnit = card!!.unit
        calcCarbonPerUnit = card!!.carbon
        doubleCarbon = calcCarbonPerUnit
        val unitAmountString = Utils.round(card!!.unitAmount)
        calcAmount = card!!.unitAmount
        // The amount is divided by the carbohydrate value, e.g. 100 units with 20 gives 5.0.
        // Because these are Doubles, a value of 0 yields Infinity or NaN rather than an exception.
        floRatio = calcAmount / calcCarbonPerUnit
        val amountDisplay = "$calcTitle ($unitAmountString $calcUnit)"

        val imagePath = card!!.imagePath
        // An image path of "0" means the card has no image. Otherwise the "file:" prefix is
        // stripped to get a plain file path, and a load failure is only logged, so the card still
        // shows without a picture.
        if (imagePath != "0") {
            try {
                val imageprescaler = ImagePrescaler()
                val cleanImagePath = imagePath.replace("file:", "")
                imageView.setImageBitmap(imageprescaler.loadPrescaledBitmap(cleanImagePath))
                imageView.scaleType = ImageView.ScaleType.FIT_XY
            } catch (e: Exception) {
                Log.d("card-image", "not found")
            }
        }

        top.rootView.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_card_unhealthy))

        // Show value for carbohydrates
        top.text = getString(R.string.dictionary_carbon_value, Utils.round(doubleCarbon))

        // Show item and unit of carbohydrates
        info.text = amountDisplay
    }

    /**
     * Only a positive id counts as success. If the insert throws, the id stays at -1 and an error
     * dialog is shown instead.
     */
    fun saveCard(view: View) {
        val cardId = saveCardToDatabase()
        if (cardId > 0) redirectToCard(cardId)
        else showErrorDialog(getString(R.string.receivecard_save_error_message))
    }

    fun rejectCard(view: View) {
        deleteImageFile()
        redirectToHome()
    }

    /**
     * The id is passed as an Int extra, so an id beyond the Int range would be truncated. finish()
     * removes this screen, so going back does not return to the received card.
     */
    private fun redirectToCard(cardId: Long) {
        val intent = Intent(this, MyCard::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Extras
        intent.putExtra("cardid", cardId.toInt())

        // Go there
        startActivity(intent)
        finish()
    }

    private fun redirectToHome() {
        val intent = Intent(this, Main::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * The adapter is closed in finally whether or not the insert succeeds. If the card was never
     * downloaded, the NullPointerException from card!! is caught here and -1 is returned.
     */
    private fun saveCardToDatabase(): Long {
        var cardId: Long = -1
        val dbadapter = DBAdapter(this)
        try {
            // open database
            dbadapter.open()

            // Save to database
            val title = card!!.title
            val unitAmount = card!!.unitAmount
            val unit = card!!.unit
            val carbonPerUnit = card!!.carbon
            val imagePath = card!!.imagePath
            cardId = dbadapter.insertMyCard(title, unitAmount, unit, carbonPerUnit, imagePath)
        } catch (e1: SQLException) {
            e1.printStackTrace()
        } catch (e1: NullPointerException) {
            e1.printStackTrace()
        } finally {
            // close database
            dbadapter.close()
        }
        return cardId
    }

    /**
     * Does nothing when there is no card or no path. The prefix is stripped the same way as in
     * showCard, and only an existing file is deleted.
     */
    private fun deleteImageFile() {
        card?.imagePath?.let { imagePath ->
            val file = File(imagePath.replace("file:", ""))
            if (file.exists()) {
                file.delete()
            }
        }
    }
}
