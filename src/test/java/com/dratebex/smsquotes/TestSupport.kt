package com.dratebex.smsquotes

import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import com.dratebex.smsquotes.database.SmsQuoteOpenHelper
import com.dratebex.smsquotes.stubserver.StubQuoteServer
import com.dratebex.smsquotes.views.MovableTextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the JSON-RPC stand-in that the app's endpoint setting points at. */
fun startServer() {
    StubQuoteServer.start(8765)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the app's background work and the main thread run until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Drops the app's static database helper, which would outlive each test's files. */
fun freshDatabase() = SmsQuoteOpenHelper::class.java.getDeclaredField("instance").run {
    isAccessible = true
    (get(null) as SmsQuoteOpenHelper?)?.close()
    set(null, null)
}

fun startEditor(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.quote: MovableTextView
    get() = findViewById(R.id.quoteTextView)

/** Picks a toolbar action as the user would and returns the dialog it opened under tag. */
fun MainActivity.openTool(actionId: Int, tag: String): DialogFragment {
    shadowOf(this).clickMenuItem(actionId)
    idle()
    return supportFragmentManager.findFragmentByTag(tag) as DialogFragment
}

/** Pulls the swipe_refresh_layout below this view as a user would, through its refresh listener. */
fun View.pullToRefresh() {
    val layout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

fun DialogFragment.click(id: Int) {
    view!!.findViewById<View>(id).performClick()
    idle()
}
