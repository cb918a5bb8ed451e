/*
 * Lets the user resize the quote's text and its box width, editing the MovableTextView inside the
 * activity's QuoteFrameLayout live. onViewCreated binds the views and wires the seek bars and step
 * buttons to setFontFromProgress and setBorderFromProgress, which write into quoteTextView.data,
 * redraw it and update the value labels. initValues runs last to snapshot the starting values and
 * set the seek bar ranges. Cancel writes the snapshot back, while OK keeps what was applied.
 */
package com.dratebex.smsquotes.fragment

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

class TextSizesDialogFragment : CommonDialogFragment() {

    companion object {
        var TAG = "TextSizesDialogFragment"
    }

    /**
     * Looked up through the activity on first access, so it must not be read before the fragment
     * is attached; initValues is the first reader.
     */
    val quoteTextView by lazy {
        (activity.findViewById(R.id.quoteFrameLayout) as QuoteFrameLayout).findViewById(R.id.quoteTextView) as MovableTextView
    }

    lateinit var fontSizeSeekBar: SeekBar
    lateinit var fontSizeValueTxt: TextView
    lateinit var borderWidthSeekBar: SeekBar
    lateinit var borderWidthValueTxt: TextView

    /**
     * Snapshots filled by initValues and used only by cancel; originalBorderSize holds the raw box
     * width, not the seek bar progress.
     */
    var originalFontSize = 0
    var originalBorderSize = 0

    override var layoutResId = R.layout.dialog_fragment_text_sizes

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view!!.findViewById(R.id.top_label) as TextView).text = "Size"
        (activity as MainActivity).firebaseAnalytics.trackScreen(TAG)

        fontSizeSeekBar = view.findViewById(R.id.font_size_seek_bar) as SeekBar
        fontSizeValueTxt = view.findViewById(R.id.font_size_value_text) as TextView
        borderWidthSeekBar = view.findViewById(R.id.border_size_seek_bar) as SeekBar
        borderWidthValueTxt = view.findViewById(R.id.border_size_value_text) as TextView

        fontSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress set from code, as in initValues and the step buttons, is skipped here;
                // the buttons call the setter themselves.
                if (fromUser)
                    setFontFromProgress(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
        borderWidthSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser)
                    setBorderFromProgress(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })

        (view.findViewById(R.id.font_minus_btn) as ImageButton).onClick {
            // SeekBar clamps progress to 0..max, so a progress of 5 becomes 0, and the setter then
            // receives the clamped value.
            fontSizeSeekBar.progress = fontSizeSeekBar.progress - 10
            setFontFromProgress(fontSizeSeekBar.progress)
        }

        (view.findViewById(R.id.font_plus_btn) as ImageButton).onClick {
            fontSizeSeekBar.progress = fontSizeSeekBar.progress + 10
            setFontFromProgress(fontSizeSeekBar.progress)
        }

        (view.findViewById(R.id.border_minus_btn) as ImageButton).onClick {
            borderWidthSeekBar.progress = borderWidthSeekBar.progress - 10
            setBorderFromProgress(borderWidthSeekBar.progress)
        }

        (view.findViewById(R.id.border_plus_btn) as ImageButton).onClick {
            borderWidthSeekBar.progress = borderWidthSeekBar.progress + 10
            setBorderFromProgress(borderWidthSeekBar.progress)
        }

        (view.findViewById(R.id.cancel_btn) as ImageButton).setOnClickListener {
            setFontFromProgress(originalFontSize)
            // The border setter adds 300, so the saved width is shifted back first: 450 becomes
            // 150, which is then written as 450 again.
            setBorderFromProgress(originalBorderSize - 300)
            quoteTextView.invalidate()
            dismiss()
            (activity as MainActivity).showToolbar()
        }

        (view.findViewById(R.id.ok_btn) as ImageButton).setOnClickListener {
            // Changes were already written to the view while editing, so OK only closes the
            // dialog.
            dismiss()
            (activity as MainActivity).showToolbar()
        }

        // Runs after the listeners are attached, but its progress changes are not from the user,
        // so they do not write back to the view.
        initValues()
    }

    fun initValues() {
        originalFontSize = quoteTextView.data.fontSize
        // Font size can range from 0 up to the screen width in pixels, for example 0 to 1080.
        fontSizeSeekBar.max = context.resources.displayMetrics.widthPixels
        fontSizeSeekBar.progress = originalFontSize
        fontSizeValueTxt.text = originalFontSize.toString()

        // The border seek bar starts at a box width of 300, so its progress is offset by that amount
        originalBorderSize = quoteTextView.data.boxWidth
        // Keeps the largest box width equal to the screen width: with 1080 pixels the max is 780,
        // giving widths 300 to 1080.
        borderWidthSeekBar.max = fontSizeSeekBar.max - 300
        borderWidthSeekBar.progress = originalBorderSize - 300
        borderWidthValueTxt.text = originalBorderSize.toString()
    }

    private fun setFontFromProgress(progress: Int) {
        quoteTextView.data.fontSize = progress
        quoteTextView.invalidate()
        fontSizeValueTxt.text = progress.toString()
    }

    private fun setBorderFromProgress(progress: Int) {
        // Progress 0 maps to the smallest box width of 300.
        val width = progress + 300
        quoteTextView.data.boxWidth = width
        quoteTextView.invalidate()
        borderWidthValueTxt.text = width.toString()
    }

}
