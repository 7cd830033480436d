package de.dorlaza.jiacvi.communication

/**
 * Request a [BrokerAgent] to publish a [message] to a [topic].
 */
data class Publish(val topic: String, val message: Any, val options: BrokerOptions? = null): BrokerMessage()
