/*
 * Collects a new card's title, amount, unit and carbohydrate grams from the add_card form, checks
 * them and inserts them through DBAdapter, optionally with a photo. One ImageCapture instance is
 * shared by TakePhoto, onActivityResult, instance-state save and restore, and SaveCardToDatabase.
 * A photo is started from the button and shown as a thumbnail when the result comes back. It is
 * kept in the Bundle across recreation and written to storage only when the card is saved.
 * SaveCard either shows all validation messages in one toast or passes the parsed values on to be
 * stored, after which the activity finishes.
 */
package com.talnotro.kulhydrat.activities

import android.app.Activity
import android.content.Intent
import android.database.SQLException
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.talnotro.kulhydrat.R
import com.talnotro.kulhydrat.database.DBAdapter
import com.talnotro.kulhydrat.helpers.HeaderSetter
import com.talnotro.kulhydrat.helpers.ImageCapture

import java.io.IOException

class AddCard : Activity() {
    /**
     * Holds the pending photo from TakePhoto through onActivityResult and state restore until
     * SaveCardToDatabase persists it.
     */
    private val imageCapture = ImageCapture(this@AddCard)
    var strTitle = ""
    var doubleAmount = 0.0
    var strUnit = ""
    var doubleCarbon = 0.0
    /**
     * Collects every validation message from one SaveCard call so they all appear in a single
     * toast.
     */
    var strError = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_card)
        HeaderSetter().apply {
            SetupStandardHeader(this@AddCard)
            SetHelpUrl(this@AddCard, this@AddCard.getString(R.string.helpfile_addcard))
        }
    }

    /**
     * Handler for the save button. Fields are checked in turn and failures are appended rather
     * than returned early, so an empty title and an empty unit yield both messages.
     */
    fun SaveCard(v: View) {
        val txtTitle = findViewById<EditText>(R.id.editTextTitle)
        val txtAmount = findViewById<EditText>(R.id.editTextAmount)
        val txtUnit = findViewById<EditText>(R.id.editTextUnit)
        val txtCarbon = findViewById<EditText>(R.id.editTextCarbon)
        if (txtTitle.text.toString().equals("", ignoreCase = true)) {
            strError += getString(R.string.addcard_validate_title)
        } else {
            strTitle = txtTitle.text.toString()
        }
        if (txtAmount.text.toString().equals("", ignoreCase = true)) {
            strError += getString(R.string.addcard_validate_amount)
        } else {
            try {
                // A comma is accepted as decimal separator, so "2,5" becomes "2.5" and parses to
                // 2.5. Text that still fails to parse adds a message instead of throwing.
                doubleAmount = txtAmount.text.toString().replace(",", ".").toDouble()
            } catch (e: NumberFormatException) {
                strError += "Den indtastede mængde er ugyldig"
            }
        }
        if (txtUnit.text.toString().equals("", ignoreCase = true)) {
            strError += getString(R.string.addcard_validate_unit)
        } else {
            strUnit = txtUnit.text.toString()
        }
        if (txtCarbon.text.toString().equals("", ignoreCase = true)) {
            strError += getString(R.string.addcard_validate_carbon)
        } else {
            try {
                doubleCarbon = txtCarbon.text.toString().replace(",", ".").toDouble()
            } catch (e: NumberFormatException) {
                strError += "Det indtastede kulhydrat i gram er ugyldigt"
            }
        }
        // Any message means at least one field failed, so nothing is saved; the help text is
        // appended last.
        if (strError.length > 0) {
            strError += getString(R.string.addcard_validate_help)
            Toast.makeText(this@AddCard, strError, Toast.LENGTH_LONG).show()
            // Cleared so the next press starts without leftover messages.
            strError = ""
        } else {
            SaveCardToDatabase(strTitle, doubleAmount, strUnit, doubleCarbon)
        }
    }

    /**
     * "0" is stored when no photo was captured or persisting returns null; EditCard treats that
     * value as no image.
     */
    private fun SaveCardToDatabase(title: String, amount: Double, unit: String, carbon: Double) {
        val dbAdapter = DBAdapter(this@AddCard)
        val localFileName = if (imageCapture.hasCapturedImage()) {
            // Persist the file locally
            imageCapture.persistCapturedImage() ?: "0"
        } else {
            "0"
        }
        try {
            dbAdapter.open()
            dbAdapter.insertMyCard(title, amount, unit, carbon, localFileName)
            // The activity finishes only after a successful insert. On an SQLException or
            // NullPointerException the trace is printed and the form stays open. The adapter is
            // closed in finally either way.
            finish()
        } catch (sqle: SQLException) {
            sqle.printStackTrace()
        } catch (npe: NullPointerException) {
            npe.printStackTrace()
        } finally {
            dbAdapter.close()
        }
    }

    fun TakePhoto(v: View) {
        TakePhotoInt()
    }

    /**
     * Starting the capture can fail on file system or camera access; each case gets its own toast
     * and the user stays on the form.
     */
    private fun TakePhotoInt() {
        try {
            imageCapture.startImageCaptureIntent(this@AddCard)

        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this@AddCard, "Fejl: Kunne ikke tilgå filsystemet", Toast.LENGTH_LONG).show()

        } catch (e: SecurityException) {
            e.printStackTrace()
            Toast.makeText(this@AddCard, "Fejl: Kunne ikke tilgå kameraet", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * After recreation, such as a rotation while the camera was open, the captured state comes
     * back from the Bundle and is shown again on the camera button.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        imageCapture.onRestoreInstanceState(savedInstanceState)
        if (imageCapture.hasCapturedImage()) {
            val btnCamera = findViewById<ImageView>(R.id.imageButtonCamera)
            btnCamera.setImageBitmap(imageCapture.getCapturedBitmap())
            btnCamera.scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // call method to save the state
        imageCapture.onSaveInstanceState(outState)
    }

    /**
     * Only results that imageCapture reports as handled update the button, and a null bitmap
     * leaves it unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // call onActivityResult to do something with the data
        if (imageCapture.onActivityResult(requestCode, resultCode, data)) {
            // when the callback returns true, the bitmap is resized and filename stored
            // we can grab the resized bitmap to show a thumbnail
            val resizedBitmap = imageCapture.getCapturedBitmap()
            resizedBitmap?.let {
                val btnCamera = findViewById<ImageView>(R.id.imageButtonCamera)
                btnCamera.setImageBitmap(it)
                btnCamera.scaleType = ImageView.ScaleType.FIT_XY
            }
        }
    }
}
