package app.engine

/** Holds the components that a [app.factory.PayloadFactory] may depend on. */
interface DependencyContainer
