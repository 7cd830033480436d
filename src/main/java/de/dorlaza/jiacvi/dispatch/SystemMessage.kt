package de.dorlaza.jiacvi.dispatch

/**
 * Sealed base of system messages, also marked as internal, so its subclasses form a closed set.
 */
sealed class SystemMessage : InternalMessage
