/*
 * Maps each drop reason to the integer stored in log_event_dropped.reason.
 */
package app.metrics

/** Why events were dropped, kept in log_event_dropped.reason as [number]. */
enum class DropReason(@JvmField val number: Int) {
    MESSAGE_TOO_OLD(1)
}
