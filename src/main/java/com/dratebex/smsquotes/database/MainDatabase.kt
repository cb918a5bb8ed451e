/*
 * Gives any Context the shared database helper, built from the application context.
 */
package com.dratebex.smsquotes.database

import android.content.Context

val Context.smsQuoteDatabase: SmsQuoteOpenHelper get() = SmsQuoteOpenHelper.getInstance(applicationContext)
