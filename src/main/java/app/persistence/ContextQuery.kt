/*
 * Lists each transport context with at least one waiting event as a DeliveryTarget of backend name
 * and priority. The IN subquery yields a context with many events only once, and useCursor closes
 * the cursor.
 */
package app.persistence

import android.database.sqlite.SQLiteDatabase
import app.transport.DeliveryTarget

/** [kind] 0: the transport contexts that have events waiting, each once. */
class ContextQuery(@JvmField val kind: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? = DataStore.useCursor(
        db.rawQuery("SELECT backend_name, priority FROM transport_contexts WHERE _id IN (SELECT context_id FROM events)", arrayOf())
    ) { cursor ->
        val targets = ArrayList<DeliveryTarget>()
        while (cursor.moveToNext()) {
            targets.add(DeliveryTarget(cursor.getString(0), cursor.getInt(1)))
        }
        targets
    }
}
