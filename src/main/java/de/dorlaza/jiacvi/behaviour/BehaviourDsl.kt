/*
 * Base for behaviour DSL builders, each exposing an underlying Behaviour instance.
 */
package de.dorlaza.jiacvi.behaviour

@BehaviourMarker
abstract class BehaviourDsl {
    @PublishedApi
    internal abstract val instance: Behaviour
}
