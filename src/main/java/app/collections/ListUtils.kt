/*
 * Turns varargs into an ordered list, as ReplyCallback.fail does for its error triple.
 */
package app.collections

object ListUtils {
    /** The list of [items], in order. */
    @JvmStatic
    fun of(vararg items: Any?): List<Any?> = items.toList()
}
