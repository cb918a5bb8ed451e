/*
 * Holds a tag response made of an id and an array of tags, which is empty by default.
 */
package com.dratebex.smsquotes.server

class QuoteTagJsonResult {
    val id: String = "1"
    val result: Array<QuoteTag> = arrayOf()
}
