/*
 * SQLite helper for events.db, holding transport contexts, events waiting for delivery, per-source
 * drop counts and the time of the last metrics upload. The first openDatabase on a fresh file
 * creates the tables through onCreate, which stamps that upload time from the injected clock.
 * recordDrop accumulates counts, and inTransaction commits only when its block returns. useCursor
 * closes each cursor after use, and ContextQuery and DataStoreReader work on what these helpers
 * hand them.
 */
package app.persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.metrics.DropReason

/** The store's clock: its now in ms. */
fun interface Clock {
    fun time(): Long
}

/** The store's settings: an event older than [maxEventAge] ms expires. */
class StoreConfig(@JvmField val maxEventAge: Long)

/** The SQLite store of the events that wait for delivery, and of the events dropped. */
class DataStore(
    @JvmField val context: Context,
    @JvmField val clock: Clock,
    @JvmField val config: StoreConfig
) : SQLiteOpenHelper(context, "events.db", null, 1) {

    fun openDatabase(): SQLiteDatabase = writableDatabase

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL)")
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL," +
                " timestamp_ms INTEGER NOT NULL, FOREIGN KEY (context_id) REFERENCES transport_contexts(_id) ON DELETE CASCADE)"
        )
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL," +
                " events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))"
        )
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER PRIMARY KEY)")
        // Stamps the start of the first metrics window; with EventStoreTest's clock at 1000 here,
        // its record range starts at 1000.
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf<Any>(clock.time()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** Adds [count] to the drops of the log source [transportName] for [reason]. */
    fun recordDrop(count: Int, reason: DropReason, transportName: String?) {
        // Upsert on the (log_source, reason) key: with t1 and reason 1 at 5, recordDrop(1,
        // MESSAGE_TOO_OLD, "t1") leaves 6 instead of adding a second row.
        openDatabase().execSQL(
            "INSERT INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES (?, ?, ?)" +
                " ON CONFLICT (log_source, reason) DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf<Any?>(transportName, reason.number, count)
        )
    }

    /** Runs [fn] on the database in one transaction, committed when [fn] returns. */
    fun <T> inTransaction(fn: (SQLiteDatabase) -> T): T {
        val db = openDatabase()
        db.beginTransaction()
        try {
            val result = fn(db)
            // Skipped when fn throws, so endTransaction rolls back everything fn wrote.
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /** Applies [fn] to [cursor], then closes it. */
        @JvmStatic
        fun <T> useCursor(cursor: Cursor, fn: (Cursor) -> T): T = cursor.use(fn)
    }
}
