/*
 * Tests the timer scheduler: one-shot tasks, repeating tasks that stop when cancelled, a task
 * cancelled before it fires, a message told to an agent after a delay, and a failing task that is
 * logged. The test ends by checking that a terminated system's scheduler rejects new tasks.
 */
package de.dorlaza.jiacvi.dispatch

import de.dorlaza.jiacvi.Recorder
import de.dorlaza.jiacvi.captureLog
import de.dorlaza.jiacvi.dsl.agentSystem
import de.dorlaza.jiacvi.eventually
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LightArrayRevolverSchedulerTest {

    @Test
    fun `tasks run once, repeat until cancelled and tell messages`() {
        val agent = Recorder("target")
        val system = agentSystem("timer") { agents { add(agent) } }.start()
        val scheduler = system.scheduler

        val start = System.nanoTime()
        val once = AtomicInteger()
        val ranAfter = AtomicLong()
        scheduler.scheduleOnce(Duration.ofMillis(200)) {
            ranAfter.set(System.nanoTime() - start)
            once.incrementAndGet()
        }
        val repeated = AtomicInteger()
        val repeating = scheduler.schedule(Duration.ofMillis(50), Duration.ofMillis(50)) { repeated.incrementAndGet() }
        // Cancelled right away, so its 100 is never added and once stays at 1.
        val cancelled = scheduler.scheduleOnce(Duration.ofMillis(100), Runnable { once.addAndGet(100) }, true)
        cancelled.cancel()
        // Tells "tick" to the agent's ref after 50 ms.
        scheduler.scheduleOnce(Duration.ofMillis(50), agent.self, "tick")
        // Capture starts before the failing task is scheduled, so its log line is caught.
        val log = captureLog("%m%n")
        // The failure is logged as "Scheduled task failed", and the other tasks keep running.
        scheduler.scheduleOnce(Duration.ofMillis(10)) { error("dispatched task fails") }

        eventually { repeated.get() >= 4 && once.get() == 1 }
        repeating.cancel()
        // The first sleep lets a run already under way finish before counting. The second spans
        // four periods with no new run.
        Thread.sleep(100)
        val count = repeated.get()
        Thread.sleep(200)
        assertEquals(count, repeated.get())
        assertEquals(1, once.get())
        assertTrue(ranAfter.get() >= Duration.ofMillis(150).toNanos())
        assertEquals(listOf("tick"), agent.received)
        assertTrue("Scheduled task failed" in log.toString().lines())

        system.terminate()
        // After terminate, scheduling throws SchedulerException.
        assertThrows(SchedulerException::class.java) { scheduler.scheduleOnce(Duration.ofMillis(10)) {} }
    }
}
