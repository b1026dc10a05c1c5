/*
 * Keeps tracking events in one SQLite table, whose autoincrement id gives their order. Until init
 * runs, reads return empty and writes are skipped. ReportWorker pages through the table with
 * queryAfter, and the oldest rows are trimmed with deleteOldestEvents.
 */
package com.landaren.platform.account.oversea.sdk.internal.report.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The stored (encrypted) tracking events, oldest first, in a small SQLite table.
 */
internal object ReportEventRepository {
    private const val DB_NAME = "porte_os_report.db"
    private const val DB_VERSION = 1
    private const val TABLE = "report_event"
    private const val COLUMN_ID = "id"
    private const val COLUMN_CONTENT = "content"
    private const val COLUMN_CREATED = "created_at"

    /**
     * Null until init, and db() turns that into a no-op for every method.
     */
    private var helper: SQLiteOpenHelper? = null

    @Synchronized
    fun init(context: Context) {
        // A repeated init keeps the first helper. The application context keeps no Activity alive.
        if (helper != null) return
        helper = object : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE $TABLE ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "$COLUMN_CONTENT TEXT NOT NULL, $COLUMN_CREATED INTEGER NOT NULL)"
                )
            }

            // A schema change discards every stored event instead of migrating it.
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                db.execSQL("DROP TABLE IF EXISTS $TABLE")
                onCreate(db)
            }
        }
    }

    /**
     * The database is opened or created on first use, on the calling thread.
     */
    private fun db(): SQLiteDatabase? = helper?.writableDatabase

    fun count(): Int {
        val db = db() ?: return 0
        db.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    fun insert(event: String) {
        val values = ContentValues().apply {
            put(COLUMN_CONTENT, event)
            put(COLUMN_CREATED, System.currentTimeMillis())
        }
        // Before init the event is dropped without an error.
        db()?.insert(TABLE, null, values)
    }

    /**
     * Up to [limit] events with an id above [afterId], oldest first, as (id, content).
     */
    fun queryAfter(afterId: Long, limit: Int): List<Pair<Long, String>> {
        val db = db() ?: return emptyList()
        val result = ArrayList<Pair<Long, String>>()
        // Selects rows with an id above afterId, oldest first, up to the limit. For example,
        // afterId 120 and limit 50 return at most 50 rows starting from id 121.
        db.query(
            TABLE, arrayOf(COLUMN_ID, COLUMN_CONTENT), "$COLUMN_ID > ?", arrayOf(afterId.toString()),
            null, null, "$COLUMN_ID ASC", limit.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Column 0 is the id and column 1 the content, in the order of the projection.
                result.add(cursor.getLong(0) to cursor.getString(1))
            }
        }
        return result
    }

    fun deleteOldestEvents(count: Int) {
        // A zero or negative count deletes nothing.
        if (count <= 0) return
        // The subquery picks the lowest ids, so count 3 over ids 5, 6, 9 and 10 deletes 5, 6 and
        // 9. Gaps in the ids do not matter.
        db()?.delete(
            TABLE,
            "$COLUMN_ID IN (SELECT $COLUMN_ID FROM $TABLE ORDER BY $COLUMN_ID ASC LIMIT ?)",
            arrayOf(count.toString())
        )
    }
}
