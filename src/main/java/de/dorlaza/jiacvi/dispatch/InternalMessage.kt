package de.dorlaza.jiacvi.dispatch

/**
 * Marker interface for internal messages.
 */
interface InternalMessage
