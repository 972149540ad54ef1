/*
 * Mutable builder for DropRecord; build copies items, so later changes to the builder leave built
 * records unchanged.
 */
package app.report

import app.metrics.DropRecord

/** Gathers the parts of a [DropRecord]. */
class MetricsBuilder {
    @JvmField var range: LongRange? = null
    @JvmField var items: MutableList<Pair<Any?, Any?>> = ArrayList()
    @JvmField var totals: Long? = null
    @JvmField var name: String = ""

    fun build() = DropRecord(range, items.toList(), totals ?: DropRecord.defaultCount, name)
}
