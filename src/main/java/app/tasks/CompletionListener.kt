/*
 * Callback contract invoked with a task's outcome once it completes.
 */
package app.tasks

/** Called once a task completes. */
interface CompletionListener {
    fun handleReply(task: ReplyResult)
}
