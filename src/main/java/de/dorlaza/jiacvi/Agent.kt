package de.dorlaza.jiacvi

import com.typesafe.config.Config

import de.dorlaza.jiacvi.WireFormats.Status
import de.dorlaza.jiacvi.WireFormats.Status.RUNNING
import de.dorlaza.jiacvi.WireFormats.Status.SHUTTING_DOWN
import de.dorlaza.jiacvi.WireFormats.Status.SUSPENDED
import de.dorlaza.jiacvi.WireFormats.Status.TERMINATED
import de.dorlaza.jiacvi.behaviour.AskBuilder
import de.dorlaza.jiacvi.behaviour.Behaviour
import de.dorlaza.jiacvi.behaviour.ReactiveBehaviour
import de.dorlaza.jiacvi.behaviour.emptyBehaviour
import de.dorlaza.jiacvi.dispatch.Create
import de.dorlaza.jiacvi.dispatch.Envelope
import de.dorlaza.jiacvi.dispatch.Failed
import de.dorlaza.jiacvi.dispatch.Mailbox
import de.dorlaza.jiacvi.dispatch.Restart
import de.dorlaza.jiacvi.dispatch.Resume
import de.dorlaza.jiacvi.dispatch.Supervise
import de.dorlaza.jiacvi.dispatch.Suspend
import de.dorlaza.jiacvi.dispatch.SystemMessage
import de.dorlaza.jiacvi.dispatch.Terminate
import de.dorlaza.jiacvi.dispatch.Terminated
import de.dorlaza.jiacvi.platform.emptyConfig
import de.dorlaza.jiacvi.service.QualityRequirement
import de.dorlaza.jiacvi.service.Service

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.LazyDelegate
import org.kodein.di.direct
import org.kodein.di.erased.instance
import org.kodein.di.erased.on
import org.slf4j.Logger

/**
 * Base class for JIAC V agents. Each agent holds a mailbox and dispatches
 * incoming messages to its chain of behaviours.
 */
abstract class Agent(
    val config: Config = emptyConfig(),
    /**
     * Override the default name generated via reflection.
     * @param overrideName Custom name for the agent.
     */
    private val overrideName: String? = null,
) : KodeinAware {

    // Setup and initialization

    internal lateinit var mailbox: Mailbox
    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    internal val memory: MutableMap<String, Any?> = LinkedHashMap()
    internal var status = Status.UNINITIALIZED

    /**
     * Logger available for printing output.
     */
    protected val log: Logger by instance(arg = this::class)

    // Message Handling
    /**
     * Behaviour currently active for this agent. Will be set during [init].
     */
    protected lateinit var current: Behaviour

    /**
     * Context of the current message. It is set while a message
     * is being processed in [invoke].
     */
    protected var context: MessageContext? = null

    /**
     * Message header of the current message that is being processed.
     */
    protected var header: Map<Int, Any> = Envelope.EMPTY_HEADER

    /**
     * Lazily searches for [AskBuilder] in current agent behaviours.
     */
    protected val ask: AskBuilder by capability<AskBuilder>()

    /** Children of this agent */
    val children: ChildrenContainer by instance()

    /** Supervision Strategy for Children */
    protected open val supervision: SupervisorStrategy by instance()

    /**
     * Lazy because system is only assigned in init. The logger and other instance() properties
     * resolve through this, so system must be set before log is first touched (see init).
     */
    override val kodein: Kodein by lazy { system.di.on(this) }

    /**
     * Name of this agent, either the given override name or derived from the class name.
     */
    val name: String = overrideName ?: this::class.toString()
        .removePrefix("class ")
        .substringAfterLast("$")
        .substringAfterLast(".")
        .substringBefore(" ")

    // Agent State
    /**
     * Self-Reference to the agent. Will be set during [init].
     */
    lateinit var self: AgentRef<Any>
        protected set

    /**
     * Parent Reference of the agent. Will be set during [init].
     */
    lateinit var parent: LocalAgentRef<Any>
        protected set

    /**
     * Reference to the system this agent is running in. Allows for adding new agents
     * and sending messages.
     */
    lateinit var system: AgentSystem
        protected set

    // Agent Lifecycle Methods

    /**
     * Binds the agent to its system, self and parent references, and creates its mailbox.
     */
    internal open fun init(system: AgentSystem, ref: AgentRef<Any>, parent: LocalAgentRef<Any>): Mailbox {
        // These must be assigned before the trace log below, since the logger resolves through
        // system and uses self.path.
        this.system = system
        this.self = ref
        this.parent = parent

        if (log.isTraceEnabled) {
            log.trace("Agent {} initialized", self.path)
        }

        // behaviour() is called once per init and the result becomes the head of the chain. The
        // ask delegate and findCapability search this chain.
        this.current = behaviour()
        current.bind(this)

        this.mailbox = direct.instance(arg = this)

        return mailbox
    }

    /**
     * Hook that is invoked after the agent has been started.
     * Will be called before children are started.
     */
    protected open fun preStart() {}

    /**
     * Hook that is invoked before a failed agent is restarted.
     */
    protected open fun preRestart(cause: Throwable) {}

    /**
     * Hook that is invoked after the agent has been stopped.
     * Will be run before children are stopped.
     */
    protected open fun postStop() {}

    /**
     * Hook to detect and handle failures in children.
     * Will be invoked _after_ they have been processed by the supervisor.
     */
    protected open fun postChildFailure(f: Failed) {}

    /**
     * Handles incoming messages.
     * This should be overridden by users in order to
     * implement the behaviour of the agent.
     * @return Behaviour for the agent.
     */
    open fun behaviour(): Behaviour = emptyBehaviour()

    /**
     * Will be invoked by the dispatcher when a system message is received.
     */
    internal open fun systemInvoke(message: SystemMessage) {
        if (log.isTraceEnabled) {
            log.trace("SystemMessage {}", message)
        }
        when (message) {
            is Create -> {
                // A duplicate Create is ignored, so preStart runs at most once per start.
                if (status == RUNNING) {
                    log.warn("Agent is already running")
                    return
                }

                // The mailbox is resumed before the hooks run. If a hook throws,
                // handleInvokeFailure suspends it again and reports the failure to the parent with
                // duringStart set.
                resume()

                try {
                    // call subclass hook
                    preStart()
                    // call capabilities
                    forEachBehaviour { it.preStart() }

                    // RUNNING is set before the children start, so a Supervise handled from now on
                    // starts its child immediately.
                    status = RUNNING

                    for (child in children.supervised()) child.start()
                } catch (t: Throwable) {
                    log.trace("Startup failed", t)
                    handleInvokeFailure(t, true)
                }
            }

            is Terminate -> {
                // A duplicate Terminate is ignored, so postStop hooks do not run twice.
                if (status == SHUTTING_DOWN || status == TERMINATED) {
                    log.warn("Agent already terminated")
                    return
                }

                try {
                    // Behaviours stop before the agent's own postStop, the reverse of the Create
                    // order. A failure here is logged and termination continues anyway.
                    forEachBehaviour { it.postStop() }
                    postStop()
                } catch (t: Throwable) {
                    log.error("Clean shutdown failed, continue terminating...", t)
                }

                // Once SHUTTING_DOWN is set, new Supervise requests are rejected and the incoming
                // Terminated messages can complete the shutdown.
                status = SHUTTING_DOWN

                mailbox.dispatcher.suspend(mailbox)

                for (child in children.all()) child.stop()

                // terminate right away if no supervised children remain
                if (children.supervised().none()) {
                    // With supervised children left, TERMINATED is reached in the Terminated
                    // branch instead, after the last supervised child reports back.
                    status = TERMINATED

                    mailbox.dispatcher.unregister(mailbox)
                    parent.terminated(self)
                }
            }

            is Suspend -> {
                status = SUSPENDED

                // Only the behaviours' postStop runs here, not the agent's own postStop hook.
                forEachBehaviour { it.postStop() }

                this.suspend()

                for (child in children.supervised()) child.suspend()
            }

            is Resume -> {

                // Resume and Restart rerun the behaviours' preStart but not the agent's own
                // preStart.
                forEachBehaviour { it.preStart() }

                this.resume()
                status = RUNNING

                for (child in children.supervised()) {
                    child.resume(message.causedByFailure)
                }
            }

            is Restart -> {

                try {
                    preRestart(message.cause)

                    forEachBehaviour { it.preStart() }

                    this.resume()
                    status = RUNNING

                    for (child in children.supervised()) {
                        child.resume(message.cause)
                    }
                } catch (t: Throwable) {
                    log.trace("Restarting failed", t)
                    handleInvokeFailure(t)
                }
            }

            // Normal Supervision
            is Supervise -> {
                val child = message.child as LocalAgentRef<*>
                // During shutdown the child is dropped and never started, so it cannot delay
                // TERMINATED.
                if (status == SHUTTING_DOWN) {
                    // do not supervise when shutting down
                    children.remove(child)
                    log.warn("Child attached while agent is shutting down.")
                    return
                }
                try {
                    // attach as child
                    children.update(child, ChildStats(true, true))

                    // If the agent is not yet running, the child is started later by the loop over
                    // supervised children in Create.
                    if (status == RUNNING) {
                        child.start()
                    }
                } catch (e: Exception) {
                    log.debug("Child could not be supervised", e)
                    children.remove(child)
                }
            }

            is Terminated -> {
                children.remove(message.child as LocalAgentRef<*>)

                // check if there are remaining children
                if (status == SHUTTING_DOWN &&
                    children.supervised().none()
                ) {
                    // This completes a shutdown that had to wait for children. The unregister and
                    // parent notification mirror the immediate path in Terminate.
                    status = TERMINATED

                    mailbox.dispatcher.unregister(mailbox)
                    parent.terminated(self)
                }
            }

            is Failed -> {
                try {
                    handleFailure(message)
                } catch (t: Throwable) {
                    handleInvokeFailure(t)
                }
            }
        }
    }

    /**
     * Will be invoked by the dispatcher once a message is received.
     */
    internal open fun invoke(message: Envelope) {
        try {
            context = message.context
            header = message.header

            // Walk the chain from the head. A behaviour consumes the message only if its filter
            // accepts it and onReceive returns true. Otherwise the message falls through to the
            // next one, and if none claims it, it is dropped silently.
            var behaviour: Behaviour? = current

            // loop through chained behaviour's callbacks
            while (behaviour != null && (!behaviour.filter(message) || !behaviour.onReceive(message))) {
                behaviour = behaviour.next
            }
        } catch (t: Throwable) {
            handleInvokeFailure(t)
        } finally {
            // Reset in finally so that context and header only ever describe the message being
            // processed. Headers sent via tellWithHeaders outside invoke are therefore
            // EMPTY_HEADER.
            context = null
            header = Envelope.EMPTY_HEADER
        }
    }

    // handling failure (supervision)

    private fun handleInvokeFailure(t: Throwable, duringStart: Boolean = false) {
        log.error("Failure during invoke" + (if (duringStart) " (during Start)" else ""), t)

        // suspend self
        status = SUSPENDED
        // Stop dispatching before running the cleanup hooks, so no further messages reach the
        // failed behaviours. Each postStop is guarded separately, so one failing hook does not
        // skip the rest.
        this.suspend()

        forEachBehaviour {
            try {
                it.postStop()
            } catch (t: Throwable) {
                log.error("FATAL: Exception occurred during failure handling", t)
            }
        }

        // suspend children
        for (child in children.all()) child.suspend()

        // notify (grand-)parent
        parent.sendSystemMessage(Failed(self, t, duringStart))
    }

    private fun handleFailure(f: Failed) {
        val handled = supervision.handleFailure(
            this, f.child as LocalAgentRef<*>, f.cause, f.duringStart, children.stats(f.child)
        )

        postChildFailure(f)

        // An unhandled child failure is rethrown. The catch around handleFailure then suspends
        // this agent and escalates the same cause to its own parent. postChildFailure still runs
        // first, whether or not the strategy handled it.
        if (!handled) throw f.cause
    }

    protected fun forEachBehaviour(f: (Behaviour) -> Unit) {
        var behaviour: Behaviour? = current
        while (behaviour != null) {
            f(behaviour)
            behaviour = behaviour.next
        }
    }

    // Helper Methods

    /**
     * Spawns an agent as a child with the provided identifier.
     * This is equivalent to calling [AgentSystem.spawnAgent]
     * with `self` as the parent directly on the system.
     *
     * @param uid Name for addressing the agent.
     */
    protected fun spawn(agent: Agent, uid: String? = null): LocalAgentRef<Any> {
        return system.spawnAgent(agent, self, uid)
    }

    /** Returns a delegator for resolving an agent reference of type [T] among the system's agents */
    protected inline fun <reified T : AgentRef<*>> resolve(tag: String? = null): LazyDelegate<T> {
        // Resolution happens on first access, so the delegate can be declared before init has set
        // system.
        return LazyProperty { system.resolveSystemAgent<T>(tag) }
    }

    /**
     * Access [Behaviour] through `by` delegate
     */
    protected inline fun <reified T> capability(): LazyDelegate<T> = LazyProperty { findCapability<T>() }

    /**
     * Lookup [Behaviour] in behaviour chain of agent.
     */
    protected inline fun <reified T> findCapability(): T {
        var c: Behaviour? = current
        while (c != null) {
            // The first matching behaviour in chain order wins.
            if (c is T) break
            c = c.next
        }

        // Throws if no behaviour in the chain is a T. The lazy ask property fails this way on
        // first use when the chain has no AskBuilder.
        return (c ?: throw IllegalArgumentException("Desired capability not found in behaviours.")) as T
    }

    /**
     * Get the first matching service instance from the system's service directory.
     */
    protected inline fun <reified T : Any> serviceInstance(
        name: String? = null,
        address: String? = null,
        uri: String? = null,
        req: QualityRequirement? = null,
        vararg tags: String
    ): LazyDelegate<T> = LazyProperty {
        val pattern = system.services.newPattern(T::class)
        name?.let { pattern.name(it) }
        address?.let { pattern.address(it) }
        uri?.let { pattern.uri(it) }
        req?.let { pattern.req(it) }
        // With no tags given, the pattern gets no tag constraint at all.
        if (tags.isNotEmpty()) {
            pattern.tags(*tags)
        }
        system.services.find(pattern).ref
    }

    /**
     * Get the first matching service from the system's service directory.
     */
    protected inline fun <reified T : Any> service(
        name: String? = null,
        address: String? = null,
        uri: String? = null,
        req: QualityRequirement? = null,
        vararg tags: String
    ): LazyDelegate<Service<T>> = LazyProperty {
        val pattern = system.services.newPattern(T::class)
        name?.let { pattern.name(it) }
        address?.let { pattern.address(it) }
        uri?.let { pattern.uri(it) }
        req?.let { pattern.req(it) }
        if (tags.isNotEmpty()) {
            pattern.tags(*tags)
        }
        system.services.find(pattern)
    }

    /** Returns a delegator for resolving the agent reference at the given path */
    protected fun resolve(path: AgentPath): LazyDelegate<AgentRef<*>> = LazyProperty {
        (system.resolve(path) as InternalAgentSelection<*>).resolveOne()
    }

    /**
     * Checks if this agent has a non-root parent.
     */
    fun hasParent(): Boolean {
        // Top-level agents, whose parent path is the root, report false.
        return self.path.parent !is RootAgentPath
    }

    /**
     * Constructs a [Behaviour] for sending an ask message and handling the result.
     * @param message Message to be sent to the agent.
     * @param result Callback that processes the result of the agent.
     */
    fun <T> ask(message: Any, result: (T) -> Unit): ReactiveBehaviour.Ask<T> {
        return ask.createAskBuilder(message, result)
    }

    /**
     * Send message to this agent, passing along the header of the
     * current message (see [Envelope.header]).
     */
    protected infix fun <T> AgentRef<T>.tellWithHeaders(msg: T) {
        tell(msg, header)
    }

    /**
     * Constructs a [Behaviour] for sending an ask message to this agent and handling the result.
     *
     * @param msg Message to be sent to the agent.
     * @param result Callback that processes the agent's result.
     */
    protected fun <T, R> AgentRef<T>.ask(msg: T, result: (R) -> Unit) {
        this(ask.createAskBuilder(msg as Any, result))
    }

    /**
     * Suspend agent.
     */
    fun suspend() {
        mailbox.dispatcher.suspend(mailbox)
    }

    /**
     * Resume agent.
     */
    fun resume() {
        mailbox.dispatcher.resume(mailbox)
    }

    override fun toString(): String {
        return "Agent[$name]"
    }
}
