/*
 * Table and column names for the Color table, used when building SQL.
 */
package com.dratebex.smsquotes.database

enum class ColorTable(val rep: String) {
    NAME("Color"),
    FIELD_ID("_id"),
    RED("red"),
    GREEN("green"),
    BLUE("blue"),
    ORDER("color_order")
}
