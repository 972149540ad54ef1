/*
 * Cursor callback that turns drop rows into a DropRecord. It groups reason and count pairs by log
 * source and sums all counts. It then reads the last upload time and the clock to set the record's
 * range.
 */
package app.persistence

import android.database.Cursor
import app.report.MetricsBuilder

/**
 * Reads the rows of log_event_dropped (log source, reason, count) into [sourceMap], then fills
 * [builder] and answers the record it makes. [kind] 2 is the one reader that the store has.
 */
class DataStoreReader(
    @JvmField val store: DataStore,
    @JvmField val sourceMap: MutableMap<Any?, Any?>,
    @JvmField val builder: MetricsBuilder,
    @JvmField val kind: Int
) : (Cursor) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(cursor: Cursor): Any? {
        var total = 0L
        while (cursor.moveToNext()) {
            val count = cursor.getLong(2)
            // Columns must be 0 source, 1 reason, 2 count; rows (a,1,3), (a,2,4), (b,1,5) give a
            // to [(1,3),(2,4)], b to [(1,5)], and a total of 12.
            val drops = sourceMap.getOrPut(cursor.getString(0)) { ArrayList<Pair<Int, Long>>() } as MutableList<Pair<Int, Long>>
            drops.add(cursor.getInt(1) to count)
            total += count
        }
        sourceMap.mapTo(builder.items) { it.key to it.value }
        builder.totals = total
        // A missing state row makes the range start at 0.
        val lastUpload = DataStore.useCursor(
            store.openDatabase().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", arrayOf())
        ) { if (it.moveToFirst()) it.getLong(0) else 0L }
        builder.range = lastUpload..store.clock.time()
        builder.name = store.context.packageName
        return builder.build()
    }
}
