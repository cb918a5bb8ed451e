/*
 * Holds a quote response made of an id and an array of quotes, which is empty by default.
 */
package com.dratebex.smsquotes.server

class TextQuoteJsonResult {
    val id: String = "1"
    val result: Array<TextQuote> = arrayOf()
}
