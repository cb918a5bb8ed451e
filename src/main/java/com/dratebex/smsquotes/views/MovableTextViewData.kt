/*
 * Holds the editable settings of one movable text overlay (text, font, size, box width, colors,
 * stroke, shadow, spacing, style and touch and translation offsets), each with a default. It is
 * Parcelable through PaperParcel, so a whole instance can be written to and restored from a Bundle
 * or Intent.
 */
package com.dratebex.smsquotes.views

import android.graphics.Color
import nz.zalrilio.paperparcel.PaperParcel
import nz.zalrilio.paperparcel.PaperParcelable

@PaperParcel
data class MovableTextViewData(
    var quote: String = "Edit Text or Select Quote",
    var fontPath: String = "",
    var fontSize: Int = 200,
    var boxWidth: Int = 1000,
    var alignment: Int = 0,
    var textColor: Int = Color.BLACK,
    var textColorBase: Int = Color.BLACK,
    var strokeColor: Int = Color.RED,
    var strokeColorBase: Int = Color.RED,
    var strokeSize: Float = 1f,
    var textAlpha: Int = 255,
    var shadowRadius: Float = 0f,
    var shadowDx: Float = 0f,
    var shadowDy: Float = 0f,
    var shadowColor: Int = Color.BLACK,
    var shadowColorBase: Int = Color.BLACK,
    var lineSpacing: Float = 1f,
    var isBold: Boolean = false,
    var isItalic: Boolean = false,
    var mLastTouchX: Float = 0f,
    var mLastTouchY: Float = 0f,
    var translateX: Float = 0f,
    var translateY: Float = 0f,
    var centerText: Boolean = true
) : PaperParcelable {
    companion object {
        @JvmField
        val CREATOR = PaperParcelable.Creator(MovableTextViewData::class.java)
    }
}
