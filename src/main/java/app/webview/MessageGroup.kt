package app.webview

/** The registrar of a proxy API: [api] takes the instances that the Dart side creates. */
class Registrar(@JvmField val api: MessageCallback)

/** The proxy API whose Dart-created instances are [MessageReply]s. */
class MessageGroup(@JvmField val registrar: Registrar)
