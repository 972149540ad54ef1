package app.webview

/** An error that travels to the Dart side as the triple code, description, details. */
class MessageError(
    @JvmField val code: String,
    @JvmField val description: String?,
    @JvmField val details: Any?
) : Throwable(description)
