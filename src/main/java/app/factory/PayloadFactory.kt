/*
 * Contract for building a component from its dependency container.
 */
package app.factory

import app.engine.DependencyContainer

/** Makes a component from the container that holds its dependencies. */
interface PayloadFactory {
    fun getPayload(container: DependencyContainer): Any?
}
