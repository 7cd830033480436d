@file:JvmName("AgentSystemDslKt")

package de.dorlaza.jiacvi.dsl

import com.typesafe.config.Config
import de.dorlaza.jiacvi.AgentSystem
import de.dorlaza.jiacvi.platform.readConfig

/**
 * The block configures the DSL completely before build creates the system.
 */
fun agentSystem(
    name: String,
    config: Config? = null,
    f: AgentSystemDsl.() -> Unit
): AgentSystem {
    val system = AgentSystemDsl(name, config)
    system.f()
    return system.build()
}

fun agentSystem(
    name: String,
    config: String,
    f: AgentSystemDsl.() -> Unit
): AgentSystem {
    // The parsed string config is still layered over the default config at build time.
    val system = AgentSystemDsl(name, readConfig(config))
    system.f()
    return system.build()
}
