/*
 * Callback contract that receives Dart-created instances keyed by their identifier.
 */
package app.webview

/** Takes an instance that the Dart side created, under the identifier it gave. */
interface MessageCallback {
    fun dispatch(id: Long, instance: Any)
}
