/* Stand-in for the Flutter engine's method call (stubs/, see README). */
package io.flutter.plugin.common;

public final class MethodCall {
    /** The method's name. */
    public final String method;
    /** The method's arguments. */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method; this.arguments = arguments;
    }
}
