package de.dorlaza.jiacvi

import java.time.Duration
import kotlin.math.min
import kotlin.random.Random
import org.kodein.di.Kodein

/**
 * Restarts a failed child after a back-off that starts at [minBackoff] and doubles with each
 * restart of that child up to [maxBackoff], spread by up to [randomFactor] of it. After
 * [maxRetries] restarts (-1: no bound) the child is stopped instead.
 */
class BackoffStrategy(
    kodein: Kodein,
    decider: (Throwable) -> Directive,
    private val maxRetries: Int,
    private val minBackoff: Duration,
    private val maxBackoff: Duration,
    private val randomFactor: Double
) : SupervisorStrategy(kodein, decider) {

    override fun processFailure(agent: Agent, directive: Directive, child: LocalAgentRef<*>, cause: Throwable,
                                duringStart: Boolean, stats: ChildStats) {
        when (directive) {
            Directive.Resume -> child.resume(cause)
            Directive.Stop -> child.stop()
            Directive.Restart ->
                if (maxRetries >= 0 && stats.restarts >= maxRetries) {
                    child.stop()
                } else {
                    agent.children.update(child, stats.copy(restarts = stats.restarts + 1))
                    val backoff = min(minBackoff.toMillis() shl min(stats.restarts, 30), maxBackoff.toMillis())
                    val delay = Duration.ofMillis((backoff * (1 + Random.nextDouble() * randomFactor)).toLong())
                    // A child that failed in preStart is created again, so that its preStart reruns.
                    system.scheduler.scheduleOnce(delay) { if (duringStart) child.start() else child.restart(cause) }
                }
            Directive.Escalate -> Unit
        }
    }
}
