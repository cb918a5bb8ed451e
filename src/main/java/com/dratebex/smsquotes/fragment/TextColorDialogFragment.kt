/*
 * Lets the user change the quote text's colour and alpha live, then keep or roll back the change.
 * onViewCreated first takes a snapshot of the colour, base colour and alpha from the
 * MovableTextView's data. The colour selector, the alpha seek bar and the plus and minus buttons
 * then write straight into that same data and invalidate the view so it redraws. Cancel writes the
 * snapshot back and ok keeps the edits; both dismiss the dialog and show the activity toolbar
 * again.
 */
package com.dratebex.smsquotes.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import com.dratebex.smsquotes.MainActivity
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.views.ColorSelectorView
import com.dratebex.smsquotes.views.CommonDialogFragment
import com.dratebex.smsquotes.views.MovableTextView
import com.dratebex.smsquotes.views.QuoteFrameLayout

import org.jetbrains.anko.onClick

class TextColorDialogFragment: CommonDialogFragment() {
    companion object {
        val TAG = "TextColorDialogFragment"
    }


    /**
     * Overrides the layout resource id declared by CommonDialogFragment.
     */
    override var layoutResId = R.layout.dialog_fragment_text_color

    /**
     * Snapshot fields whose defaults are replaced in onViewCreated before any button or the seek
     * bar reads them.
     */
    var originalColor = Color.BLACK
    var originalColorBase = Color.BLACK
    var originalAlpha = 255
    // Looked up lazily from the hosting activity's quote frame
    val quoteTextView: MovableTextView by lazy {
        (activity.findViewById(R.id.quoteFrameLayout) as QuoteFrameLayout).findViewById(R.id.quoteTextView) as MovableTextView
    }
    lateinit var mColorSelectorView: ColorSelectorView

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view!!.findViewById(R.id.top_label) as TextView).text = "Text Color"

        (activity as MainActivity).firebaseAnalytics.trackScreen(TAG)
        originalColor = quoteTextView.data.textColor
        originalColorBase = quoteTextView.data.textColorBase
        originalAlpha = quoteTextView.data.textAlpha

        mColorSelectorView = view.findViewById(R.id.color_selector_view) as ColorSelectorView
        // Each pick stores both the final and the base colour and redraws; alpha is left as it
        // was.
        mColorSelectorView.setListener(object : ColorSelectorView.Listener {
            override fun colorSelected(color: Int, baseColor: Int) {
                quoteTextView.data.textColor = color
                quoteTextView.data.textColorBase = baseColor
                quoteTextView.invalidate()
            }
        })
        // The selector is seeded from the stored base colour, not from the final colour.
        mColorSelectorView.setSelectedBaseColor(quoteTextView.data.textColorBase)

        // This must follow the snapshot above, because the bar and label start from originalAlpha.
        setupAlphaSeekBar(view)

        (view.findViewById(R.id.cancel_btn) as ImageButton).setOnClickListener {
            // Restores the color, base color and alpha saved in onViewCreated.
            quoteTextView.data.textColor = originalColor
            quoteTextView.data.textColorBase = originalColorBase
            quoteTextView.data.textAlpha = originalAlpha
            quoteTextView.invalidate()
            dismiss()
            (activity as MainActivity).showToolbar()
        }


        (view.findViewById(R.id.ok_btn) as ImageButton).setOnClickListener {
            dismiss()
            (activity as MainActivity).showToolbar()
        }
    }

    lateinit var alphaSizeSeekBar : SeekBar
    lateinit var alphaSizeValueTxt : TextView
    private fun setupAlphaSeekBar(view: View) {
        alphaSizeSeekBar = view.findViewById(R.id.alpha_size_seek_bar) as SeekBar
        alphaSizeValueTxt = view.findViewById(R.id.alpha_size_value_text) as TextView

        // The range 0..255 matches a colour's alpha channel, so for example a progress of 128 is
        // about half opacity.
        alphaSizeSeekBar.max = 255;
        alphaSizeSeekBar.progress = originalAlpha;
        alphaSizeValueTxt.text = originalAlpha.toString();

        alphaSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags are applied here; progress set in code by the plus and minus
                // buttons skips this branch, so those handlers update the data and the label
                // themselves.
                if (fromUser) {

                    quoteTextView.data.textAlpha = progress
                    quoteTextView.invalidate()
                    alphaSizeValueTxt.text = progress.toString();
                }
            }

        })


        (view.findViewById(R.id.alpha_minus_btn) as ImageButton).onClick {
            // Steps down by 10. The SeekBar clamps progress to 0..max, and the value is read back
            // after setting it, so the stored alpha is the clamped one: for example, 5 - 10
            // becomes 0.
            alphaSizeSeekBar.progress = alphaSizeSeekBar.progress - 10
            quoteTextView.data.textAlpha = alphaSizeSeekBar.progress
            quoteTextView.invalidate()
            alphaSizeValueTxt.text = quoteTextView.data.textAlpha.toString();
        }
        (view.findViewById(R.id.alpha_plus_btn) as ImageButton).onClick {
            // Steps up by 10, with the same clamping at the top: for example, 250 + 10 is stored
            // as 255.
            alphaSizeSeekBar.progress = alphaSizeSeekBar.progress + 10
            quoteTextView.data.textAlpha = alphaSizeSeekBar.progress
            quoteTextView.invalidate()
            alphaSizeValueTxt.text = quoteTextView.data.textAlpha.toString();
        }

    }



}
