/*
 * Top of every path chain; a child path takes its address and root from here.
 */
package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.communication.Address

/**
 * Path of the root of an agent system; its name is the system's name.
 */
class RootAgentPath(override val address: Address) : AgentPath(address.system, null) {
    override val root get() = this
    override val parent get() = this
    override fun withUid(uid: String) = throw IllegalStateException("Root path has no uid.")
    /**
     * Empty, so a child of the root prints as "/name".
     */
    override fun toStringWithoutAddress() = ""
    /**
     * Empty, so a child's elements begin with its own name.
     */
    override fun elements() = emptyList<String>()
    override fun equals(other: Any?) = other is RootAgentPath && address == other.address
    override fun hashCode() = address.hashCode()
    override fun compareTo(other: AgentPath) = toString().compareTo(other.toString())
    override fun toString() = address.toString()
}
