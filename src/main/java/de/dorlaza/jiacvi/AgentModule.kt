package de.dorlaza.jiacvi

import com.typesafe.config.Config
import de.dorlaza.jiacvi.platform.TT
import de.dorlaza.jiacvi.platform.ofMillis
import org.kodein.di.Kodein
import org.kodein.di.conf.ConfigurableKodein
import org.kodein.di.direct
import kotlin.reflect.KClass

/**
 * An AgentModule defines behaviour in a set of agents.
 *
 * A module defines required configuration with [defaultConfig], bindings to the agent system and
 * system agents. To initialize properly, one can also overwrite [init] and [shutdown].
 */
abstract class AgentModule {

    /** Types that need a binding in the agent system for this module to work */
    protected open val requires: List<KClass<out Any>> = emptyList()

    /** Name of this module */
    abstract val name: String

    /** Defines the default configuration for this module */
    abstract val defaultConfig: Config

    /** Defines a set of bindings to the agent system that this module relies on */
    open fun bindings(di: ConfigurableKodein) = Unit

    /** A set of system agents that this module creates */
    open fun systemAgents(): List<Agent> = emptyList()

    /** Method that will be executed before the ActorSystem gets created */
    open fun init() = Unit

    /** Method that will be executed after the ActorSystem is created, but before the system agents are started */
    open fun postInit(system: AgentSystem) = Unit

    /** Method that will be executed only after (all modules) constructed the system agents */
    open fun postSystemConstruct(system: AgentSystem) = Unit

    /** Method that will be executed when the ActorSystem is shutdown orderly */
    open fun shutdown() = Unit

    /** Default supervision strategy for modules agents, defaults to backoff supervision */
    open fun supervision(di: Kodein): SupervisorStrategy =
        BackoffStrategy(di, SupervisorStrategy.defaultDecider, -1, ofMillis(500L), ofMillis(60000L), 0.1)

    /**
     * Set by checkConfig; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var config: Config

    /** Validates 'config' and sets it for the module */
    fun checkConfig(config: Config) {
        for (e in config.entrySet()) {
            // Every key of the given config must also exist in defaultConfig, where a null value
            // still counts as present, so a mistyped key fails with IllegalArgumentException
            // instead of being ignored.
            require(defaultConfig.hasPathOrNull(e.key)) {
                "Config key ${e.key} in $name is not valid."
            }
        }
        // Assigned only after all keys passed, so a rejected config never replaces the one already
        // set.
        this.config = config
    }

    /**
     * Readable by anyone, but only assignable from within this Kotlin module.
     */
    lateinit var guardian: LocalAgentRef<Any>
        internal set

    /** Fails if any required type has neither a provider nor an instance binding */
    internal fun checkDependencies(di: ConfigurableKodein) {
        requires.forEach {
            // A provider binding is tried first, then an instance binding; only when both are
            // missing does error throw IllegalStateException naming the type.
            di.direct.ProviderOrNull(TT(it))
                ?: di.direct.InstanceOrNull(TT(it))
                ?: error("No binding for $it found!")
        }
    }

}
