/*
 * A dialog that previews background colors on the main screen's background image and lets the user
 * keep or revert them. When the view is created, the image's current bitmap is saved so cancel can
 * restore it. Each pick from the color selector then replaces the image with a solid bitmap at
 * once, and OK just closes, leaving the last pick in place.
 */
package com.dratebex.smsquotes.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.dratebex.smsquotes.MainActivity
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.views.ColorSelectorView
import com.dratebex.smsquotes.views.CommonDialogFragment
import com.dratebex.smsquotes.views.QuoteFrameLayout

class BackgroundColorDialogFragment : CommonDialogFragment() {
    lateinit var mColorSelectorView: ColorSelectorView
    override var layoutResId = R.layout.dialog_fragment_background_color
    private var originalBitmap: Bitmap? = null

    /**
     * Looked up on first use through the host activity, so it is valid only once the fragment is
     * attached to an activity that contains quoteFrameLayout.
     */
    val backgroundImageView by lazy {
        (activity.findViewById(R.id.quoteFrameLayout) as QuoteFrameLayout).findViewById(R.id.backgroundImageView) as ImageView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view!!.findViewById(R.id.top_label) as TextView).text = "Background Color"
        (activity as MainActivity).firebaseAnalytics.trackScreen(TAG)
        mColorSelectorView = view.findViewById(R.id.color_selector_view) as ColorSelectorView
        mColorSelectorView.setListener(object: ColorSelectorView.Listener{
            override fun colorSelected(color: Int, baseColor: Int) {
                // Each pick builds a new 100x100 bitmap filled with color by eraseColor; baseColor
                // is not used.
                var bitmap = Bitmap.createBitmap(100,100, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(color)
                backgroundImageView.setImageBitmap(bitmap)
                backgroundImageView.invalidate()
            }
        })
        mColorSelectorView.setSelectedBaseColor(Color.BLACK)
        // The drawable must be a BitmapDrawable, or the cast throws; with a null bitmap,
        // return@with skips the save and originalBitmap stays null.
        if(backgroundImageView.drawable != null) {
            with(backgroundImageView.drawable as BitmapDrawable) {
                originalBitmap = Bitmap.createBitmap(this.bitmap ?: return@with)
            }
        }

        (view.findViewById(R.id.cancel_btn) as ImageButton).setOnClickListener {
            // If nothing was saved, originalBitmap is null and the image is cleared rather than
            // restored.
            backgroundImageView.setImageBitmap(originalBitmap)
            backgroundImageView.invalidate()
            dismiss()
        }

        (view.findViewById(R.id.ok_btn) as ImageButton).setOnClickListener {
            dismiss()
        }
    }


    companion object {
        /**
         * Passed to trackScreen as the screen name when the dialog view is created.
         */
        val TAG = "BackgroundColorDialogFragment"
    }
}
