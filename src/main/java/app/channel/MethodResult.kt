/*
 * Contract for answering a method call with a success value, an error triple, or unsupported.
 */
package app.channel

/** Answers one method call: exactly one of these is called. */
interface MethodResult {
    fun sendSuccess(value: Any?)

    fun sendError(code: String, message: String?, details: Any?)

    fun sendUnsupported()
}
