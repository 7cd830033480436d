package de.dorlaza.jiacvi.behaviour

import de.dorlaza.jiacvi.Agent
import de.dorlaza.jiacvi.AgentRef
import de.dorlaza.jiacvi.BrokerAgentRef
import de.dorlaza.jiacvi.dispatch.Envelope
import de.dorlaza.jiacvi.platform.MethodHolder
import de.dorlaza.jiacvi.platform.collectMethods

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.erased.instance
import org.slf4j.Logger
import kotlin.reflect.KProperty

/**
 * Abstract Behaviour
 */
@BehaviourMarker
abstract class Behaviour : KodeinAware {
    // ugly lateinit solution
    lateinit var agent: Agent

    /**
     * Lazy because agent is only set in bind; reading kodein before bind throws.
     */
    override val kodein: Kodein by lazy { agent.kodein }

    protected val log: Logger by instance(arg = this::class)

    @PublishedApi
    internal var next: Behaviour? = null

    open fun preStart() {}

    open fun postStop() {}

    open fun onReceive(env: Envelope): Boolean {
        return false
    }

    open fun filter(env: Envelope): Boolean = true

    /**
     * Should be called when Behaviour is added to Agent.
     *
     * Binds this behaviour and all chained behaviours to the agent and processes the agent's annotated methods.
     */
    fun bind(agent: Agent) {
        this.agent = agent
        // Chained behaviours share the same agent, and each scans the agent's annotated methods.
        next?.bind(agent)
        processAnnotations(collectMethods(agent, BehaviourAnnotation::class))
    }

    /**
     * Process the annotations previously collected from the bound agent.
     * This method allows subclasses to process the annotations in various ways.
     */
    open fun processAnnotations(methods: List<MethodHolder>) {}

    /**
     * Appends at the tail and returns the head, so a and b and c chains in that order.
     */
    infix fun and(other: Behaviour): Behaviour {
        // we have to iterate through the "linked list" to the end and append there
        var current: Behaviour = this
        while (current.next != null) {
            current = current.next!!
        }

        current.next = other
        return this
    }

    inner class MemoryDelegate<T>(val default: T) {

        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // Stores the default on first read, so delegates with the same property name share one
            // memory entry.
            if (!agent.memory.containsKey(property.name)) {
                agent.memory[property.name] = default
            }
            return agent.memory[property.name] as T
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            agent.memory[property.name] = value
        }
    }

    inline fun <reified T> memory(o: T? = null): MemoryDelegate<T> {
        return MemoryDelegate(o as T)
    }

    abstract inner class Builder {
        /**
         * Must be set via ref() before it is read; broker may stay null.
         */
        protected lateinit var ref: AgentRef<*>
        protected var broker: BrokerAgentRef? = null

        fun ref(ref: AgentRef<*>) {
            this.ref = ref
        }

        fun broker(broker: BrokerAgentRef) {
            this.broker = broker
        }

        abstract fun build(): Envelope
    }
}

/**
 * @return a [Behaviour] that will never react or process a message
 */
fun emptyBehaviour(): Behaviour = object : Behaviour() {

}
