package app.bridge

import app.persistence.DataStore

/** What DispatchHandler's run() kind 2 works on: the store whose drop metrics it resets. */
class MetricsHolder(@JvmField val store: DataStore)
