package app.webview

/** An instance that the Dart side created through [group]. */
class MessageReply(@JvmField val group: MessageGroup)
