/* Stand-in for the Flutter engine's method call (stubs/, see README). */
package X1;

public final class n_2 {
    /** The method's name. */
    public final String a;
    /** The method's arguments. */
    public final Object b;

    public n_2(String method, Object arguments) {
        this.a = method; this.b = arguments;
    }
}
