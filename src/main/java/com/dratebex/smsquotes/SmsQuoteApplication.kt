package com.dratebex.smsquotes

import android.app.Application
import android.os.Environment

import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session

import java.io.File
import java.net.URL

class SmsQuoteApplication : Application() {

    lateinit var mJsonRPC2Session: JSONRPC2Session

    override fun onCreate() {
        super.onCreate()
        // The server's address is a setting in the resources.
        mJsonRPC2Session = JSONRPC2Session(URL(getString(R.string.rpc_endpoint)))
    }

    companion object {
        val PREF_UNLOCKED_ALL = "PREF_UNLOCKED_ALL"
        val PREF_UNLOCKED_FONTS = "PREF_UNLOCKED_FONTS"
        val PREF_UNLOCKED_BACKGROUND = "PREF_UNLOCKED_BACKGROUND"
        val IN_APP_UNLOCKED_FONTS = "unlocked_fonts"
        val IN_APP_UNLOCKED_BACKGROUND = "unlocked_background"
        val PREF_LANG_ENGLISH = "PREF_LANG_ENGLISH"
        val PREF_LANG_TAGALOG = "PREF_LANG_TAGALOG"

        /**
         * Saved images go under saveFolder/local when this folder exists on external storage.
         */
        val saveFolder: File
            get() = File(Environment.getExternalStorageDirectory(), "SmsQuotes")
    }
}
