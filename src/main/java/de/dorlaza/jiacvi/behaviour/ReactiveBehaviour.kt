package de.dorlaza.jiacvi.behaviour

import de.dorlaza.jiacvi.AgentRef
import de.dorlaza.jiacvi.BrokerAgentRef
import de.dorlaza.jiacvi.MessageContext
import de.dorlaza.jiacvi.communication.Subscribe
import de.dorlaza.jiacvi.communication.Unsubscribe
import de.dorlaza.jiacvi.dispatch.Cancellable
import de.dorlaza.jiacvi.dispatch.Envelope
import de.dorlaza.jiacvi.platform.MethodHolder
import de.dorlaza.jiacvi.platform.buildReactiveBehaviour
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Behaviour built from the agent's annotated methods: `@React` handlers in [methods], `@Listen`
 * topics in [topics] and `@Every` timers in [durations]. It also sends asks and hands their
 * replies to the asker's callback.
 */
open class ReactiveBehaviour : Behaviour(), AskBuilder {

    /** Result of a handler that does not take the message. */
    object NoMatch

    val methods = mutableListOf<(Any) -> Any>()

    /** Topics with the name of the broker module, null for the first broker. */
    val topics = mutableListOf<Pair<String, String?>>()

    /** Timers by index, with their interval. */
    val durations = mutableListOf<Triple<Int, Duration, () -> Unit>>()

    private val timers = mutableListOf<Cancellable>()
    private val brokers = mutableListOf<Pair<BrokerAgentRef, String>>()
    private val asks = ConcurrentHashMap<Long, (Any) -> Unit>()
    private val askIds = AtomicLong()

    private data class AskContext(val sender: AgentRef<Any>, val id: Long) : MessageContext
    private data class AskReply(val id: Long, val result: Any)
    private data class Tick(val owner: ReactiveBehaviour, val index: Int)

    /** Sends [message] to the ref it is given to; the reply goes to [f]. */
    inner class Ask<T>(private val message: Any, private val f: (T) -> Unit) : Builder() {
        @Suppress("UNCHECKED_CAST")
        override fun build(): Envelope {
            val id = askIds.incrementAndGet()
            asks[id] = { f(it as T) }
            return Envelope(message, context = AskContext(agent.self, id))
        }
    }

    override fun <T> createAskBuilder(message: Any, f: (T) -> Unit): Ask<T> = Ask(message, f)

    override fun processAnnotations(methods: List<MethodHolder>) = buildReactiveBehaviour(this, methods)

    override fun preStart() {
        for ((index, duration, _) in durations) {
            timers += agent.system.scheduler.schedule(duration, duration, Runnable { agent.self.tell(Tick(this, index)) }, true)
        }
        for ((topic, name) in topics) {
            val broker = agent.system.resolveSystemAgent<BrokerAgentRef>(name)
            brokers += broker to topic
            broker.tell(Subscribe(agent.self, topic))
        }
    }

    override fun postStop() {
        timers.forEach { it.cancel() }
        timers.clear()
        brokers.forEach { (broker, topic) -> broker.tell(Unsubscribe(agent.self, topic)) }
        brokers.clear()
    }

    override fun onReceive(env: Envelope): Boolean {
        val message = env.message
        if (message is Tick && message.owner === this) {
            durations.filter { it.first == message.index }.forEach { it.third() }
            return true
        }
        if (message is AskReply) {
            val callback = asks.remove(message.id)
            if (callback == null) {
                log.warn("Reply to unknown ask {}", message.id)
                return false
            }
            callback(message.result)
            return true
        }
        for (method in methods) {
            val result = method(message)
            if (result !== NoMatch) {
                (env.context as? AskContext)?.let { it.sender.tell(AskReply(it.id, result)) }
                return true
            }
        }
        return false
    }
}
