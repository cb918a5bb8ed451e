/*
 * Stores RGB components and turns them into Android color ints, optionally faded toward white by
 * an alpha.
 */
package com.dratebex.smsquotes.views

import android.graphics.Color

open class RGBColor (var red: Int, var green: Int, var blue: Int, var id: Int = 0 ) {
    var alpha = 0
    open fun getColor(alpha: Int) : Int {
        // Stored so getBlended reads it; alpha 255 keeps each component, 0 yields white.
        this.alpha = alpha
        return Color.rgb(getBlended(red), getBlended(green), getBlended(blue))
    }
    // Blends a color component with white according to the current alpha.
    fun getBlended(sourceColor: Int) = (sourceColor * (alpha /255f)).toInt() + (255 * ( 1 - (alpha /255f))).toInt()
    fun getColor() = getColor(255)

    fun getColorHex() = "#%02x%02x%02x".format(red, green, blue)
}
