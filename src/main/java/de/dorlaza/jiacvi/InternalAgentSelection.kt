package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.dispatch.Envelope

/**
 * Agents of this system selected by [path]; a message goes to each of them.
 */
class InternalAgentSelection<T : Any>(path: AgentPath, val refs: List<AgentRef<T>>) : AgentSelection<T>(path) {

    override fun notFound() = refs.isEmpty()

    fun resolveOne(): AgentRef<T> = refs.firstOrNull() ?: throw IllegalArgumentException("No agent found for $path")

    override fun dispatch(envelope: Envelope) = refs.forEach { it.dispatch(envelope) }
}
