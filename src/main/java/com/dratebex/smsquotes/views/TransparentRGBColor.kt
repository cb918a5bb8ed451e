/*
 * An RGBColor whose color int is transparent for every alpha.
 */
package com.dratebex.smsquotes.views

import android.graphics.Color

class TransparentRGBColor (red: Int, green: Int, blue: Int) : RGBColor(red, green, blue) {
    override fun getColor(alpha: Int) : Int {
        return Color.TRANSPARENT
    }
}
