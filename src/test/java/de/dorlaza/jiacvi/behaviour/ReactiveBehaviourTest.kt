/*
 * Tests the ReactiveBehaviour and behaviour chaining. @React methods are picked by the type of the
 * message parameter, and their return value goes back as the reply to an ask. @Every methods run
 * on a timer only while the agent lives. Behaviours joined with and see a message in order: a
 * filter decides whether a behaviour takes it, and a true result from onReceive stops it there.
 * The memory delegates give behaviours in one chain shared values, and findCapability looks up a
 * behaviour by type.
 */
package de.dorlaza.jiacvi.behaviour

import de.dorlaza.jiacvi.Agent
import de.dorlaza.jiacvi.AgentRef
import de.dorlaza.jiacvi.Recorder
import de.dorlaza.jiacvi.behaviour.annotation.Every
import de.dorlaza.jiacvi.behaviour.annotation.React
import de.dorlaza.jiacvi.dispatch.Envelope
import de.dorlaza.jiacvi.dsl.agentSystem
import de.dorlaza.jiacvi.eventually
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class Answerer : Agent() {
    override fun behaviour() = ReactiveBehaviour()

    @React
    fun length(text: String) = text.length

    @React
    fun double(number: Int?) = "${number!! * 2}"
}

class Questioner : Agent() {
    val replies = CopyOnWriteArrayList<Any>()

    override fun behaviour() = ReactiveBehaviour()

    @React
    fun start(target: AgentRef<*>) {
        // The upcast<Any> lets a String be asked of a ref whose message type is not known here.
        target.upcast<Any>().ask("four") { reply: Int -> replies += reply }
    }
}

class Filtered : Agent() {
    val numbers = CopyOnWriteArrayList<Any>()
    val texts = CopyOnWriteArrayList<String>()
    /**
     * Used only for its behaviour, which collects whatever neither earlier behaviour handled.
     */
    val rest = Recorder()

    override fun behaviour() = object : Behaviour() {
        // Only Int messages pass the filter, so every other message goes straight on down the
        // chain.
        override fun filter(env: Envelope) = env.message is Int
        override fun onReceive(env: Envelope): Boolean {
            numbers += env.message
            // Returning true keeps numbers from reaching the later behaviours, so rest never sees
            // 1 or 2.
            return true
        }
    } and ReactiveBehaviour() and rest.behaviour()

    @React
    fun text(text: String) {
        texts += text
    }
}

class Ticker : Agent() {
    val ticks = AtomicInteger()

    override fun behaviour() = ReactiveBehaviour()

    /**
     * Fires every 100 ms while the agent runs.
     */
    @Every(100, TimeUnit.MILLISECONDS)
    fun tick() {
        ticks.incrementAndGet()
    }
}

/** Counts the messages it sees in the agent's memory and passes them on. */
class Counting : Behaviour() {
    /**
     * Held in the agent's memory, starting at 0, so other behaviours in the chain can read it.
     */
    var count: Int by memory(0)

    override fun onReceive(env: Envelope): Boolean {
        // Returning false passes each message on to the next behaviour after counting it.
        count++
        return false
    }
}

class Reading : Behaviour() {
    /**
     * Read-only view of the count that Counting increments. The test expects 3 from both.
     */
    val count: Int by memory(0)
    /**
     * Has no default, so it reads null until set, and it can be set back to null.
     */
    var note: String? by memory()
}

class Remembering : Agent() {
    /**
     * The delegate finds the Reading behaviour in this agent's chain.
     */
    val reading: Reading by capability()

    override fun behaviour() = Counting() and Reading()

    fun counting() = findCapability<Counting>()

    /**
     * No ReactiveBehaviour is in the chain, so the lookup throws IllegalArgumentException.
     */
    fun missing() = findCapability<ReactiveBehaviour>()
}

class ReactiveBehaviourTest {

    @Test
    fun `asks are answered by React methods and handed to the callback`() {
        val answerer = Answerer()
        val questioner = Questioner()
        val system = agentSystem("ask") { agents { add(answerer); add(questioner) } }.start()

        // The ref is handled by start, which triggers the inner ask for "four".
        questioner.self.tell(answerer.self)
        val fromOutside = CopyOnWriteArrayList<String>()
        // The ask is built from the questioner and passed to the answerer's ref. The reply to 21,
        // "42", reaches this callback.
        answerer.self(questioner.ask<String>(21) { fromOutside += it })
        eventually { questioner.replies == listOf(4) && fromOutside == listOf("42") }

        // a second reply to the same ask finds no callback and is dropped
        val ask = questioner.ask<String>(5) { fromOutside += it }.apply { ref(answerer.self) }.build()
        // One built ask is dispatched twice, so the answerer replies twice to the same ask.
        answerer.self.dispatch(ask)
        answerer.self.dispatch(ask)
        eventually { fromOutside == listOf("42", "10") }
        assertTrue(system.waitForAgents(listOf(answerer, questioner), 2000))
        // Checked again after the agents are idle, to confirm that the second "10" was dropped.
        assertEquals(listOf("42", "10"), fromOutside)
        system.terminate()
    }

    @Test
    fun `chained behaviours see what their filter accepts and what no handler matched`() {
        val agent = Filtered()
        val system = agentSystem("chain") { agents { add(agent) } }.start()
        // The messages cover each route: Int to the filtered behaviour, String to @React, and
        // Double to rest.
        listOf(1, "a", 2.5, 2).forEach { agent.self.tell(it) }
        assertTrue(system.waitForAgents(listOf(agent), 2000))
        assertEquals(listOf(1, 2), agent.numbers)
        assertEquals(listOf("a"), agent.texts)
        assertEquals(listOf(2.5), agent.rest.received)
        system.terminate()
    }

    @Test
    fun `Every methods run while the agent runs`() {
        val ticker = Ticker()
        val system = agentSystem("every") { agents { add(ticker) } }.start()
        eventually { ticker.ticks.get() >= 3 }
        (ticker.self as de.dorlaza.jiacvi.LocalAgentRef).stop()
        // An agent without an overridden name resolves under its class name.
        eventually { system.resolve("Ticker").notFound() }
        val ticks = ticker.ticks.get()
        // Three tick periods pass with no new tick, which shows the timer stopped with the agent.
        Thread.sleep(300)
        assertEquals(ticks, ticker.ticks.get())
        system.terminate()
    }

    @Test
    fun `memory is shared by the behaviours and capabilities are found in the chain`() {
        val agent = Remembering()
        val system = agentSystem("memory") { agents { add(agent) } }.start()
        // Sends 0, 1 and 2, so the shared count ends at 3.
        repeat(3) { agent.self.tell(it) }
        assertTrue(system.waitForAgents(listOf(agent), 2000))
        assertEquals(3, agent.reading.count)
        assertEquals(3, agent.counting().count)
        assertNull(agent.reading.note)
        // Memory is written and read from outside the agent's own thread here.
        agent.reading.note = "x"
        assertEquals("x", agent.reading.note)
        agent.reading.note = null
        assertNull(agent.reading.note)
        assertEquals("Desired capability not found in behaviours.",
            assertThrows(IllegalArgumentException::class.java) { agent.missing() }.message)
        system.terminate()
    }
}
