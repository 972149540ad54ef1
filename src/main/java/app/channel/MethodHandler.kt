package app.channel

/** Handles the method calls that arrive on a method channel. */
interface MethodHandler {
    fun onMethodCall(call: X1.n_2, result: MethodResult)
}
