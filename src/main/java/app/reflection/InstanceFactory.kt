/*
 * Single-method contract for making a fresh instance of one type.
 */
package app.reflection

/** Makes a new instance of one type. */
interface InstanceFactory {
    fun newInstance(): Any?
}
