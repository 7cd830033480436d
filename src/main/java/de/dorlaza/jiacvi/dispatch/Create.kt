package de.dorlaza.jiacvi.dispatch

/**
 * Message sent to agent's [Mailbox] to start the agent
 */
class Create : SystemMessage()
