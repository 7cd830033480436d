/*
 * Handles broker messages inside the local agent system, with no configuration. Subscribe and
 * Unsubscribe update the subscription map, and Publish goes to publishReceived. Dispatch is
 * forwarded to the agent found at its path. The companion module supplies one instance under the
 * name localBroker.
 */
package de.dorlaza.jiacvi.communication

import com.typesafe.config.Config
import de.dorlaza.jiacvi.Agent
import de.dorlaza.jiacvi.AgentModule
import de.dorlaza.jiacvi.dispatch.Envelope
import de.dorlaza.jiacvi.platform.emptyConfig

class LocalBroker : BrokerAgent(config = emptyConfig()) {

    override fun initAddress(): Address = system.address

    override fun dispatch(message: BrokerMessage) {
        when (message) {
            is Subscribe -> subscriptions.put(message)
            is Unsubscribe -> subscriptions.remove(message)
            is Publish -> publishReceived(message.topic, message.message)
            is Dispatch -> {
                // If the path does not resolve, the message is only logged and dropped; otherwise
                // its payload is cast to Envelope.
                val target = system.resolve(message.path)
                if (target.notFound()) log.warn("Dispatch to non existing agent {}", message.path)
                else target.dispatch(message.message as Envelope)
            }
        }
    }

    companion object : AgentModule() {
        override val name: String = "localBroker"

        override fun systemAgents(): List<Agent> = listOf(LocalBroker())

        override val defaultConfig: Config = emptyConfig()
    }
}
