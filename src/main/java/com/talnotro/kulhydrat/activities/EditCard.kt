/*
 * Edits an existing card, identified by the "cardid" intent extra, using the same add_card layout
 * as the add screen. onCreate calls LoadCard, which fills the four text fields and the camera
 * button preview and keeps references to those views. SaveCard later reads the same references and
 * checks them, then SaveCardToDatabase updates the row through DBAdapter and finishes. Photo
 * handling matches the add screen: one ImageCapture is shared by TakePhoto, onActivityResult,
 * instance-state save and restore, and the save step. The save step is the only place a new photo
 * is written to storage.
 */
package com.talnotro.kulhydrat.activities

import android.app.Activity
import android.content.Intent
import android.database.SQLException
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import com.talnotro.kulhydrat.R
import com.talnotro.kulhydrat.database.DBAdapter
import com.talnotro.kulhydrat.helpers.HeaderSetter
import com.talnotro.kulhydrat.helpers.ImageCapture
import com.talnotro.kulhydrat.helpers.ImagePrescaler
import com.talnotro.kulhydrat.helpers.Utils

import java.io.IOException

class EditCard : Activity() {
    private val imageCapture = ImageCapture(this@EditCard)
    /**
     * 0 means no card: the extra defaults to 0 when absent, and only ids above 0 trigger loading.
     */
    private var intCardId = 0
    var strError = ""
    var strTitle = ""
    var strAmount = ""
    var strUnit = ""
    var strCarbon = ""
    /**
     * Assigned only in LoadCard; SaveCard dereferences them with !!, so it expects LoadCard to
     * have run for an id above 0.
     */
    private var txtTitle: EditText? = null
    private var txtAmount: EditText? = null
    private var txtUnit: EditText? = null
    private var txtCarbon: EditText? = null
    private var imgPreview: ImageButton? = null
    var doubleAmount = 0.0
    var doubleCarbon = 0.0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_card)
        HeaderSetter().apply {
            SetupStandardHeader(this@EditCard)
            SetHelpUrl(this@EditCard, this@EditCard.getString(R.string.helpfile_editcard))
        }

        intCardId = intent.getIntExtra("cardid", 0)
        if (intCardId > 0) LoadCard()
    }

    /**
     * Opens the database, reads the card by intCardId and copies its values into the form. The
     * adapter is closed in finally whether the lookup or the view setup succeeds or throws.
     */
    private fun LoadCard() {
        val dbAdapter = DBAdapter(this@EditCard)
        try {
            dbAdapter.open()
            val objCard = dbAdapter.getMyCardById(intCardId)
            txtTitle = findViewById(R.id.editTextTitle) as EditText
            txtAmount = findViewById(R.id.editTextAmount) as EditText
            txtUnit = findViewById(R.id.editTextUnit) as EditText
            txtCarbon = findViewById(R.id.editTextCarbon) as EditText
            imgPreview = findViewById(R.id.imageButtonCamera) as ImageButton
            txtTitle!!.setText(objCard.title)
            txtAmount!!.setText(Utils.formatDigits(objCard.unitAmount))
            txtUnit!!.setText(objCard.unit)
            txtCarbon!!.setText(Utils.formatDigits(objCard.carbon))

            // Load image from specified path if exists
            val imgPath = objCard.imagePath
            // "0" is the value the save paths write when no image was persisted, so only other
            // paths are loaded.
            if (imgPath != "0") {
                try {
                    ImagePrescaler().apply {
                        // A "file:" prefix is stripped, so "file:/a/b.jpg" becomes "/a/b.jpg"
                        // before prescaled loading. Any failure is only logged, leaving the form
                        // usable without a preview.
                        val bitmap = loadPrescaledBitmap(imgPath.replace("file:", ""))
                        imgPreview!!.setImageBitmap(bitmap)
                        imgPreview!!.scaleType = ImageView.ScaleType.FIT_XY
                    }
                } catch (e: Exception) {
                    Log.d("card-image", "not found")
                    e.printStackTrace()
                }
            }
        } catch (sqle: SQLException) {
            sqle.printStackTrace()
        } catch (npe: NullPointerException) {
            npe.printStackTrace()
        } finally {
            dbAdapter.close()
        }
    }

    /**
     * Unlike the add screen, values stay as strings during checking and are converted only once
     * every field is non-empty. A comma becomes a dot first, so "2,5" parses to 2.5.
     */
    fun SaveCard(v: View) {
        if (txtTitle!!.text.toString().equals("", ignoreCase = true)) {
            strError += getString(R.string.addcard_validate_title)
        } else {
            strTitle = txtTitle!!.text.toString()
        }
        if (txtAmount!!.text.toString().equals("", ignoreCase = true)) {
            strError += getString(R.string.addcard_validate_amount)
        } else {
            strAmount = txtAmount!!.text.toString()
        }
        if (txtUnit!!.text.toString().equals("", ignoreCase = true)) {
            strError += getString(R.string.addcard_validate_unit)
        } else {
            strUnit = txtUnit!!.text.toString()
        }
        if (txtCarbon!!.text.toString().equals("", ignoreCase = true)) {
            strError += getString(R.string.addcard_validate_carbon)
        } else {
            strCarbon = txtCarbon!!.text.toString()
        }
        // Collected messages are shown together and cleared for the next press, and nothing is
        // saved in that case.
        if (strError.length > 0) {
            strError += getString(R.string.addcard_validate_help)
            Toast.makeText(this@EditCard, strError, Toast.LENGTH_LONG).show()
            strError = ""
        } else {
            doubleAmount = strAmount.replace(",", ".").toDouble()
            doubleCarbon = strCarbon.replace(",", ".").toDouble()
            SaveCardToDatabase(strTitle, doubleAmount, strUnit, doubleCarbon)
        }
    }

    /**
     * Updates the row for intCardId with the form values. The image column gets the persisted path
     * of a newly captured photo, or "0" when none was captured or persisting returns null.
     */
    private fun SaveCardToDatabase(title: String, amount: Double, unit: String, carbon: Double) {
        val dbAdapter = DBAdapter(this@EditCard)
        val localFileName = if (imageCapture.hasCapturedImage()) {
            // Persist the file locally
            imageCapture.persistCapturedImage() ?: "0"
        } else {
            "0"
        }
        try {
            dbAdapter.open()
            dbAdapter.updateMyCard(intCardId, title, amount, unit, carbon, localFileName)
            // The activity closes only when the update succeeds; SQL and null errors are printed
            // and leave the form open.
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
     * File system or camera access failures when starting the capture each show a toast, and the
     * user stays on the screen.
     */
    private fun TakePhotoInt() {
        try {
            imageCapture.startImageCaptureIntent(this@EditCard)

        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this@EditCard, "Fejl: Kunne ikke tilgå filsystemet", Toast.LENGTH_LONG).show()

        } catch (e: SecurityException) {
            e.printStackTrace()
            Toast.makeText(this@EditCard, "Fejl: Kunne ikke tilgå kameraet", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Restores the photo state after recreation and, if a photo was captured, redraws it on the
     * camera button stretched to fit.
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
     * The preview changes only when imageCapture handles the result and yields a non-null bitmap.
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
