package de.dorlaza.jiacvi.communication

/**
 * This is a local data structure. So it can be shared between threads.
 *
 * You are free to implement your own version with specific characteristics.
 * JIACVI includes a default implementation see [DefaultSubscriptionMap]
 */
interface SubscriptionMap {

    /**
     * Adds an subscribe to the data structure.
     */
    fun put(subscribe: Subscribe): Boolean

    /**
     * Deletes all subscribes from the data structure with the specified ref in the [Unsubscribe].
     * If a topic is provided those subscribes with the specified ref and topic are
     * deleted.
     */
    fun remove(unsubscribe: Unsubscribe): List<String>

    /**
     * Returns all topics which are available in the data structure.
     */
    fun topics() : Iterable<String>

    /**
     * Returns all Subscribes for a given topic.
     */
    fun forTopic(topic: String): Iterable<Subscribe>
}
