/*
 * Wraps an id and an array of background image entries.
 */
package com.dratebex.smsquotes.server

class BackgroundImageItemJsonResult {
    val id: String = "1"
    /**
     * Starts as an empty array rather than null.
     */
    val result: Array<BackgroundImageItem> = arrayOf();
}
