package de.dorlaza.jiacvi

/**
 * State of a child within its parent: [ready] once initialized, [supervised] once its parent
 * took it over, and the number of [restarts] its supervisor made.
 */
data class ChildStats(val ready: Boolean, val supervised: Boolean = false, val restarts: Int = 0)

/**
 * Children of an agent, see [DefaultChildrenContainer].
 */
interface ChildrenContainer {
    fun reserve(child: LocalAgentRef<*>)
    fun remove(child: LocalAgentRef<*>)
    fun update(child: LocalAgentRef<*>, stats: ChildStats)
    fun get(path: String): Iterable<LocalAgentRef<*>>
    fun stats(child: LocalAgentRef<*>): ChildStats
    fun getByName(name: String, uid: String): LocalAgentRef<*>?
    fun all(): Iterable<LocalAgentRef<*>>
    fun supervised(): Iterable<LocalAgentRef<*>>
    fun size(): Int
}
