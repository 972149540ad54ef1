/*
 * Callback contract that receives the Dart side's answer to a host message.
 */
package app.channel

/** Receives the Dart side's reply to a message that the host sent. */
interface ReplyHandler {
    fun onResponse(reply: Any?)
}
