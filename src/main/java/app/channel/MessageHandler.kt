/*
 * Contract for channel messages; each answer goes back through the passed reply.
 */
package app.channel

import app.messaging.ReplyChannel

/** Handles the messages that arrive on a channel; the answer goes back through [ReplyChannel]. */
interface MessageHandler {
    fun onMessage(message: Any?, reply: ReplyChannel)
}
