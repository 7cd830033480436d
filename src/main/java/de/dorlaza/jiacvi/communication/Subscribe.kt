package de.dorlaza.jiacvi.communication

import de.dorlaza.jiacvi.AgentRef

/**
 * Request a [BrokerAgent] to subscribe a specific [de.dorlaza.jiacvi.AgentRef]
 * to a [topic]. The agent that the AgentRef is pointing to receives the messages published to the topic.
 */
data class Subscribe(val ref: AgentRef<*>, val topic: String, val options: BrokerOptions? = null): BrokerMessage(), Comparable<Subscribe> {

    /**
     * Options are ignored, so subscriptions that differ only in options are equal. Removal by
     * topic depends on this.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Subscribe)
            return ref == other.ref && topic == other.topic
        return false
    }

    override fun hashCode(): Int {
        return ref.hashCode() xor topic.hashCode()
    }

    /**
     * Orders by ref only, so one ref on two topics compares as 0.
     */
    override fun compareTo(other: Subscribe): Int {
        return ref.compareTo(other.ref)
    }

    override fun  toString(): String = "Subscribe[$topic:$ref]"
}
