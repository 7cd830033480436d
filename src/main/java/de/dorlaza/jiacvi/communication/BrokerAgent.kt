package de.dorlaza.jiacvi.communication

import com.typesafe.config.Config
import de.dorlaza.jiacvi.Agent
import de.dorlaza.jiacvi.AgentRef
import de.dorlaza.jiacvi.behaviour.Behaviour
import de.dorlaza.jiacvi.dispatch.Envelope
import org.kodein.di.erased.instance

/**
 * System agent that delivers messages between agents: every [BrokerMessage] it receives goes to
 * [dispatch].
 */
abstract class BrokerAgent(config: Config) : Agent(config) {

    /** Address of the system this broker reaches, see [initAddress]. */
    val address: Address by lazy { initAddress() }

    protected val subscriptions: SubscriptionMap by instance()

    abstract fun initAddress(): Address

    abstract fun dispatch(message: BrokerMessage)

    override fun behaviour(): Behaviour = object : Behaviour() {
        override fun onReceive(env: Envelope): Boolean {
            dispatch(env.message as? BrokerMessage ?: return false)
            return true
        }
    }

    /** Delivers [message] as a [Publish] to each subscriber of [topic]. */
    @Suppress("UNCHECKED_CAST")
    fun publishReceived(topic: String, message: Any) {
        for (subscribe in subscriptions.forTopic(topic)) {
            (subscribe.ref as AgentRef<Any>).tell(Publish(topic, message))
        }
    }
}
