/*
 * Immutable snapshot of drop metrics that MetricsBuilder.build produces; totals falls back to
 * defaultCount, zero, when the builder never set it.
 */
package app.metrics

/**
 * The dropped-event metrics: [items] pairs each log source with its drops (reason number and
 * count), [totals] counts all of them, over [range], from the last upload to now, for app [name].
 */
data class DropRecord(val range: LongRange?, val items: List<Pair<Any?, Any?>>, val totals: Long, val name: String) {
    companion object {
        /** The total of a record that counted nothing. */
        @JvmField
        val defaultCount = 0L
    }
}
