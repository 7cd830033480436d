package de.dorlaza.jiacvi.dispatch

import de.dorlaza.jiacvi.AgentRef

/**
 * System message naming the child agent reference it concerns.
 */
class Terminated(val child: AgentRef<*>) : SystemMessage()
