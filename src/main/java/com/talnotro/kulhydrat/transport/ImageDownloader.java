/*
 * Fetches an image by URL with Picasso, saves it as a JPEG under the app's external files
 * directory and reports the saved path or a failure to a listener, tagged with a caller-supplied
 * identifier. The file name and identifier sit in fields that the Target reads when the bitmap
 * arrives, so a second call before the first finishes makes both results use the later values.
 */
package com.talnotro.kulhydrat.transport;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageDownloader   {

    private Context mCtx;
    private OnImageDownloaded mOnImageDownloaded;
    private String mImageFileName;
    private String mIdentifier;

    public ImageDownloader(Context context, OnImageDownloaded onImageDownloaded) {
        mCtx = context;
        mOnImageDownloaded = onImageDownloaded;
    }

    public void downloadImageToCache(String identifier, String image_url, String image_filename) {
        mImageFileName = image_filename;
        mIdentifier = identifier;
        // Loading is asynchronous, so this returns at once and the Target below receives the
        // result later.
        Picasso.get().load(image_url).into(imageTargetDownloader);


    }

    // image
    private Target imageTargetDownloader = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            try {
                if (mCtx.getApplicationContext() != null) {
                    if (mCtx.getApplicationContext().getExternalFilesDir(null) != null) {
                        File file = mCtx.getApplicationContext().getExternalFilesDir(null);
                        if (file != null) {
                            // The file name is appended as given, and an existing file of that
                            // name is overwritten.
                            File f = new File(file.getPath() + "/" + mImageFileName) ;
                            f.createNewFile();
                            //Write bitmap file to cache
                            FileOutputStream fo = new FileOutputStream(f);
                            // The bitmap is always written as JPEG at quality 100, whatever the
                            // source format or file extension.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                            // The stream is closed before the success callback so the listener
                            // sees a complete file.
                            fo.close();
                            // If external storage is unavailable, no listener method is called.
                            mOnImageDownloaded.onImageDownLoadSuccess(mIdentifier, f.getPath());
                        }

                    }
                }
            } catch (SQLException sql_ec) {
                // A SQLException, such as one thrown from the listener's success callback, is only
                // logged and triggers no failure callback.
                Log.e("Diabetes", "SQL error, got exception : " + sql_ec.getLocalizedMessage());
            } catch (FileNotFoundException ec) {
                Log.e("Diabetes", "Could not cache image, got exception : " + ec.getLocalizedMessage());
                mOnImageDownloaded.onImageDownLoadFailed(ec, mIdentifier);
            } catch (IOException ec) {
                Log.e("Diabetes", "Could not cache image, got exception : " + ec.getLocalizedMessage());
                mOnImageDownloaded.onImageDownLoadFailed(ec, mIdentifier);
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Log.e("Diabetes", "Could not cache image");
            // Picasso's exception is replaced by a generic Throwable, so the listener does not get
            // the original cause.
            mOnImageDownloaded.onImageDownLoadFailed(new Throwable("Could not cache image"),mIdentifier);

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
}
