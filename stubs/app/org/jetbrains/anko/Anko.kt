// Stand-in for Anko (org.jetbrains.anko), which no registry here serves: only the members this app
// calls, written from its callers.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import java.util.concurrent.Executors
import java.util.concurrent.Future

val Activity.act: Activity
    get() = this

val Context.ctx: Context
    get() = this

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

fun Context.px2sp(px: Int): Float = px / resources.displayMetrics.scaledDensity

@Suppress("UNCHECKED_CAST")
fun <T : View> View.find(id: Int): T = findViewById<View>(id) as T

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener(l)

val Context.defaultSharedPreferences: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(this)

class AlertDialogBuilder(ctx: Context) {
    val builder: AlertDialog.Builder = AlertDialog.Builder(ctx)

    fun positiveButton(text: String, callback: DialogInterface.() -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> dialog.callback() }
    }

    fun negativeButton(text: String, callback: DialogInterface.() -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> dialog.callback() }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: String, title: String? = null, init: (AlertDialogBuilder.() -> Unit)? = null): AlertDialogBuilder {
    val alertBuilder = AlertDialogBuilder(this)
    alertBuilder.builder.setMessage(message)
    if (title != null) alertBuilder.builder.setTitle(title)
    if (init != null) alertBuilder.init()
    return alertBuilder
}

class AnkoAsyncContext<T>(val receiver: T)

private val asyncExecutor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs the task on a background thread; uiThread blocks inside it run on the main thread.
 */
fun <T> T.async(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(this)
    return asyncExecutor.submit<Unit> { context.task() }
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    if (Looper.myLooper() == Looper.getMainLooper()) f(receiver) else mainHandler.post { f(receiver) }
    return true
}
