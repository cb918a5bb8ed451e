/*
 * A dialog that edits the quote text view's bold, italic, alignment and line spacing live, writing
 * each change into the view's data and invalidating it so it redraws at once. onViewCreated first
 * snapshots the current values, then wires the controls. Cancel writes the snapshot back, while OK
 * keeps whatever was applied. Both buttons dismiss the dialog and show MainActivity's toolbar
 * again.
 */
package com.dratebex.smsquotes.fragment

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.dratebex.smsquotes.MainActivity
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.views.CommonDialogFragment
import com.dratebex.smsquotes.views.MovableTextView
import com.dratebex.smsquotes.views.QuoteFrameLayout
import org.jetbrains.anko.onClick

class TextPropertyDialogFragment : CommonDialogFragment() {

    companion object {
        var TAG = "TextPropertyDialogFragment"
    }

    override var layoutResId: Int = R.layout.dialog_fragment_text_property

    /**
     * Resolved through the hosting activity on first use, so it must not be read before the
     * fragment is attached; the first read happens in onViewCreated.
     */
    val quoteTextView: MovableTextView by lazy {
        (activity as Activity).run {
            findViewById<QuoteFrameLayout>(R.id.quoteFrameLayout).findViewById<MovableTextView>(
                R.id.quoteTextView
            )
        }
    }
    lateinit var lineSpacingSizeSeekBar: SeekBar
    lateinit var lineSpacingSizeValueTxt: TextView
    /**
     * These defaults are always overwritten in onViewCreated before any control reads them.
     */
    var originalLineSpacing: Float = 0.0f
    var originalBold: Boolean = true
    var originalItalic: Boolean = true
    var originalAlignment: Int = 0

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<TextView>(R.id.top_label).text = "Property"
        (activity as MainActivity).firebaseAnalytics.trackScreen(TAG)
        // The snapshot must be taken before setupLineSpacing, which reads originalLineSpacing to
        // position the seek bar and label.
        originalLineSpacing = quoteTextView.data.lineSpacing
        originalBold = quoteTextView.data.isBold
        originalItalic = quoteTextView.data.isItalic
        originalAlignment = quoteTextView.data.alignment
        this.setupLineSpacing(view)

        val boldBtn = view.findViewById<ImageButton>(R.id.format_bold_button)
        boldBtn.isSelected = originalBold
        boldBtn.setOnClickListener() {
            quoteTextView.data.isBold = !quoteTextView.data.isBold
            it.isSelected = quoteTextView.data.isBold
            quoteTextView.invalidate()
        }

        val italicBtn = view.findViewById<ImageButton>(R.id.format_italic_button)
        italicBtn.isSelected = originalItalic
        italicBtn.setOnClickListener {
            quoteTextView.data.isItalic = !quoteTextView.data.isItalic
            it.isSelected = quoteTextView.data.isItalic
            quoteTextView.invalidate()
        }

        val leftAlignment = view.findViewById<ImageButton>(R.id.format_align_left_button)
        val rightAlignment = view.findViewById<ImageButton>(R.id.format_align_right_button)
        val centerAlignment = view.findViewById<ImageButton>(R.id.format_align_center_button)

        // Alignment codes: 0 = center, 1 = left, 2 = right
        leftAlignment.setOnClickListener {
            quoteTextView.data.alignment = 1
            quoteTextView.invalidate()
            it.isSelected = true
            centerAlignment.isSelected = false
            rightAlignment.isSelected = false
        }
        centerAlignment.setOnClickListener {
            quoteTextView.data.alignment = 0
            quoteTextView.invalidate()
            it.isSelected = true
            leftAlignment.isSelected = false
            rightAlignment.isSelected = false
        }
        rightAlignment.setOnClickListener {
            quoteTextView.data.alignment = 2
            quoteTextView.invalidate()
            it.isSelected = true
            centerAlignment.isSelected = false
            leftAlignment.isSelected = false
        }

        val cancelBtn = view.findViewById<ImageButton>(R.id.cancel_btn)
        cancelBtn.setOnClickListener {
            cancelBtn.let {
                quoteTextView.data.isBold = originalBold
                quoteTextView.data.isItalic = originalItalic
                quoteTextView.data.alignment = originalAlignment
                // The spacing is restored through the tenths scale used by the seek bar, so 1.5 is
                // passed as 15 and divided back to 1.5.
                setLineSpacingFromProgress(originalLineSpacing * 10)
                quoteTextView.invalidate()
                this.dismiss()
                (activity as MainActivity).showToolbar()
            }
        }

        val okBtn = view.findViewById<ImageButton>(R.id.ok_btn)
        okBtn.setOnClickListener {
            okBtn.let {
                this.dismiss()
                (activity as MainActivity).showToolbar()
            }
        }
    }

    fun setupLineSpacing(view: View) {
        lineSpacingSizeSeekBar = view.findViewById(R.id.line_spacing_size_seek_bar)
        lineSpacingSizeValueTxt = view.findViewById(R.id.line_spacing_size_value_text)
        // Progress is in tenths, so 0..30 gives spacing 0.0 to 3.0 in steps of 0.1.
        lineSpacingSizeSeekBar.max = 30
        // toInt truncates, so a spacing of 1.25 places the bar at 12.
        lineSpacingSizeSeekBar.progress =  (originalLineSpacing * 10).toInt()
        lineSpacingSizeValueTxt.text = originalLineSpacing.toString()
        lineSpacingSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user are applied here; programmatic changes from setup and the
                // plus and minus buttons are ignored, so those buttons apply the spacing
                // themselves.
                if (fromUser) {
                    setLineSpacingFromProgress(progress.toFloat())
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })
        view.findViewById<ImageButton>(R.id.line_spacing_minus_btn).onClick {
            // Each press moves by 2, that is 0.2 spacing. SeekBar clamps progress to 0..max, so
            // reading it back gives the clamped value: 29 plus 2 becomes 30, giving 3.0, and 1
            // minus 2 becomes 0.
            lineSpacingSizeSeekBar.progress -= 2
            setLineSpacingFromProgress(lineSpacingSizeSeekBar.progress.toFloat())
        }

        view.findViewById<ImageButton>(R.id.line_spacing_plus_btn).onClick {
            lineSpacingSizeSeekBar.progress += 2
            setLineSpacingFromProgress(lineSpacingSizeSeekBar.progress.toFloat())
        }
    }

    private fun setLineSpacingFromProgress(progress: Float) {
        // Converts tenths to spacing, for example 15 to 1.5, then redraws the view.
        quoteTextView.data.lineSpacing = progress / 10.0f
        quoteTextView.invalidate()
        // The label shows the stored float as text, for example "1.5".
        lineSpacingSizeValueTxt.text = quoteTextView.data.lineSpacing.toString()
    }
}
