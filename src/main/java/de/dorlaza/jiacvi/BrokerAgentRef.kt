package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.communication.BrokerMessage
import de.dorlaza.jiacvi.dispatch.Dispatcher

/**
 * Reference to a [de.dorlaza.jiacvi.communication.BrokerAgent].
 */
class BrokerAgentRef(path: AgentPath, agent: Agent, dispatcher: Dispatcher) : LocalAgentRef<BrokerMessage>(path, agent, dispatcher)
