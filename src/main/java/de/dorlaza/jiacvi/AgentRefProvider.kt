/*
 * Resolves agent paths into selections and builds the refs for newly created agents. A local path
 * is walked from the system root agent. A remote path is handed to the broker ref whose broker
 * address matches. Every ref created here gets the system dispatcher.
 */
package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.agent.RootGuardian
import de.dorlaza.jiacvi.communication.BrokerAgent

class AgentRefProvider(val system: AgentSystem) {

    private val root = RootAgentPath(system.address)

    fun resolve(path: AgentPath): AgentSelection<Any> =
        if (path.address.hasLocalScope()) {
            // A local path whose root differs from the system root is rejected instead of yielding
            // an empty selection.
            if (path.root != root)
                throw IllegalArgumentException("Root path not known.")
            else
                // resolve local agent ref by path
                InternalAgentSelection(path, resolveLocalRef(system.root, path.elements()))
        } else {
            // remote address: look up the broker responsible for it
            var found: BrokerAgentRef? = null
            // Brokers are searched among the children of each child of the system agent, and the
            // first one found ends both loops.
            outer@ for (module in system.system.agent.children.all()) {
                for (ref in module.agent.children.all()) {
                    if (ref is BrokerAgentRef &&
                        (ref.agent as BrokerAgent).address == path.address) {
                        found = ref
                        break@outer
                    }
                }
            }
            if (found != null)
                RemoteAgentSelection(path, found)
            else
                throw IllegalArgumentException("No broker with the given address ${path.address} known.")
        }

    @Suppress("UNCHECKED_CAST")
    private fun resolveLocalRef(ref: LocalAgentRef<*>, pathElements: List<String>): List<AgentRef<Any>> {
        val result = mutableListOf<AgentRef<Any>>()
        fun rec(ref: AgentRef<*>, elems: List<String>) {
            // A remote ref ends the walk and is added as it is, whatever elements remain.
            if (ref is RemoteAgentRef<*>) {
                result.add(ref as AgentRef<Any>)
            } else if (ref is LocalAgentRef<*>) {
                val matches = mutableListOf<AgentRef<*>>()
                // Here * takes all children except root guardians, .. steps to the parent, and any
                // other element looks up children by name; for example, [*, foo] yields each child
                // named foo of every direct child.
                when (elems[0]) {
                    "*" -> matches.addAll(ref.agent.children.all().filter { it.agent !is RootGuardian })
                    ".." -> matches.add(ref.agent.parent)
                    else -> matches.addAll(ref.agent.children.get(elems[0]))
                }
                if (elems.size == 1) {
                    result.addAll(matches as Iterable<AgentRef<Any>>)
                } else {
                    matches.forEach { rec(it, elems.subList(1, elems.size)) }
                }
            }
        }
        rec(ref, pathElements)
        return result
    }

    internal fun createLocalRef(agent: Agent, root: AgentRef<*>?, uid: String?): LocalAgentRef<*> {
        val path = root?.path ?: this.root
        val childPath = ChildAgentPath(path, agent.name, uid)
        return if (agent is BrokerAgent)
            BrokerAgentRef(childPath, agent, system.dispatcher)
        else
            LocalAgentRef<Any>(childPath, agent, system.dispatcher)
    }

    internal fun createRootRef(agent: Agent): LocalAgentRef<Any> {
        // Only an agent with an empty name is accepted, and it receives the root path itself.
        return if (agent.name == "")
            LocalAgentRef(root, agent, system.dispatcher)
        else
            throw IllegalArgumentException("Root guardian ${agent.name} not known.")
    }

}
