/*
 * Supervises the top of the agent tree: a failure escalated to itself terminates the whole system,
 * and a child's termination may also trigger shutdown; other system messages go to the default
 * Agent handling.
 */
package de.dorlaza.jiacvi.agent

import de.dorlaza.jiacvi.Agent
import de.dorlaza.jiacvi.dispatch.Failed
import de.dorlaza.jiacvi.dispatch.SystemMessage
import de.dorlaza.jiacvi.dispatch.Terminated

/**
 * Root guardian of the agent system
 */
internal class RootGuardian(name: String) : Agent(overrideName = name) {

    override fun preStart() {
        log.debug("Root guardian /{} initialized", name)
    }

    override fun systemInvoke(message: SystemMessage) {
        when {
            message is Failed && message.child == self -> {
                log.error("Exception escalated to root, going to shutdown", message.cause)
                system.terminateAsync()
            }
            // Its own termination returns early, skipping both the default handling and the
            // shutdown check below.
            message is Terminated && message.child == self -> {
                return
            }
            else -> super.systemInvoke(message)
        }

        // Shutdown needs the config flag, a running system, and no supervised child besides
        // RootGuardian instances.
        if (message is Terminated
            && system.config.getBoolean("shutdown-after-last-agent")
            && children.supervised().none { it.agent !is RootGuardian }
            && name == ""
            && system.isRunning()
        ) {
            log.info("Last agent stopped, going to shutdown")
            system.terminateAsync()
        }
    }
}
