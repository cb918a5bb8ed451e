/*
 * A square FrameLayout that inflates quote_frame_layout into itself when constructed and gives
 * lazy access to its background ImageView.
 */
package com.dratebex.smsquotes.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.dratebex.smsquotes.R

class QuoteFrameLayout : FrameLayout {

    /**
     * Resolved on first access, after init has inflated the children; the cast throws if that id
     * is not an ImageView.
     */
    val backgroundImageView by lazy {
        this.findViewById<View>(R.id.backgroundImageView) as ImageView
    }

    constructor(context: Context) : super(context) { init() }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init() }

    fun init() {
        // Passing this as root attaches the inflated views as direct children.
        View.inflate(context, R.layout.quote_frame_layout, this)
    }

    // Uses the width spec for both dimensions so the layout stays square.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

}
