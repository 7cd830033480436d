/*
 * An agent ref that can report whether its path matched no agent.
 */
package de.dorlaza.jiacvi

abstract class AgentSelection<T : Any>(path: AgentPath) : AgentRef<T>(path) {
    abstract fun notFound(): Boolean
}
