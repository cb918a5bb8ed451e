/*
 * Extension helpers for opening URLs, downloading a web resource to a file, turning an image file
 * into a PNG to view or share, loading a banner ad and logging analytics events. Files go to other
 * apps only as FileProvider content URIs, with read permission granted on the intent. None of the
 * functions keeps state between calls.
 */
package com.dratebex.smsquotes.extensions

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

import org.jetbrains.anko.act
import org.jetbrains.anko.async
import org.jetbrains.anko.ctx
import org.jetbrains.anko.uiThread

/**
 * Starts the activity through the fragment, so the fragment must be attached; if no app handles
 * ACTION_VIEW for the URI, startActivity throws ActivityNotFoundException.
 */
fun Fragment.gotoUrl(url: String) {
    Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { startActivity(this) }
}

/**
 * The receiver must be an AppCompatActivity; any other Context, such as the application context,
 * makes the cast throw ClassCastException.
 */
fun Context.gotoUrl(url: String) {
    (this as AppCompatActivity).startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
    )
}

/**
 * Returns the shared FirebaseAnalytics instance; trackScreen and customEvent below are called on
 * it.
 */
fun Context.firebaseAnalytics(): FirebaseAnalytics = FirebaseAnalytics.getInstance(this)

/**
 * execute() blocks the calling thread, so call this off the main thread. The body is held in
 * memory, then written to folder/destinationFileName; folder must already exist. An error status
 * throws IOException and writes nothing.
 */
fun AppCompatActivity.downloadFromWebToCache(url: String, destinationFileName: String, folder: File): File {
    val client = OkHttpClient()
    val request = Request.Builder().url(url).build()
    // Synchronous call; a network failure throws IOException here, before any file is created.
    val response = client.newCall(request).execute()
    if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
    val BUFFER_SIZE = 1024
    val dataStream = ByteArrayInputStream(response.body().bytes())
    /* Get Input Stream */

    val fontPath = File(folder.toString(), destinationFileName)
    val fileOutputStream = FileOutputStream(fontPath) /* Get Output Stream */

    // Copies the in-memory body into the target file in 1024-byte chunks, replacing any existing
    // content.
    dataStream.copyTo(fileOutputStream, BUFFER_SIZE) /* Copy to Font file*/

    fileOutputStream.close()
    return fontPath
}

fun AppCompatActivity.downloadImage(path: File) {
    // Picasso decodes the file and calls the Target on the main thread; the prepare and failure
    // callbacks do nothing, so a failed load ends silently.
    Picasso.with(this).load(path).into((object : Target {
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) { }

        override fun onBitmapFailed(errorDrawable: Drawable?) { }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            // Anko async runs the PNG write off the main thread; uiThread below returns to it to
            // start the chooser.
            async() {
                // Naming by current milliseconds gives each call a new file, so files from earlier
                // calls stay in cacheDir.
                val outputFile = File(cacheDir, "${System.currentTimeMillis()}.png")
                var stream = FileOutputStream(outputFile)
                // With a null bitmap nothing is compressed, yet the empty file is still created
                // and offered to the viewer.
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
                stream.close()

                uiThread {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    // getUriForFile throws IllegalArgumentException unless cacheDir is among the
                    // paths served for this authority.
                    intent.setDataAndType(FileProvider.getUriForFile(act, "com.dratebex.smsquotes.fileprovider", outputFile), "image/png")
                    // Lets the chosen viewer read the content URI without storage permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    act.startActivity(Intent.createChooser(intent, "View Image"))
                }
            }
        }
    }))
}

fun Context.shareImage(path: File) {
    val contentUri: Uri = FileProvider.getUriForFile(ctx, "com.dratebex.smsquotes.fileprovider", path)

    val shareIntent = Intent()
    shareIntent.action = Intent.ACTION_SEND
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // FileProvider derives the type from the file extension.
    shareIntent.setDataAndType(contentUri, ctx.getContentResolver().getType(contentUri))
    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
    ctx.startActivity(Intent.createChooser(shareIntent, "Share Image"))
}

/**
 * mkdir creates only the last level, so the parent must already exist; its result is ignored.
 */
fun File.mkdirWhenNotExist() {
    if (!exists()) {
        mkdir()
    }
}

fun Context.setupAds(adView: AdView) {
    val builder = AdRequest.Builder()
    // Emulators and the listed devices receive test ads instead of live ones.
    builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
    builder.addTestDevice("2B9AA7042F290008CE6186384627EEBA")
    builder.addTestDevice("7DCCF1B836F8290C9930987004128BBC")
    builder.addTestDevice("10147B310DD30B5C7DCE914C724A78F0")
    builder.addTestDevice("FF48597D77C2C48EF333C6FF132A7661")
    builder.addTestDevice("A03C9ED128C84850E9E62EEFC5191650")
    builder.addTestDevice("F73F9DF3FE1EBCE6F5720B4150F97657")

    adView.loadAd(builder.build())
}


/**
 * Screens are logged as VIEW_ITEM events with category "screen" and the screen name as item name.
 */
fun FirebaseAnalytics.trackScreen(screenName: String) {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen")
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName)
    logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
}

/**
 * ITEM_CATEGORY is always "screen"; the caller's category goes under a separate "category" key.
 */
fun FirebaseAnalytics.customEvent(category: String, action: String) {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen")
    bundle.putString("action", action)
    bundle.putString("category", category)
    logEvent("ga_event", bundle)
}
