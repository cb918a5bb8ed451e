package com.dratebex.smsquotes.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Shows a saved quote image, square like the canvas it was drawn from.
 */
class PreviewImageView : ImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
