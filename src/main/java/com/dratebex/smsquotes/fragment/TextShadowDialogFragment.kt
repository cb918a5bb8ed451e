/*
 * Builds a dialog that edits the drop shadow of the quote text shown in the host activity,
 * applying every change live to the data of that view and redrawing it with invalidate(). When the
 * view is created it saves the current shadow color, base color, radius and offsets, and then
 * seeds the color selector and the three seek bars from them. Seek bar drags and the minus and
 * plus buttons write straight into the view's data. Cancel writes the saved values back, while OK
 * only dismisses, which leaves the live edits in place.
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

/**
 * Edits act on a view owned by the activity, not by this dialog, so they outlast the dialog.
 */
class TextShadowDialogFragment: CommonDialogFragment() {

    companion object {
        /**
         * Also passed as the screen name for analytics tracking.
         */
        val TAG = "TextShadowDialogFragment"
    }

    override var layoutResId: Int = R.layout.dialog_fragment_text_shadow

    /**
     * Looked up lazily through the activity's quote frame, so the first access must come after the
     * fragment is attached; onViewCreated is the first user.
     */
    val quoteTextView: MovableTextView by lazy {
        (activity.findViewById(R.id.quoteFrameLayout) as QuoteFrameLayout).findViewById(R.id.quoteTextView) as MovableTextView
    }

    lateinit var mColorSelectorView: ColorSelectorView
    lateinit var shadowSizeSeekBar: SeekBar
    lateinit var shadowSizeValueTxt: TextView
    lateinit var shadowDxSeekBar: SeekBar
    lateinit var shadowDxValueTxt: TextView
    lateinit var shadowDySeekBar: SeekBar
    lateinit var shadowDyValueTxt: TextView

    /**
     * Snapshot taken in onViewCreated and used only by the cancel button to roll the view back.
     */
    var originalColor: Int = Color.BLACK
    var originalColorBase: Int = Color.BLACK
    var originalShadowRadius: Float = 0.0f
    var originalShadowDx: Float = 0.0f
    var originalShadowDy: Float = 0.0f

    /**
     * The host activity must be a MainActivity, or the cast for analytics throws.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view!!.findViewById(R.id.top_label) as TextView).text = "Text Shadow";
        (activity as MainActivity).firebaseAnalytics.trackScreen(TAG)

        // Must run before the setup calls below, because they seed each seek bar and label from
        // these saved values.
        originalColor = quoteTextView.data.shadowColor
        originalColorBase = quoteTextView.data.shadowColorBase
        originalShadowRadius = quoteTextView.data.shadowRadius
        originalShadowDx = quoteTextView.data.shadowDx
        originalShadowDy = quoteTextView.data.shadowDy

        mColorSelectorView = view.findViewById(R.id.color_selector_view) as ColorSelectorView
        // Stores both the picked color and its base color, so that the selector can later be
        // re-seeded from the base alone.
        mColorSelectorView.setListener(object: ColorSelectorView.Listener {
            override fun colorSelected(color: Int, baseColor: Int) {
                quoteTextView.data.shadowColor = color
                quoteTextView.data.shadowColorBase = baseColor
                quoteTextView.invalidate()
            }
        })
        // Marks the current base color as selected in the selector.
        mColorSelectorView.setSelectedBaseColor(quoteTextView.data.shadowColorBase)

        setupShadowSize(view)
        setupShadowDx(view)
        setupShadowDy(view)

        (view.findViewById(R.id.cancel_btn) as ImageButton).apply {
            // Writes back all five saved values, including the color, even if the user changed
            // only one control.
            setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // restore the shadow settings captured when the dialog opened
                    quoteTextView.data.shadowRadius = originalShadowRadius
                    quoteTextView.data.shadowDx = originalShadowDx
                    quoteTextView.data.shadowDy = originalShadowDy
                    quoteTextView.data.shadowColor = originalColor
                    quoteTextView.data.shadowColorBase = originalColorBase
                    quoteTextView.invalidate()

                    dismiss()
                }
            })
        }

        (view.findViewById(R.id.ok_btn) as ImageButton).apply {
            // Needs no save step, because every change is already on the view.
            setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    dismiss()
                }
            })
        }

    }

    /**
     * Radius runs from 0 to 20. The buttons move it in steps of 2, and a drag moves it in steps of
     * 1.
     */
    private fun setupShadowSize(view: View) {
        shadowSizeSeekBar = view.findViewById(R.id.shadow_size_seek_bar) as SeekBar
        shadowSizeValueTxt = view.findViewById(R.id.shadow_size_value_text) as TextView

        shadowSizeSeekBar.max = 20
        // The float is truncated for the bar, but the label shows the full value. For example, a
        // radius of 3.7 puts the bar at 3 and the label at "3.7".
        shadowSizeSeekBar.progress = originalShadowRadius.toInt()
        shadowSizeValueTxt.text = originalShadowRadius.toString()
        shadowSizeSeekBar.setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress set from code, as the buttons do, arrives here with fromUser false and
                // is ignored, so the buttons must write the data and the label themselves.
                if (fromUser) {
                    quoteTextView.data.shadowRadius = progress.toFloat()
                    quoteTextView.invalidate()
                    shadowSizeValueTxt.text = progress.toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        (view.findViewById(R.id.shadow_minus_btn) as ImageButton).onClick {
            // SeekBar clamps progress to the range 0 to max, so the radius is read back from the
            // bar after the step. For example, from 1 the step gives -1, which is clamped to 0, so
            // the radius becomes 0.0. The label then shows the float form "0.0", whereas a drag
            // shows "0".
            shadowSizeSeekBar.progress = shadowSizeSeekBar.progress - 2
            quoteTextView.data.shadowRadius = shadowSizeSeekBar.progress.toFloat()
            quoteTextView.invalidate()
            shadowSizeValueTxt.text =  quoteTextView.data.shadowRadius.toString()
        }

        (view.findViewById(R.id.shadow_plus_btn) as ImageButton).onClick {
            // At the top end, progress 19 plus 2 is clamped to 20, and the radius becomes 20.0.
            shadowSizeSeekBar.progress = shadowSizeSeekBar.progress + 2
            quoteTextView.data.shadowRadius = shadowSizeSeekBar.progress.toFloat()
            quoteTextView.invalidate()
            shadowSizeValueTxt.text =  quoteTextView.data.shadowRadius.toString()
        }
    }

    private fun setupShadowDx(view: View) {
        shadowDxSeekBar = view.findViewById(R.id.shadow_dx_seek_bar) as SeekBar
        shadowDxValueTxt = view.findViewById(R.id.shadow_dx_value_text) as TextView

        // The horizontal offset runs only from 0 to 30, so the bar cannot set a leftward shadow.
        shadowDxSeekBar.max = 30
        // A negative saved offset puts the bar at 0, while the label still shows the negative
        // value.
        shadowDxSeekBar.progress = originalShadowDx.toInt()
        shadowDxValueTxt.text = originalShadowDx.toString()
        shadowDxSeekBar.setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // As for the radius, only drags by the user write the offset here.
                if (fromUser) {
                    quoteTextView.data.shadowDx = progress.toFloat()
                    quoteTextView.invalidate()
                    shadowDxValueTxt.text = progress.toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        (view.findViewById(R.id.shadow_dx_minus_btn) as ImageButton).onClick {
            // Clamped at 0 by the seek bar before it is read back into shadowDx.
            shadowDxSeekBar.progress = shadowDxSeekBar.progress - 2
            quoteTextView.data.shadowDx = shadowDxSeekBar.progress.toFloat()
            quoteTextView.invalidate()
            shadowDxValueTxt.text =  quoteTextView.data.shadowDx.toString()
        }

        (view.findViewById(R.id.shadow_dx_plus_btn) as ImageButton).onClick {
            // Clamped at 30, so 29 plus 2 gives 30.
            shadowDxSeekBar.progress = shadowDxSeekBar.progress + 2
            quoteTextView.data.shadowDx = shadowDxSeekBar.progress.toFloat()
            quoteTextView.invalidate()
            shadowDxValueTxt.text =  quoteTextView.data.shadowDx.toString()
        }
    }

    private fun setupShadowDy(view: View) {
        shadowDySeekBar = view.findViewById(R.id.shadow_dy_seek_bar) as SeekBar
        shadowDyValueTxt = view.findViewById(R.id.shadow_dy_value_text) as TextView

        // Same 0 to 30 range as the horizontal offset, so only downward shadows can be set from
        // this bar.
        shadowDySeekBar.max = 30
        shadowDySeekBar.progress = originalShadowDy.toInt()
        shadowDyValueTxt.text = originalShadowDy.toString()
        shadowDySeekBar.setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Ignores progress changes made from code, such as those made by the buttons
                // below.
                if (fromUser) {
                    quoteTextView.data.shadowDy = progress.toFloat()
                    quoteTextView.invalidate()
                    shadowDyValueTxt.text = progress.toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        (view.findViewById(R.id.shadow_dy_minus_btn) as ImageButton).onClick {
            // Reads the clamped progress back, so from 1 the vertical offset becomes 0.0.
            shadowDySeekBar.progress = shadowDySeekBar.progress - 2
            quoteTextView.data.shadowDy = shadowDySeekBar.progress.toFloat()
            quoteTextView.invalidate()
            shadowDyValueTxt.text =  quoteTextView.data.shadowDy.toString()
        }

        (view.findViewById(R.id.shadow_dy_plus_btn) as ImageButton).onClick {
            // From 29 the step is clamped to 30, and the label shows "30.0".
            shadowDySeekBar.progress = shadowDySeekBar.progress + 2
            quoteTextView.data.shadowDy = shadowDySeekBar.progress.toFloat()
            quoteTextView.invalidate()
            shadowDyValueTxt.text =  quoteTextView.data.shadowDy.toString()
        }
    }

}
