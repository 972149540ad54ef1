package app.webview

/** Waits for the outcome of a message sent to the Dart side. */
class PendingCallback(@JvmField val callback: (Result<Unit>) -> Unit)
