package de.dorlaza.jiacvi.dsl

import de.dorlaza.jiacvi.Agent

@AgentSystemMarker
open class AgentDsl {

    /**
     * Each entry pairs an agent and its optional uid with the DSL holding its inner agents, or
     * null when it has none.
     */
    internal val agents = mutableListOf<Pair<Pair<Agent, String?>, AgentDsl?>>()
    internal var beforeModules = false

    /**
     * Whether agents should start before other modules. Optional
     */
    fun beforeModules() {
        beforeModules = true
    }

    /**
     * Add an agent [agent] to the system with identifier [uid]. Optional
     */
    fun add(agent: Agent, uid: String? = null) {
        agents.add(Pair(Pair(agent, uid), null))
    }

    /**
     * Add an agent [agent] to the system with identifier [uid] and pass its inner agents to [f]
     */
    fun add(agent: Agent, uid: String? = null, f: AgentDsl.() -> Unit) {
        val child = AgentDsl()
        // The child block runs before the parent entry is appended, so inner agents are fully
        // collected first.
        child.f()
        agents.add(Pair(Pair(agent, uid), child))
    }
}
