/*
 * System message reporting a child's failure and whether it happened during start.
 */
package de.dorlaza.jiacvi.dispatch

import de.dorlaza.jiacvi.AgentRef

class Failed(
    val child: AgentRef<*>,
    val cause: Throwable,
    val duringStart: Boolean) : SystemMessage()
