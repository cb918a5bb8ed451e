/*
 * Shows a dialog for cropping imageBitmap, then saves the crop to a cache file and shows it as the
 * quote frame's background. imageBitmap must be set before the view is created, because
 * onViewCreated passes it on with a non-null assertion. Pressing OK runs getImageFromView on a
 * background thread, which writes the file from getSaveToFile, then updates backgroundImageView on
 * the UI thread and closes the dialog.
 */
package com.dratebex.smsquotes.fragment

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.dratebex.smsquotes.MainActivity
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.views.CommonDialogFragment
import com.dratebex.smsquotes.views.CropImageView
import com.dratebex.smsquotes.views.QuoteFrameLayout
import org.jetbrains.anko.async
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.IOException
import java.util.concurrent.Future

class CropDialogFragment : CommonDialogFragment() {
    companion object {
        val TAG = "CropDialogFragment"
    }

    lateinit var cropImageView: CropImageView

    var imageBitmap: Bitmap? = null

    override var layoutResId: Int = R.layout.dialog_fragment_crop
    val ORIGINAL_MAX_DIMENSION = 1088

    /**
     * Looked up lazily in the host activity's quoteFrameLayout, so that layout must exist when the
     * uiThread block first uses it.
     */
    val backgroundImageView: ImageView by lazy {
        ((activity as Activity).findViewById(R.id.quoteFrameLayout) as QuoteFrameLayout).findViewById(R.id.backgroundImageView) as ImageView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val topLabel = view!!.findViewById(R.id.top_label) as TextView
        topLabel.text = "Crop Image"
        (activity as MainActivity).firebaseAnalytics.trackScreen(TAG)
        cropImageView = view.findViewById(R.id.crop_image_view) as CropImageView
        cropImageView.setImageBitmap(imageBitmap!!)
        (view.findViewById(R.id.cancel_btn) as ImageButton).setOnClickListener {
            dismiss()
        }
        (view.findViewById(R.id.ok_btn) as ImageButton).setOnClickListener {
            getImageFromView()
        }
    }

    fun getImageFromView(): Future<Unit> = async {
        // Crop
        val mBitmap = cropImageView.getCropBitmap()
        val outputStream = context!!.contentResolver.openOutputStream(
                Uri.fromFile(getSaveToFile()))
        // Only the height is tested: a 2000x1500 crop is written as a 1088x1088 WEBP, while an
        // 800-pixel-high crop is written unchanged as PNG.
        if(mBitmap.height > ORIGINAL_MAX_DIMENSION) {
            Bitmap.createScaledBitmap(mBitmap, ORIGINAL_MAX_DIMENSION, ORIGINAL_MAX_DIMENSION, false).compress(
                    Bitmap.CompressFormat.WEBP, 90, outputStream)
        } else {
            mBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
        }
        outputStream.close()
        uiThread {
            // The view gets the full crop, not the scaled copy written to the file.
            backgroundImageView.setImageBitmap(mBitmap)
            backgroundImageView.invalidate()
            dismiss()
        }
    }

    internal fun getSaveToFile(): File {
        val mFolderFile: File = File(context!!.cacheDir, "crop")
        // The .nomedia marker is made only when the folder is first created, and a failure to
        // create it is logged and ignored.
        if (!mFolderFile.exists()) {
            mFolderFile.mkdir()
            try {
                File(mFolderFile, ".nomedia").createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        // Each name comes from the current time, so two calls in the same millisecond return the
        // same file.
        return File(mFolderFile, System.currentTimeMillis().toString() + ".crop")

    }
}
