/*
 * Holds one quote tag: a required id plus an optional cursor and display name.
 */
package com.dratebex.smsquotes.server

data class QuoteTag(
    val id: String = "",
    val cursor: String? = "",
    val name: String? = ""
)
