package de.dorlaza.jiacvi

/**
 * Path of the agent [name] (with an optional [uid]) below [parent].
 */
class ChildAgentPath(override val parent: AgentPath, name: String, uid: String?) : AgentPath(name, uid) {
    // Paths never change, and the mailbox logs and the children's ordering read these on every message.
    private val elements = parent.elements() + fullname
    private val string = "$parent/$fullname"

    override val address get() = parent.address
    override val root get() = parent.root
    override fun withUid(uid: String) = ChildAgentPath(parent, name, uid)
    override fun toStringWithoutAddress() = parent.toStringWithoutAddress() + "/" + fullname
    override fun elements() = elements
    override fun equals(other: Any?) = other is ChildAgentPath && address == other.address && elements() == other.elements()
    override fun hashCode() = address.hashCode() * 31 + elements().hashCode()
    override fun compareTo(other: AgentPath) = toString().compareTo(other.toString())
    override fun toString() = string
}
