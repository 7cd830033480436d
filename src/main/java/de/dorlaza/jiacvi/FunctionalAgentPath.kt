/*
 * Shared path for anonymous function agents, with a fixed function/local address, itself as root
 * and parent, and no elements. withUid and toStringWithoutAddress throw IllegalStateException
 * instead of returning values.
 */
package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.communication.Address

/**
 * Singleton path value for all anonymous functions.
 */
object FunctionalAgentPath : AgentPath("function", null) {
    override val address = Address("function", "local")
    override val root = this
    override val parent = this
    override fun equals(other: Any?) = false
    override fun compareTo(other: AgentPath) = 1
    override fun elements() = emptyList<String>()
    override fun withUid(uid: String) = throw IllegalStateException("Functional ref has no uid.")
    override fun toStringWithoutAddress() = throw IllegalStateException("Function reef has no address.")
}
