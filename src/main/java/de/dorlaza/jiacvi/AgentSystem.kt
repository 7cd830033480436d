package de.dorlaza.jiacvi

import com.typesafe.config.Config
import de.dorlaza.jiacvi.WireFormats.Status
import de.dorlaza.jiacvi.agent.ModuleGuardian
import de.dorlaza.jiacvi.agent.RootGuardian
import de.dorlaza.jiacvi.communication.Address
import de.dorlaza.jiacvi.dispatch.Dispatcher
import de.dorlaza.jiacvi.dispatch.Scheduler
import de.dorlaza.jiacvi.dispatch.Supervise
import de.dorlaza.jiacvi.dsl.AgentDsl
import de.dorlaza.jiacvi.dsl.AgentSystemDsl
import de.dorlaza.jiacvi.dsl.ServiceDsl
import de.dorlaza.jiacvi.platform.currentTimeMillis
import de.dorlaza.jiacvi.platform.emptyConfig
import de.dorlaza.jiacvi.platform.executeShutdownHook
import de.dorlaza.jiacvi.platform.installShutdownHook
import de.dorlaza.jiacvi.platform.platformModules
import de.dorlaza.jiacvi.platform.sleep
import de.dorlaza.jiacvi.platform.systemExit
import de.dorlaza.jiacvi.serialization.SerializationProvider
import kotlin.math.min
import org.kodein.di.conf.ConfigurableKodein
import org.kodein.di.description
import org.kodein.di.direct
import org.kodein.di.erased.M
import org.kodein.di.erased.bind
import org.kodein.di.erased.instance
import org.slf4j.Logger

/**
 * The agent system is the entry point for the runtime and houses the agents (in tree like fashion starting
 * with the root agent). It has access to the underlying services such as the serializer, the scheduler, the
 * dispatcher or the agent service directory. During shutdown, the agent system waits for all agents to stop.
 * It also coordinates the various modules to orchestrate the interaction of the core system parts.
 *
 * @param name the agent system name
 * @param config the typesafe config used for the entire system
 *
 * @see [AgentSystemDsl]
 */
class AgentSystem(val name: String, val config: Config) {
    val address: Address = Address("jiac", name)
    val di: ConfigurableKodein = ConfigurableKodein()
    lateinit var serializer: SerializationProvider
        private set
    lateinit var scheduler: Scheduler
        private set
    lateinit var dispatcher: Dispatcher
        private set
    lateinit var services: ServiceDirectory
        private set

    internal lateinit var root: LocalAgentRef<Any>

    // Visible for inline function resolveSystemAgent
    @PublishedApi
    internal lateinit var system: LocalAgentRef<Any>
    private lateinit var log: Logger
    private lateinit var provider: AgentRefProvider
    private lateinit var builder: AgentSystemDsl
    private val modules: MutableList<AgentModule> = ArrayList()

    private var status = Status.UNINITIALIZED

    init {
        di.addExtend(commonModules())
        di.addExtend(platformModules())
    }

    internal fun init(init: AgentSystemDsl) {
        builder = init
        // The DSL bindings may override the common and platform bindings added in the constructor.
        di.addExtend(init.di, true)
    }

    private fun spawnAgents(agents: AgentDsl): List<AgentRef<*>> {
        val references = ArrayList<AgentRef<*>>()

        agents.agents.forEach { (agent, children) ->
            // create child
            val ref = spawnAgent(agent.first, uid = agent.second)

            // create all children of child
            if (children != null) {
                spawnAgents(children, ref)
            }

            // Only top-level references are returned. Children are spawned under their parent and
            // are not collected.
            references.add(ref)
        }

        return references
    }

    private fun spawnAgents(agents: AgentDsl, root: AgentRef<*>) {
        agents.agents.forEach { (agent, children) ->
            // create child
            val ref = spawnAgent(agent.first, root, agent.second)

            // create all children of child
            if (children != null) {
                spawnAgents(children, ref)
            }
        }
    }

    fun spawnAgent(
        agent: Agent,
        parent: AgentRef<*>? = null,
        uid: String? = null
    ): LocalAgentRef<Any> {
        check(isRunning()) { "AgentSystem not running" }
        // Names become path segments (see div, where "/" separates segments), so these characters
        // and blank names are rejected before any reference is created.
        require(agent.name.indexOf("/") == -1) { "The use of / in agent name ${agent.name} is disallowed." }
        require(agent.name.indexOf("@") == -1) { "The use of @ in agent name ${agent.name} is disallowed." }
        require(agent.name.indexOf("#") == -1) { "The use of # in agent name ${agent.name} is disallowed." }
        require(agent.name.indexOf("*") == -1) { "The use of * in agent name ${agent.name} is disallowed." }
        require(agent.name.indexOf("..") == -1) { "The use of .. in agent name ${agent.name} is disallowed." }
        require(agent.name.isNotBlank()) { "Empty agent name is disallowed." }
        // An agent instance can be spawned only once, because initAgent moves it out of
        // UNINITIALIZED.
        require(agent.status == Status.UNINITIALIZED) { "The agent has to be uninitialized" }
        // A missing or non-local parent falls back to the root agent for the child bookkeeping and
        // supervision below.
        val useParent = parent as? LocalAgentRef<*> ?: root
        // Guardians and agents with an explicit uid keep their given id; every other agent gets a
        // random hex id.
        val generate = agent !is ModuleGuardian &&
            agent !is RootGuardian &&
            uid == null

        // With a generated id, any failure to create or reserve the reference is taken as an id
        // clash and retried with a fresh id. With a fixed id, the failure is rethrown.
        while (true) {
            val ref = try {
                provider.createLocalRef(agent, parent, if (generate) randomHex() else uid)
                    .also { useParent.agent.children.reserve(it) }
            } catch (e: Exception) {
                if (!generate) {
                    throw e
                }
                log.debug("Duplicate id was generated")
                continue
            }
            // The child slot is reserved before init and marked with ChildStats(true) only after
            // init succeeds. The parent is then sent Supervise for the new reference.
            initAgent(agent, ref as LocalAgentRef<Any>, useParent as LocalAgentRef<Any>)
            useParent.agent.children.update(ref, ChildStats(true))
            useParent.sendSystemMessage(Supervise(ref))
            return ref
        }
    }

    private fun initAgent(agent: Agent, ref: LocalAgentRef<Any>, parent: LocalAgentRef<Any>): LocalAgentRef<Any> {
        val mbox = agent.init(this, ref, parent)
        mbox.dispatcher = dispatcher
        // The mailbox is attached to the dispatcher but left suspended, so it processes no
        // messages at this point.
        dispatcher.attach(mbox)
        dispatcher.suspend(mbox)
        agent.status = Status.SUSPENDED
        return ref
    }

    fun waitForAgents(agents: Iterable<Agent>, timeout: Long = 0): Boolean {
        // The deadline is absolute. With the default timeout of 0 the agents get one idle check
        // and one short sleep, not an unbounded wait.
        val t = currentTimeMillis() + timeout

        var waited = 0L
        var interval = 5L
        while (true) {
            var idle = true
            // Returns only once every given agent's mailbox is idle at the same time.
            agents.forEach { idle = idle && it.mailbox.isIdle() }

            if (idle) {
                return true
            }

            if (t < currentTimeMillis()) {
                log.warn("Timeout of ${timeout}ms reached while waiting for agents: {}", agents)
                return false
            }

            sleep(interval)
            waited += interval

            if (waited / 1000 > (waited - interval) / 1000) {
                log.debug("Waiting for agents: {}", agents)
            }
            if (waited / 10000 > (waited - interval) / 10000) {
                log.warn("Waiting for agents: {}", agents)
            }

            // The backoff grows 5, 10, 20, 40, 80 ms and is then capped at 100 ms per sleep.
            interval = min(interval * 2, 100L)
        }
    }

    fun waitForAgents(refs: Collection<AgentRef<*>>, timeout: Long = 0): Boolean {
        // Only local references can be waited on; any other reference fails this cast.
        return waitForAgents(refs.map { (it as LocalAgentRef<*>).agent }, timeout)
    }

    private fun initModuleBindings(name: String, module: AgentModule) {
        (if (config.hasPath(name)) config.getConfig(name) else emptyConfig())
            .withFallback(module.defaultConfig)
            .also { module.checkConfig(it) }
            .also { module.bindings(di) }
    }

    private fun startModule(name: String, module: AgentModule) {
        if (name != module.name) {
            log.info("Enabling module {} -> {}", module.name, name)
        } else {
            log.info("Enabling module {}", name)
        }

        module.init()

        // start guardian agent if the module needs a guardian
        val agents = module.systemAgents()
        if (agents.isNotEmpty()) {
            val guardian = ModuleGuardian(name, module).let { spawnAgent(it, system) }
            agents.forEach { spawnAgent(it, guardian) }
            module.guardian = guardian
        }

        module.postInit(this)
        // A module is registered only after init, spawning and postInit all succeed. Only
        // registered modules get postSystemConstruct and shutdown.
        modules.add(module)
    }

    /**
     * Return a handle to the given path. The path is not verified at invocation.
     *
     * @param path slash separated path within the agent system (e.g. "/system/debug")
     * @return the agent path
     */
    fun div(path: String): AgentPath {
        return root.path / path.removePrefix("/")
    }

    fun resolve(path: AgentPath): AgentSelection<Any> {
        return provider.resolve(path)
    }

    /**
     * @see div
     */
    fun resolve(path: String): AgentSelection<Any> {
        return provider.resolve(div(path))
    }

    inline fun <reified T : Any> instance(tag: Any? = null): T {
        return di.direct.instance(tag = tag)
    }

    inline fun <reified T : AgentRef<*>> resolveSystemAgent(tag: String? = null): T {
        // Searches only the grandchildren of "system", which are the agents under each module
        // guardian. A tag restricts the search to the guardian with that name, and the first match
        // wins.
        system.agent.children.all().forEach { guardian ->
            if (tag != null && guardian.agent.name != tag) {
                return@forEach
            }
            guardian.agent.children.all().forEach { ref ->
                if (ref is T) {
                    return ref
                }
            }
        }
        throw IllegalArgumentException("No matching agent found for type=${T::class}, tag=${tag}")
    }

    fun <T : AgentRef<*>> resolveSystemAgent(type: Class<T>, tag: String? = null): T {
        system.agent.children.all().forEach { guardian ->
            if (tag != null && guardian.agent.name != tag) {
                return@forEach
            }
            guardian.agent.children.all().forEach { ref ->
                if (type.isInstance(ref)) {
                    return ref as T
                }
            }
        }
        throw IllegalArgumentException("No matching agent found for type=${type}, tag=${tag}")
    }

    /**
     * Loads the configuration for the given modules, runs additional configurations, start the root agent, spawn
     * the given agents in the builder and starts the modules and system agents.
     *
     * @return the started agent system
     */
    fun start(): AgentSystem {
        // The system and its config are bound first, so module bindings and later lookups can
        // resolve them.
        di.addConfig {
            bind<AgentSystem>() with instance(this@AgentSystem)
            bind<Config>() with instance(this@AgentSystem.config)
        }

        builder.modules.forEach { (name, module) ->
            initModuleBindings(name, module)
        }

        installShutdownHook { terminate() }

        // The logger comes from the DI container, so this must follow the binding setup.
        log = di.direct.instance(arg = this::class)
        log.info(
            "Starting $address ...\n" +
                "       _________   ______   _    ______\n" +
                "      / /  _/   | / ____/  | |  / /  _/\n" +
                " __  / // // /| |/ /       | | / // /\n" +
                "/ /_/ // // ___ / /___     | |/ // /\n" +
                "\\____/___/_/  |_\\____/     |___/___/\n" +
                "     :: Running JIAC VI ${Version.String}" +
                " (${Version.Build})" +
                " ::"
        )

        if (builder.config == null && builder.modules.isNotEmpty()) {
            log.warn("No configuration provided, using default values for all modules!")
        }

        log.debug("Defined bindings\n\n{}", di.container.tree.bindings.description(true))

        builder.modules.forEach { (_, module) -> module.checkDependencies(di) }

        provider = di.direct.instance()
        services = di.direct.instance(arg = builder.service)

        serializer = di.direct.instance(arg = M(config.getConfig("serialization"), builder.ser))

        dispatcher = di.direct.instance(arg = config.getConfig("dispatcher"))
        // The scheduler is built with the dispatcher, so the dispatcher has to exist first.
        scheduler = di.direct.instance(arg = M(config.getConfig("scheduler"), dispatcher))

        val rootAgent = RootGuardian("")
        val rootRef = provider.createRootRef(rootAgent)
        // The root guardian is its own parent, because nothing sits above it.
        root = initAgent(rootAgent, rootRef, rootRef)
        root.start()

        // Must be set before any spawnAgent call, since spawnAgent checks isRunning.
        status = Status.RUNNING

        // construct the system part
        system = spawnAgent(RootGuardian("system"), rootRef)

        val agentDsls = builder.agents.map { AgentDsl().apply(it) }

        // create all agents + children before the modules would create their agents
        agentDsls.forEach {
            // Agents flagged beforeModules are spawned before any module starts. All other agents
            // are spawned after every module has started.
            if (it.beforeModules) {
                spawnAgents(it)
            }
        }

        // start all modules which needs the config and also potentially starts agents
        builder.modules.forEach {
            try {
                startModule(it.first, it.second)
            } catch (e: Throwable) {
                log.error("Error starting module ${it.first}", e)
                // A failing module terminates the system and ends the start.
                terminate()
                return this
            }
        }

        // create all agents + children within the DSL
        agentDsls.forEach {
            if (!it.beforeModules) {
                spawnAgents(it)
            }
        }

        // call the lifecycle interface once all agents are started.
        modules.forEach { module -> module.postSystemConstruct(this) }

        return this
    }

    /**
     * Stops the agent system. During the termination, the system waits for a shutdown time out for all agents to stop.
     * Additionally, it sends a stop message to all modules which can, but are not required to, react on this
     * information.
     *
     * This function can also be call as part of a JVM shutdown hook as a timeout is enforced.
     */
    fun terminate() {
        // Makes termination idempotent, so a shutdown hook and an explicit call can both run it.
        if (status == Status.SHUTTING_DOWN || status == Status.TERMINATED) {
            return
        }
        status = Status.SHUTTING_DOWN
        log.debug("Termination initiated")

        // Shutdown all agents
        root.stop()

        // Wait for root to shut down gracefully

        val max = currentTimeMillis() + config.getDuration("shutdown-timeout").toMillis()
        // Polls every 100 ms until the root and "system" have no children left, or until
        // shutdown-timeout runs out.
        while ((root.agent.children.size() > 0 || system.agent.children.size() > 0) &&
            currentTimeMillis() < max
        ) {
            sleep(100)
        }

        // Shutdown JIAC VI modules
        modules.forEach { module -> module.shutdown() }

        scheduler.close()
        dispatcher.shutdown()

        // Status becomes TERMINATED even when the timeout is reached while agents still remain.
        status = Status.TERMINATED

        if (root.agent.children.size() > 0 || system.agent.children.size() > 0) {
            log.warn("Shutdown timeout reached")
        } else {
            log.info("System {} shut down successfully", address)
        }
    }

    /**
     * Initiates the termination as non-blocking operation (for instance in a JVM shutdown hook).
     *
     * @param exitProcess -1 keep the JVM running after the termination of the agent system, if >= 0, the
     * JVM will call system exit with the given exit code.
     */
    fun terminateAsync(exitProcess: Int = -1) {
        executeShutdownHook {
            terminate() // blocks until termination has completed
            // A negative exitProcess leaves the process running. Zero or more exits with that code
            // once termination is done.
            if (exitProcess >= 0) {
                systemExit(exitProcess)
            }
        }
    }

    /**
     * Returns `true` if the agent system is shut down and terminated.
     */
    fun isTerminated(): Boolean {
        return status == Status.TERMINATED
    }

    fun isRunning(): Boolean {
        return status == Status.RUNNING
    }

    override fun toString() = root.path.toString()

    class Builder(val name: String) {
        val dsl: AgentSystemDsl = AgentSystemDsl(name, null)

        fun setConfig(config: Config): Builder = apply {
            dsl.config = config
        }

        fun enable(module: AgentModule, name: String): Builder = apply {
            dsl.enable(module, name)
        }

        fun enable(module: AgentModule): Builder = apply {
            dsl.enable(module)
        }

        fun add(agent: Agent, uid: String): Builder = apply {
            dsl.agents {
                add(agent, uid)
            }
        }

        fun add(agent: Agent): Builder = apply {
            dsl.agents {
                add(agent)
            }
        }

        fun services(f: ServiceDsl.() -> Unit): Builder = apply {
            f(dsl.service)
        }

        fun build(): AgentSystem {
            return dsl.build()
        }
    }

    companion object {

        /**
         * Create a new instance of an [AgentSystem.Builder]
         * @param name a valid agent system name
         * @return a [AgentSystem.Builder]
         */
        @JvmStatic
        fun newBuilder(name: String): Builder {
            return Builder(name)
        }
    }
}
