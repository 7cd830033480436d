package de.dorlaza.jiacvi.communication

import de.dorlaza.jiacvi.AgentPath

/**
 * Request a [BrokerAgent] to dispatch an [de.dorlaza.jiacvi.dispatch.Envelope] to the agent specified by
 * [path].
 */
data class Dispatch(val path: AgentPath, val message: Any, val options: BrokerOptions? = null): BrokerMessage()
