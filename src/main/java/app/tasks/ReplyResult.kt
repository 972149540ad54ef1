/*
 * Contract for a finished task's outcome: a success flag, a value, or a failure.
 */
package app.tasks

/** A completed task's outcome: its value on success, its failure otherwise. */
interface ReplyResult {
    fun succeeded(): Boolean

    fun value(): Any?

    fun failure(): Exception?
}
