/*
 * Single-method contract for work run against the event store, returning its result.
 */
package app.guard

/** A unit of work on the event store that answers its result. */
interface TransactionBlock {
    fun run(): Any?
}
