package de.dorlaza.jiacvi.dsl

import com.typesafe.config.Config
import de.dorlaza.jiacvi.AgentModule
import de.dorlaza.jiacvi.AgentSystem
import de.dorlaza.jiacvi.platform.defaultConfig
import de.dorlaza.jiacvi.platform.emptyConfig
import de.dorlaza.jiacvi.platform.platformSerialization
import de.dorlaza.jiacvi.platform.readConfig
import de.dorlaza.jiacvi.serialization.ByteArraySerializer
import org.kodein.di.Kodein
import org.kodein.di.conf.ConfigurableKodein

@AgentSystemMarker
open class AgentSystemDsl(val name: String, var config: Config?) {

    internal val agents = mutableListOf<AgentDsl.() -> Unit>()
    internal val modules = mutableListOf<Pair<String, AgentModule>>()
    internal val ser: SerializerDsl = SerializerDsl()
    internal val service: ServiceDsl = ServiceDsl()
    internal val di = ConfigurableKodein()

    /**
     * Add bindings to the agent system's Kodein container.
     */
    @AgentSystemMarker
    fun modules(f: Kodein.MainBuilder.() -> Unit) {
        di.addConfig(f)
    }

    /**
     * Enable certain modules for the agent system globally.
     */
    @AgentSystemMarker
    fun enable(module: AgentModule, name: String? = null) {
        val s = name ?: module.name
        // Modules are stored in a list, so enabling the same name twice keeps both entries.
        modules += s to module
    }

    /**
     * Enable multiple system modules
     */
    @AgentSystemMarker
    fun enable(vararg modules: AgentModule) {
        for (m in modules) enable(m)
    }

    /**
     * Set the serialization providers globally for the agent system. Optional
     */
    @AgentSystemMarker
    fun serialization(useDefault: Boolean = true, f: SerializerDsl.() -> Unit) {

        // ByteArray serialization is always registered first
        if (useDefault && ser.bindings.isEmpty()) {
            // Defaults are added only while no bindings exist, so a repeated call does not add
            // them again.
            val serializer = ByteArraySerializer.name
            val check = { o: Any -> o is ByteArray }
            ByteArray::class.toString().apply {
                ser.bindings[this] = serializer to check
                if (!ser.order.containsKey(this)) {
                    ser.order[this] = ser.i
                    ser.i ++
                }
            }

            // Platform defaults come after ByteArray, so ByteArray keeps order index 0.
            platformSerialization()(ser)
        }

        // User bindings run last, so they can replace a default serializer for the same type while
        // that type keeps its earlier position.
        ser.f()
    }

    /**
     * Add agent references of agents that should run for the agent system. Optional
     */
    @AgentSystemMarker
    fun agents(f: AgentDsl.() -> Unit) {
        agents += f
    }

    /**
     * Configure services.
     */
    @AgentSystemMarker
    fun services(f: ServiceDsl.() -> Unit) {
        f(service)
    }

    protected fun buildSystem(fallback: Config): AgentSystem {
        // fall back to the default serialization if none was configured
        if (ser.bindings.isEmpty()) serialization { }
        // The explicit config wins and the fallback only fills missing keys. Resolving after the
        // merge lets substitutions refer to keys from the fallback.
        return AgentSystem(name, (config ?: emptyConfig()).withFallback(fallback).resolve()).apply {
            init(this@AgentSystemDsl)
        }
    }

    internal fun build() = buildSystem(defaultConfig())

}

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
