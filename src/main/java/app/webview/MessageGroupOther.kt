package app.webview

/** The proxy API whose Dart-created instances are [MessageText]s. */
class MessageGroupOther(@JvmField val registrar: Registrar)
