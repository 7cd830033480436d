package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.behaviour.Behaviour
import de.dorlaza.jiacvi.dispatch.Envelope

/**
 * A AgentRef is reference to a specific Agent.
 *
 * A reference can be used to send [tell] sporadic messages (fire and forget) or to register for
 * subscriptions by [invoke]. For [invoke], a [Behaviour.Builder] is dispatched to the agent.
 *
 * @param T MessageType which is forced on this AgentRef by long living subscriptions through [invoke]
 */
abstract class AgentRef<T>(val path: AgentPath) : Comparable<AgentRef<*>> {
    /** Sends a message [message] to the agent; identifies the sender of this message with the local context */
    fun tell(message: T) =
        dispatch(Envelope(message as Any, context = LocalContext))

    fun tell(message: T, headers: Map<Int, Any>) =
        dispatch(Envelope(message as Any, headers, LocalContext))

    /**
     * The pairs become the header map; for duplicate keys the last pair wins.
     */
    fun tell(message: T, vararg pairs: Pair<Int, Any>) =
        dispatch(Envelope(message as Any, mapOf(*pairs), LocalContext))

    /** Registers the behaviour built by [builder] with this agent reference and dispatches it. */
    open operator fun invoke(builder: Behaviour.Builder) {
        // The builder is given this ref before build(), so the built behaviour is tied to this
        // agent.
        builder.ref(this)
        dispatch(builder.build())
    }

    /** Method dispatching the given envelope to the agent system. */
    internal abstract fun dispatch(envelope: Envelope)

    @Suppress("unchecked_cast")
    fun <U : Any> upcast(): AgentRef<U> {
        // Unchecked cast with no runtime check; a wrong U only fails where a message is actually
        // used.
        return this as AgentRef<U>
    }

    override fun toString(): String =
        "AgentRef[$path]"

    /**
     * Ordering goes by path only.
     */
    override fun compareTo(other: AgentRef<*>): Int {
        return this.path.compareTo(other.path)
    }

    /**
     * Equality also goes by path only, regardless of subclass, which keeps it consistent with
     * hashCode and compareTo.
     */
    override fun equals(other: Any?): Boolean =
        if (other is AgentRef<*>) path == other.path else false

    override fun hashCode(): Int = path.hashCode()

}
