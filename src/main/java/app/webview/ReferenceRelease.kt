package app.webview

/** Asks the Dart side to drop its strong reference to the instance with [identifier]. */
class ReferenceRelease(@JvmField val identifier: Long)
