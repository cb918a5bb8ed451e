/*
 * Table and column names for the Font table, read by the open helper's schema.
 */
package com.dratebex.smsquotes.database

enum class FontTable(val rep: String) {
    NAME("Font"),
    FIELD_ID("_id"),
    FONT_ID("font_id"),
    FONT_NAME("font_name"),
    DESCRIPTION("description"),
    PATH("path"),
    LICENSE("license"),
    PREVIEW("preview")
}
