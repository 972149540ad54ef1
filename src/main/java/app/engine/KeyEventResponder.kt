/*
 * Called once per key reply; the tests expect false unless the reply says handled is true.
 */
package app.engine

/** Told whether the Dart side handled a key event. */
interface KeyEventResponder {
    fun respond(handled: Boolean)
}
