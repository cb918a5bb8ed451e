// Stand-in for Firebase Analytics, which can't run here: it keeps what was logged in a list that a
// caller can read back, and sends nothing anywhere.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val loggedEvents = mutableListOf<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(name to params)
    }

    object Param {
        const val ITEM_CATEGORY = "item_category"
        const val ITEM_NAME = "item_name"
    }

    object Event {
        const val VIEW_ITEM = "view_item"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
