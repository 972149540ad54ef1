/*
 * Single-method contract for sending one message's reply back to its sender.
 */
package app.messaging

/** Carries the reply to one message back to its sender. */
interface ReplyChannel {
    fun send(reply: Any?)
}
