package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.communication.Address

/**
 * A hierarchical path, which is uniquely identifying an agent.
 * It can be used to resolve an agent ref.
 */
sealed class AgentPath(val name: String, val uid: String?) : Comparable<AgentPath> {

    /**
     * For example name "worker" with uid "42" gives "worker@42"; without a uid it is just
     * "worker".
     */
    val fullname = name + (uid?.let { '@' + it } ?: "")

    /** The address of this agent path. Indicates whether this path refers to an agent on the remote
     * or local scope. */
    abstract val address: Address

    abstract fun withUid(uid: String): AgentPath

    abstract val root: AgentPath

    abstract val parent: AgentPath

    abstract fun toStringWithoutAddress(): String

    abstract fun elements(): List<String>

    fun child(path: String): AgentPath {
        check(!(this === FunctionalAgentPath)) { "Functional ref has no children." }
        // Each '/'-separated element adds one ChildAgentPath level, so "a/b@7" adds two levels,
        // the second with uid "7".
        val elements = path.split('/')
        var result = this
        for (el in elements) {
            // Splits at the first '@' only; everything after it, including any further '@',
            // becomes the uid.
            val idx = el.indexOf("@")
            val name: String; val uid: String?
            if (idx > -1) {
                name = el.substring(0, idx)
                uid = el.substring(idx + 1, el.length)
            } else {
                name = el
                uid = null
            }
            result = ChildAgentPath(result, name, uid)
        }
        return result
    }

    operator fun div(path: String): AgentPath = child(path)

}
