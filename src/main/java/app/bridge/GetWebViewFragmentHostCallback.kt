package app.bridge

import app.persistence.DataStore
import app.transport.DeliveryScheduler

/** What DispatchHandler's run() schedules from: the store's active contexts, handed to [scheduler]. */
class GetWebViewFragmentHostCallback(@JvmField val store: DataStore, @JvmField val scheduler: DeliveryScheduler)
