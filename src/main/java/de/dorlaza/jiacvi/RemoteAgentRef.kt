package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.communication.Dispatch
import de.dorlaza.jiacvi.dispatch.Envelope

/**
 * Reference to an agent of another system, reached through [broker].
 */
open class RemoteAgentRef<T>(path: AgentPath, val broker: BrokerAgentRef) : AgentRef<T>(path) {
    override fun dispatch(envelope: Envelope) = broker.tell(Dispatch(path, envelope))
}

/**
 * Agents of another system selected by [path], reached through [broker].
 */
class RemoteAgentSelection(path: AgentPath, val broker: BrokerAgentRef) : AgentSelection<Any>(path) {
    override fun notFound() = false
    override fun dispatch(envelope: Envelope) = broker.tell(Dispatch(path, envelope))
}
