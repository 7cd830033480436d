package de.dorlaza.jiacvi.dispatch

/**
 * System message with no payload, known only by its type.
 */
class Suspend : SystemMessage()
