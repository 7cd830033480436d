package de.dorlaza.jiacvi.communication

/**
 * Address of an agent system: its [protocol] and [system] name, and the [host] it runs on when
 * that is another one than this.
 */
data class Address(val protocol: String, val system: String, val host: String? = null) {

    fun hasLocalScope(): Boolean = host == null

    override fun toString() = "$protocol://$system" + (host?.let { "@$it" } ?: "")
}
