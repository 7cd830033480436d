/*
 * Receiver type for the services block; it has no members or state.
 */
package de.dorlaza.jiacvi.dsl

@AgentSystemMarker
class ServiceDsl
