package de.dorlaza.jiacvi.dispatch

import de.dorlaza.jiacvi.AgentRef

/**
 * System message naming a child agent reference to supervise.
 */
class Supervise(val child: AgentRef<*>) : SystemMessage()
