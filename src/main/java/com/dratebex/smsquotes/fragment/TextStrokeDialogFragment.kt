/*
 * Lets the user edit the stroke colour and stroke size of the quote text view, which lives in the
 * host activity's quote frame layout. When the view is created, the current stroke settings are
 * saved. Each control then writes straight into quoteTextView.data and invalidates the view, so
 * changes show live. Cancel writes the saved values back. OK keeps whatever was last applied, and
 * both buttons dismiss the dialog and show the activity toolbar again.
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

class TextStrokeDialogFragment : CommonDialogFragment() {
    override var layoutResId: Int = R.layout.dialog_fragment_text_stroke
    lateinit var mColorSelectorView: ColorSelectorView
    var originalColor: Int = Color.BLACK
    var originalColorBase: Int = Color.BLACK
    var originalStrokeSize: Float = 1f

    lateinit var strokeSizeSeekBar: SeekBar
    lateinit var strokeSizeValueTxt: TextView
    /**
     * Looked up lazily through the activity, so it must first be read only after the fragment is
     * attached; the first read here happens in onViewCreated.
     */
    val quoteTextView: MovableTextView by lazy {
        (activity!!.findViewById(R.id.quoteFrameLayout) as QuoteFrameLayout).findViewById(
            R.id.quoteTextView
        ) as MovableTextView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view!!.findViewById(R.id.top_label) as TextView).text = "Text Stroke"
        (activity as MainActivity).firebaseAnalytics.trackScreen(TAG)
        // The saved values must be captured before any listener is installed, because the cancel
        // button restores exactly these three values.
        originalColor = quoteTextView.data.strokeColor
        originalColorBase = quoteTextView.data.strokeColorBase
        originalStrokeSize = quoteTextView.data.strokeSize
        mColorSelectorView = view.findViewById(R.id.color_selector_view) as ColorSelectorView
        mColorSelectorView.setListener(object : ColorSelectorView.Listener {
            override fun colorSelected(color: Int, baseColor: Int) {
                quoteTextView.data.apply {
                    strokeColor = color
                    strokeColorBase = baseColor
                }
                quoteTextView.invalidate()
            }
        })
        // The selector is seeded with the stored base colour rather than the final stroke colour.
        mColorSelectorView.setSelectedBaseColor(quoteTextView.data.strokeColorBase)
        setupStrokeSeekBar(view)

        // Cancel restores the stroke settings captured when the dialog opened
        (view.findViewById(R.id.cancel_btn) as ImageButton).setOnClickListener {
            quoteTextView.data.apply {
                strokeColor = originalColor
                strokeColorBase = originalColorBase
                strokeSize = originalStrokeSize
            }
            quoteTextView.invalidate()
            dismiss()
            (activity as MainActivity).showToolbar()
        }
        (view.findViewById(R.id.ok_btn) as ImageButton).setOnClickListener {
            dismiss()
            (activity as MainActivity).showToolbar()
        }
    }

    private fun setupStrokeSeekBar(view: View) {
        strokeSizeSeekBar = view.findViewById(R.id.stroke_size_seek_bar) as SeekBar
        strokeSizeValueTxt = view.findViewById(R.id.stroke_size_value_text) as TextView
        // Sizes are whole steps from 0 to 5. A saved size of 2.5 would put the slider at 2 but
        // show "2.5" in the label.
        strokeSizeSeekBar.max = 5
        strokeSizeSeekBar.progress = originalStrokeSize.toInt()
        strokeSizeValueTxt.text = originalStrokeSize.toString()
        strokeSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Changes made in code, such as the initial progress or the plus and minus
                // buttons, are ignored here. The buttons update the view themselves.
                if (fromUser) {
                    quoteTextView.data.strokeSize = progress.toFloat()
                    quoteTextView.invalidate()
                    strokeSizeValueTxt.text = progress.toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        (view.findViewById(R.id.stroke_minus_btn) as ImageButton).onClick {
            // SeekBar clamps progress to the range 0 to max, so minus at 0 stays at 0. Reading
            // progress back gives the clamped value to store.
            strokeSizeSeekBar.progress -= 1
            quoteTextView.data.strokeSize = strokeSizeSeekBar.progress.toFloat()
            quoteTextView.invalidate()
            strokeSizeValueTxt.text = quoteTextView.data.strokeSize.toString()
        }

        (view.findViewById(R.id.stroke_plus_btn) as ImageButton).onClick {
            // Plus at 5 stays at 5 for the same reason.
            strokeSizeSeekBar.progress += 1
            quoteTextView.data.strokeSize = strokeSizeSeekBar.progress.toFloat()
            quoteTextView.invalidate()
            strokeSizeValueTxt.text = quoteTextView.data.strokeSize.toString()
        }
    }

    companion object {
        /**
         * Name reported as the screen to analytics when the view is created.
         */
        var TAG: String = "TextStrokeDialogFragment"
            private set
    }
}
