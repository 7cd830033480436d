package de.dorlaza.jiacvi.communication

import de.dorlaza.jiacvi.AgentRef

/**
 * Request a [BrokerAgent] to unsubscribe the agent which the [ref] is pointing to.
 * If a [topic] is provided only subscriptions for this topic are removed.
 * If no topic is provided all subscriptions for all topics are removed.
 */
class Unsubscribe(val ref: AgentRef<*>, val topic: String? = null, val options: BrokerOptions? = null): BrokerMessage()
