/*
 * Tests supervision of failing agents. Failing throws any Throwable it is sent and records its
 * restarts. Supervisor answers every child failure with one fixed Directive and keeps the Failed
 * notices. StartFailing can never finish preStart. The cases cover the default restart, Resume and
 * Stop, escalation of an Error to the root, and a module agent that is retried a bounded number of
 * times before it is stopped.
 */
package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.behaviour.Behaviour
import de.dorlaza.jiacvi.dispatch.Envelope
import de.dorlaza.jiacvi.dispatch.Failed
import de.dorlaza.jiacvi.dsl.agentSystem
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.kodein.di.Kodein

/** Throws what it is told to throw, records everything else. */
class Failing(name: String = "failing") : Recorder(name) {
    /**
     * The causes handed to preRestart, in order. An empty list means no restart happened.
     */
    val restarts = CopyOnWriteArrayList<Throwable>()

    override fun behaviour(): Behaviour {
        // The Recorder behaviour is kept as a delegate, so only non-throwable messages end up in
        // received.
        val record = super.behaviour()
        return object : Behaviour() {
            override fun onReceive(env: Envelope): Boolean {
                (env.message as? Throwable)?.let { throw it }
                // Thrown messages never reach the delegate, so received lists only the messages
                // that were handled normally.
                return record.onReceive(env)
            }
        }
    }

    override fun preRestart(cause: Throwable) {
        restarts += cause
    }
}

/** Supervises its children with [directive] for every failure. */
class Supervisor(directive: Directive) : Recorder("supervisor") {
    val failures = CopyOnWriteArrayList<Failed>()
    /**
     * Built on first access, from the agent's kodein at that time. The decider lambda ignores the
     * failure and always returns directive.
     */
    override val supervision: SupervisorStrategy by lazy {
        BackoffStrategy(kodein, { directive }, -1, Duration.ofMillis(10), Duration.ofMillis(10), 0.0)
    }

    /**
     * Called with a Failed notice for each child failure. The Resume test reads its cause.
     */
    override fun postChildFailure(f: Failed) {
        failures += f
    }
}

class StartFailing : Recorder("startFailing") {
    val starts = AtomicInteger()
    /**
     * Counts each attempt before throwing, so starts equals the first start plus every restart.
     */
    override fun preStart() {
        starts.incrementAndGet()
        throw IllegalStateException("no start")
    }
}

class SupervisionTest {

    @Test
    fun `a failing agent is restarted by the default strategy`() {
        val agent = Failing()
        val system = agentSystem("restart") { agents { add(agent) } }.start()
        val boom = IllegalStateException("boom")
        // The throw triggers a restart by the default strategy. The next message is still
        // delivered afterwards, and boom itself is never recorded.
        agent.self.tell(boom)
        agent.self.tell("after")
        eventually { agent.received == listOf("after") }
        assertEquals(listOf<Throwable>(boom), agent.restarts)
        system.terminate()
    }

    @Test
    fun `resume goes on without restart and stop removes the child`() {
        val resuming = Supervisor(Directive.Resume)
        val resumed = Failing()
        val stopping = Supervisor(Directive.Stop)
        val stopped = Failing()
        val system = agentSystem("directives") {
            agents {
                add(resuming) { add(resumed) }
                // A second top-level agent also named supervisor, told apart by "2".
                add(stopping, "2") { add(stopped) }
            }
        }.start()
        resumed.self.tell(IllegalStateException("resume"))
        resumed.self.tell("after")
        stopped.self.tell(IllegalStateException("stop"))
        // Under Resume the agent keeps going with no preRestart. Under Stop the child's postStop
        // runs once.
        eventually { resumed.received == listOf("after") && stopped.stops.get() == 1 }
        assertTrue(resumed.restarts.isEmpty())
        assertEquals("resume", resuming.failures.single().cause.message)
        // The stopped child is also removed from its supervisor's children.
        eventually { stopping.children.size() == 0 }
        system.terminate()
    }

    @Test
    fun `an error escalates to the root, which shuts the system down`() {
        val child = Failing()
        val system = agentSystem("escalate") { agents { add(Recorder("parent")) { add(child) } } }.start()
        // An Error, unlike the IllegalStateException cases, is escalated through parent to the
        // root, which terminates the system.
        child.self.tell(Error("fatal"))
        eventually { system.isTerminated() }
    }

    @Test
    fun `a module agent failing in preStart is restarted maxRetries times and then stopped`() {
        val agent = StartFailing()
        val system = agentSystem("retries") {
            enable(object : SingleAgentModule("retrying", agent) {
                // With 2 as the retry count, preStart runs three times, the first start plus two
                // restarts, and then the agent is stopped.
                override fun supervision(di: Kodein) = BackoffStrategy(
                    di, SupervisorStrategy.defaultDecider, 2, Duration.ofMillis(10), Duration.ofMillis(50), 0.1)
            })
        }.start()
        eventually { agent.stops.get() == 1 }
        assertEquals(3, agent.starts.get())
        // The module's agent lives under system/<module name>. Once it is stopped, nothing
        // matches.
        eventually { system.resolve("system/retrying/*").notFound() }
        system.terminate()
    }
}
