/*
 * Describes one font entry as an immutable value, including paths to its preview, its license and
 * the font file.
 */
package com.dratebex.smsquotes.server

/**
 * Every parameter has a default, so a no-argument constructor exists; is_free is held as text,
 * while is_new is a nullable Boolean that defaults to false.
 */
data class FontItem(
        val id: String = "",
        val cursor: String? = "",
        val font_id: String? = "",
        val name: String? = "",
        val description: String? = "",
        val size: String? = "",
        val preview_path: String? = "",
        val license_path: String? = "",
        val font_path: String? = "",
        val created: String? = "",
        val is_free: String? = "",
        val is_new: Boolean? = false
                    )
