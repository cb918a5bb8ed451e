/*
 * Opens the app's SQLite database "MyDatabase" at schema version 1 through one shared helper held
 * in a static field. When the database is first created, it builds the Color and Font tables from
 * the column names in ColorTable and FontTable. It then seeds four Color rows: black with order 0,
 * and pure red, green and blue with order 1. Callers reach the helper through getInstance or the
 * Context extension property.
 */
package com.dratebex.smsquotes.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.insert

class SmsQuoteOpenHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "MyDatabase", null, 1) {
    companion object {
        /**
         * Cached helper, set on the first getInstance call and returned on every later call.
         */
        private var instance: SmsQuoteOpenHelper? = null

        /**
         * Synchronized so two threads calling at once cannot each build a helper; the application
         * context is passed so the cached helper is not tied to whichever caller's context arrived
         * first.
         */
        @Synchronized
        fun getInstance(ctx: Context): SmsQuoteOpenHelper {
            if (instance == null) {
                instance = SmsQuoteOpenHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Runs only when the database file does not yet exist; the true flag adds IF NOT EXISTS to
     * each CREATE TABLE.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.createTable(
                ColorTable.NAME.rep, true,
                ColorTable.FIELD_ID.rep to INTEGER + PRIMARY_KEY + UNIQUE,
                ColorTable.RED.rep to INTEGER,
                ColorTable.GREEN.rep to INTEGER,
                ColorTable.BLUE.rep to INTEGER,
                ColorTable.ORDER.rep to INTEGER
        )

        db.createTable(
                FontTable.NAME.rep, true,
                FontTable.FIELD_ID.rep to INTEGER + PRIMARY_KEY + UNIQUE,
                FontTable.FONT_ID.rep to TEXT,
                FontTable.FONT_NAME.rep to TEXT,
                FontTable.DESCRIPTION.rep to TEXT,
                FontTable.PATH.rep to TEXT,
                FontTable.LICENSE.rep to TEXT,
                FontTable.PREVIEW.rep to TEXT
        )
        // No _id is given, so SQLite assigns it: an INTEGER PRIMARY KEY column takes the row id,
        // giving ids 1 to 4 in insert order on a fresh table.
        db.insert(
                ColorTable.NAME.rep,
                ColorTable.RED.rep to 0,
                ColorTable.GREEN.rep to 0,
                ColorTable.BLUE.rep to 0,
                ColorTable.ORDER.rep to 0
        )
        db.insert(
                ColorTable.NAME.rep,
                ColorTable.RED.rep to 255,
                ColorTable.GREEN.rep to 0,
                ColorTable.BLUE.rep to 0,
                ColorTable.ORDER.rep to 1
        )
        db.insert(
                ColorTable.NAME.rep,
                ColorTable.RED.rep to 0,
                ColorTable.GREEN.rep to 255,
                ColorTable.BLUE.rep to 0,
                ColorTable.ORDER.rep to 1
        )
        db.insert(
                ColorTable.NAME.rep,
                ColorTable.RED.rep to 0,
                ColorTable.GREEN.rep to 0,
                ColorTable.BLUE.rep to 255,
                ColorTable.ORDER.rep to 1
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
