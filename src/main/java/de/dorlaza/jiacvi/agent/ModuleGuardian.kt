/*
 * A named agent whose supervision strategy is obtained from its module, computed lazily on first
 * access using kodein.
 */
package de.dorlaza.jiacvi.agent

import de.dorlaza.jiacvi.Agent
import de.dorlaza.jiacvi.AgentModule
import de.dorlaza.jiacvi.SupervisorStrategy

/**
 * Internal guardian for application modules.
 */
internal class ModuleGuardian(name: String, module: AgentModule) : Agent(overrideName = name) {
    override val supervision: SupervisorStrategy by lazy { module.supervision(kodein) }
}
