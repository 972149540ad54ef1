/*
 * Value type for a context with waiting events, plus the scheduler contract that receives it with
 * an attempt number and a force flag.
 */
package app.transport

/** A transport context that has events to deliver: its backend and priority. */
data class DeliveryTarget(val backendName: String, val priority: Int)

/** Schedules the delivery of a [DeliveryTarget]'s events; the transport runtime hands one in. */
interface DeliveryScheduler {
    fun schedule(target: DeliveryTarget, attempt: Int, force: Boolean)
}
