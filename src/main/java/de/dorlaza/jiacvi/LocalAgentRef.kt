/*
 * Sends user envelopes and lifecycle commands to one local agent's mailbox through the dispatcher.
 * Envelopes go through dispatch and lifecycle commands through systemDispatch. A suspended mailbox
 * still processes system messages but holds envelopes back.
 */
package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.dispatch.Create
import de.dorlaza.jiacvi.dispatch.Dispatcher
import de.dorlaza.jiacvi.dispatch.Envelope
import de.dorlaza.jiacvi.dispatch.Restart
import de.dorlaza.jiacvi.dispatch.Resume
import de.dorlaza.jiacvi.dispatch.Suspend
import de.dorlaza.jiacvi.dispatch.SystemMessage
import de.dorlaza.jiacvi.dispatch.Terminate
import de.dorlaza.jiacvi.dispatch.Terminated

/**
 * Reference to an agent of this system; messages go straight to its mailbox.
 */
open class LocalAgentRef<T>(path: AgentPath, val agent: Agent, private val dispatcher: Dispatcher) : AgentRef<T>(path) {

    override fun dispatch(envelope: Envelope) = dispatcher.dispatch(agent.mailbox, envelope)

    /**
     * A closed mailbox refuses the message and nothing gets scheduled.
     */
    fun sendSystemMessage(message: SystemMessage) = dispatcher.systemDispatch(agent.mailbox, message)

    /**
     * Each lifecycle helper only queues its system message; the agent reacts when its mailbox
     * runs.
     */
    fun start() = sendSystemMessage(Create())

    fun stop() = sendSystemMessage(Terminate())

    fun suspend() = sendSystemMessage(Suspend())

    fun resume(cause: Throwable) = sendSystemMessage(Resume(cause))

    fun restart(cause: Throwable) = sendSystemMessage(Restart(cause))

    fun terminated(child: AgentRef<*>) = sendSystemMessage(Terminated(child))
}
