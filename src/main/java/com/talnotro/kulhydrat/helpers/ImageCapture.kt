package com.talnotro.kulhydrat.helpers

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * The photo round of a card form: the camera app writes into a file in the cache, handed to it as
 * a content Uri from GenericFileProvider; the result is kept as that file's path (also across
 * recreation) until persistCapturedImage copies it into the app's own storage.
 * Made as a field of the activity, so nothing here touches the activity before onCreate.
 */
class ImageCapture(private val activity: Activity) {
    private var pendingPath: String? = null
    private var capturedPath: String? = null

    fun startImageCaptureIntent(caller: Activity) {
        val dir = File(caller.cacheDir, "photos")
        dir.mkdirs()
        val file = File.createTempFile("photo_", ".jpg", dir)
        pendingPath = file.path
        val uri = FileProvider.getUriForFile(caller, AUTHORITY, file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        caller.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
    }

    /** True when a photo was taken; a cancelled camera drops its empty file and changes nothing. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_IMAGE_CAPTURE) return false
        val path = pendingPath ?: return false
        pendingPath = null
        if (resultCode != Activity.RESULT_OK || File(path).length() == 0L) {
            File(path).delete()
            return false
        }
        capturedPath = path
        return true
    }

    fun hasCapturedImage(): Boolean = capturedPath?.let { File(it).exists() } ?: false

    fun getCapturedBitmap(): Bitmap? = try {
        capturedPath?.let { ImagePrescaler().loadPrescaledBitmap(it) }
    } catch (e: Exception) {
        null
    }

    /** Copies the photo into the app's files and returns that path, or null when it fails. */
    fun persistCapturedImage(): String? {
        val source = File(capturedPath ?: return null)
        return try {
            val dir = File(activity.filesDir, "cardimages")
            dir.mkdirs()
            val target = File(dir, source.name)
            source.copyTo(target, overwrite = true)
            source.delete()
            capturedPath = null
            target.path
        } catch (e: Exception) {
            null
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_PENDING, pendingPath)
        outState.putString(KEY_CAPTURED, capturedPath)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        pendingPath = savedInstanceState.getString(KEY_PENDING)
        capturedPath = savedInstanceState.getString(KEY_CAPTURED)
    }

    companion object {
        const val AUTHORITY = "com.talnotro.kulhydrat.fileprovider"
        const val REQUEST_IMAGE_CAPTURE = 1
        private const val KEY_PENDING = "imageCapturePending"
        private const val KEY_CAPTURED = "imageCaptureCaptured"
    }
}
