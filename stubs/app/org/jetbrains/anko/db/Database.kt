// Stand-in for Anko's SQLite part (org.jetbrains.anko.db): only the members this app calls, doing
// the work on Android's own SQLiteDatabase.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) :
        SQLiteOpenHelper(ctx, name, factory, version) {

    /**
     * The helper keeps its one open database, so the block runs on it and nothing is closed here.
     */
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}

class SqlType(val definition: String) {
    operator fun plus(modifier: SqlType) = SqlType("$definition ${modifier.definition}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val UNIQUE = SqlType("UNIQUE")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS" else ""
    val columnsText = columns.joinToString(", ") { "`${it.first}` ${it.second.definition}" }
    execSQL("CREATE TABLE $ifNotExistsText `$tableName`($columnsText)")
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    val contentValues = ContentValues()
    for ((column, value) in values) {
        when (value) {
            null -> contentValues.putNull(column)
            is Int -> contentValues.put(column, value)
            is Long -> contentValues.put(column, value)
            is Double -> contentValues.put(column, value)
            is Boolean -> contentValues.put(column, value)
            is ByteArray -> contentValues.put(column, value)
            else -> contentValues.put(column, value.toString())
        }
    }
    return insert(tableName, null, contentValues)
}

enum class SqlOrderDirection { ASC, DESC }

class SelectQueryBuilder(val db: SQLiteDatabase, val tableName: String, val columns: Array<out String>) {
    private val orderBy = mutableListOf<String>()

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orderBy.add("$value $direction")
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T {
        val cursor = db.query(tableName, if (columns.isEmpty()) null else columns, null, null, null, null,
                if (orderBy.isEmpty()) null else orderBy.joinToString(", "))
        return cursor.use { it.f() }
    }
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = mutableListOf<T>()
    moveToPosition(-1)
    while (moveToNext()) {
        list.add(parser.parseRow(Array(columnCount) { index ->
            when (getType(index)) {
                Cursor.FIELD_TYPE_INTEGER -> getLong(index)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
                Cursor.FIELD_TYPE_STRING -> getString(index)
                Cursor.FIELD_TYPE_BLOB -> getBlob(index)
                else -> null
            }
        }))
    }
    return list
}
