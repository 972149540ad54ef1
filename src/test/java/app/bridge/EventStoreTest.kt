/*
 * Robolectric tests of DispatchHandler's store jobs on a real events.db: kind 1 expires old
 * events, kind 0 reads drop metrics, kind 2 resets them, and kind 3 schedules contexts with
 * waiting events. The clock reads the mutable now, which is 1000 while db opens the database and
 * 10000 afterwards. The stored upload time is therefore 1000 and the current time 10000.
 */
package app.bridge

import android.database.DatabaseUtils
import app.metrics.DropRecord
import app.metrics.DropReason
import app.persistence.Clock
import app.persistence.DataStore
import app.persistence.StoreConfig
import app.transport.DeliveryScheduler
import app.transport.DeliveryTarget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private var now = 1_000L
    /**
     * maxEventAge 3000 with now at 10000 puts the expiry cutoff at 7000.
     */
    private val store = DataStore(RuntimeEnvironment.getApplication(), Clock { now }, StoreConfig(3_000))
    private val db = store.openDatabase()

    init {
        now = 10_000
        // Context 3 never gets an event, so it must not be scheduled.
        db.execSQL("INSERT INTO transport_contexts VALUES (1, 'cct', 0), (2, 'fcm', 1), (3, 'idle', 2)")
    }

    private fun event(contextId: Int, transport: String, timestamp: Long) =
        db.execSQL("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (?, ?, ?)", arrayOf<Any>(contextId, transport, timestamp))

    private fun drops(source: String, reason: Int, count: Long) =
        db.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", arrayOf<Any>(source, reason, count))

    private fun rows(sql: String) = DatabaseUtils.longForQuery(db, sql, null)

    @Test
    fun expiredEventsAreDeletedAndRecordedAsDrops() {
        // 6999 is expired and 7000 is not: only events older than 3000 ms go.
        event(1, "t1", 6_999)
        event(1, "t1", 7_000)
        event(2, "t2", 5_000)
        event(2, "t2", 6_000)
        drops("t1", DropReason.MESSAGE_TOO_OLD.number, 5)

        // Three events expire; t1's existing 5 grows to 6 and t2 gets a new row of 2.
        assertEquals(3, DispatchHandler(1, store).run())

        assertEquals(7_000, rows("SELECT timestamp_ms FROM events"))
        assertEquals(1, rows("SELECT COUNT(*) FROM events"))
        assertEquals(6, rows("SELECT events_dropped_count FROM log_event_dropped WHERE log_source = 't1' AND reason = 1"))
        assertEquals(2, rows("SELECT events_dropped_count FROM log_event_dropped WHERE log_source = 't2' AND reason = 1"))
    }

    @Test
    fun dropMetricsAreReadPerLogSource() {
        drops("a", 1, 3)
        drops("a", 2, 4)
        drops("b", 1, 5)

        // Kind 0 builds the DropRecord from all drop rows.
        val record = DispatchHandler(0, store).run() as DropRecord

        assertEquals(mapOf("a" to listOf(1 to 3L, 2 to 4L), "b" to listOf(1 to 5L)), record.items.toMap())
        assertEquals(12, record.totals)
        // Runs from the upload time stamped at creation to the clock's current 10000.
        assertEquals(1_000L..10_000L, record.range)
        assertEquals("com.melvilix.learnandplay", record.name)
    }

    @Test
    fun resetClearsDropsAndStampsTheUpload() {
        drops("a", 1, 3)

        // Kind 2 empties log_event_dropped and stamps the current time as the last upload.
        DispatchHandler(2, MetricsHolder(store)).run()

        assertEquals(0, rows("SELECT COUNT(*) FROM log_event_dropped"))
        assertEquals(10_000, rows("SELECT last_metrics_upload_ms FROM global_log_event_state"))
    }

    @Test
    fun eachActiveContextIsScheduledOnce() {
        event(1, "t1", 9_000)
        event(1, "t1", 9_500)
        event(2, "t2", 9_000)
        val scheduled = ArrayList<List<Any>>()
        val scheduler = object : DeliveryScheduler {
            override fun schedule(target: DeliveryTarget, attempt: Int, force: Boolean) {
                scheduled.add(listOf(target, attempt, force))
            }
        }

        // Context 1 has two events but is scheduled once, and each target gets attempt 1 and force
        // false.
        DispatchHandler(3, GetWebViewFragmentHostCallback(store, scheduler)).run()

        assertEquals(setOf(listOf(DeliveryTarget("cct", 0), 1, false), listOf(DeliveryTarget("fcm", 1), 1, false)), scheduled.toSet())
        assertEquals(2, scheduled.size)
    }
}
