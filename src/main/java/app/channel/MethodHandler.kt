/*
 * Contract for method-channel calls; the answer is given through the passed result.
 */
package app.channel

import io.flutter.plugin.common.MethodCall

/** Handles the method calls that arrive on a method channel. */
interface MethodHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
