package app.webview

/** An instance that the Dart side created through [group], holding [text]. */
class MessageText(@JvmField val text: String, @JvmField val group: MessageGroupOther)
