/*
 * Holds one background category, and every field has a default.
 */
package com.dratebex.smsquotes.server

data class BackgroundCategoryItem(val id: String = "", val cursor: String? = "", val name: String? = "", val is_free: String? = "", val is_new: Boolean? = false)
