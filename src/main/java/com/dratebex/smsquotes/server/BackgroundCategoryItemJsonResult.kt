/*
 * Wraps an id and an array of categories that starts empty.
 */
package com.dratebex.smsquotes.server

class BackgroundCategoryItemJsonResult {
    val id: String = "1"
    val result: Array<BackgroundCategoryItem> = arrayOf()
}
