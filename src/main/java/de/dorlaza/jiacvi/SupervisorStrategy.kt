/*
 * Turns a child agent's failure into a Directive through the decider, logs it when enabled, and
 * either signals escalation by returning false or passes the directive to the subclass's
 * processFailure. The logger and agent system are resolved lazily from the Kodein container.
 */
package de.dorlaza.jiacvi

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.erased.instance
import org.slf4j.Logger

/**
 * Defines what to do in failure scenarios, where an subagent threw an exception
 * decider: what to do in which situation
 */
abstract class SupervisorStrategy(override val kodein: Kodein, protected val decider: (Throwable) -> Directive, val loggingEnabled: Boolean = true)
    : KodeinAware {

    companion object {
        /**
         * Any Exception restarts the child; other throwables, such as errors, escalate.
         */
        val defaultDecider = { e: Throwable ->
            when (e) {
                is Exception -> Directive.Restart
                else -> Directive.Escalate
            }
        }
    }

    protected val log: Logger by instance(arg = this::class)
    protected val system: AgentSystem by instance()

    abstract fun processFailure(agent: Agent, directive: Directive, child: LocalAgentRef<*>, cause: Throwable, duringStart: Boolean,
                                stats: ChildStats)

    fun handleFailure(agent: Agent, child: LocalAgentRef<*>, cause: Throwable, duringStart: Boolean,
                      stats: ChildStats): Boolean {
        val directive = decider.invoke(cause)
        if (loggingEnabled)
            log.error("Process failure in $child: $cause -> $directive")

        // Escalate returns false before processFailure runs, leaving the failure to the caller;
        // every other directive is processed and yields true.
        if (directive == Directive.Escalate) {
            return false
        }

        processFailure(agent, directive, child, cause, duringStart, stats)

        return true
    }
}
