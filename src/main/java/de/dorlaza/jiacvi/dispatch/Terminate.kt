package de.dorlaza.jiacvi.dispatch

/**
 * Message sent to agent's [Mailbox] to terminate agent
 */
class Terminate : SystemMessage()
