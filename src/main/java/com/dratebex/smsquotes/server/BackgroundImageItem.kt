/*
 * Describes one background image entry as a plain immutable value.
 */
package com.dratebex.smsquotes.server

/**
 * Every parameter has a default, so a no-argument constructor also exists; only id cannot be null.
 */
data class BackgroundImageItem(val id: String = "",
                               val cursor: String? = "",
                               val url: String? = "",
                               val thumb: String? = "",
                               val is_free: String? = "",
                               val is_new: Boolean? = false)
