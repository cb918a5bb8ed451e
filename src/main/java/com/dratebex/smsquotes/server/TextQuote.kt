/*
 * Holds one text quote: a required id plus an optional cursor and quote text.
 */
package com.dratebex.smsquotes.server

data class TextQuote(
    val id: String = "",
    val cursor: String? = "",
    val quote: String? = ""
)
