/*
 * Holds an id and an array of font items that is empty by default.
 */
package com.dratebex.smsquotes.server

class FontItemJsonResult{
    val id = "1"
    val result = arrayOf<FontItem>()
}
