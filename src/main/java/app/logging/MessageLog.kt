/*
 * Reports failures to create Dart proxy instances. Each failure is logged at error level under the
 * PigeonProxyApiRegistrar tag and then handed to the callback as a failed Result. Channel failures
 * are first wrapped in a MessageError, so the callback still sees their code.
 */
package app.logging

import android.util.Log
import app.webview.MessageError

object MessageLog {
    /** Logs [error], naming [typeName], and hands it to [callback]. */
    fun reportError(error: Throwable, typeName: String, callback: (Result<Unit>) -> Unit) {
        Log.e("PigeonProxyApiRegistrar", "Failed to create new Dart proxy instance of $typeName: $error")
        callback(Result.failure(error))
    }

    /** Reports the [MessageError] made of [code], [message] and [details] as [reportError] does. */
    fun reportChannelError(code: String, message: String, details: String, typeName: String, callback: (Result<Unit>) -> Unit) {
        reportError(MessageError(code, message, details), typeName, callback)
    }
}
