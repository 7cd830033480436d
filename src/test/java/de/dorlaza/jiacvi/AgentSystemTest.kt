/*
 * Exercises the agent system's lifecycle across configurations. Agents built with the agentSystem
 * DSL or the builder must receive their messages in order with their headers. Path expressions in
 * resolve must find the right agents, and bad spawns must be rejected. Termination must run
 * postStop exactly once on every agent, including nested and late-spawned ones. Config is checked
 * for merging over the defaults, and shutdown-after-last-agent is checked to end the system once
 * its only agent stops.
 */
package de.dorlaza.jiacvi

import com.typesafe.config.ConfigFactory
import de.dorlaza.jiacvi.dsl.agentSystem
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

class AgentSystemTest {

    /**
     * Casts to InternalAgentSelection to read its refs. The names are sorted so the assertions do
     * not depend on the order resolve returns them in.
     */
    private fun names(selection: AgentSelection<Any>) =
        (selection as InternalAgentSelection).refs.map { it.path.name }.sorted()

    /**
     * The same scenario runs once for each dispatcher type, set through dispatcher.type.
     */
    @ParameterizedTest
    @ValueSource(strings = ["fork-join", "affinity-pool", "fixed"])
    fun `agents are spawned, told, resolved and stopped on every dispatcher`(type: String) {
        val parent = Recorder("parent")
        val child = Recorder("child")
        val second = Recorder("second")
        val system = agentSystem("sys", ConfigFactory.parseString("dispatcher.type = $type")) {
            agents {
                // The child is nested under parent, so it is reached as parent/child and not as a
                // top-level name.
                add(parent) { add(child) }
                add(second, "42")
            }
        }.start()
        // A failing task leaves every pool's workers running.
        repeat(8) { system.dispatcher.execute { throw IllegalStateException("task fails") } }

        for (i in 1..20) {
            parent.self.tell(i, 1 to "h$i")
            second.self.tell(i)
        }
        child.self.tell("c")
        // Returns true only if all three agents are done within 5000 ms.
        assertTrue(system.waitForAgents(listOf(parent, child, second), 5000))
        // Order is preserved per agent, even with the failing pool tasks queued before these
        // messages.
        assertEquals((1..20).toList(), parent.received)
        assertEquals(mapOf(1 to "h20"), parent.headers.last())
        assertEquals((1..20).toList(), second.received)

        // A leading slash is optional for a top-level name.
        assertEquals(listOf("parent"), names(system.resolve("/parent")))
        assertEquals(listOf("parent"), names(system.resolve("parent")))
        assertEquals(listOf("second"), names(system.resolve("second@42")))
        assertTrue(system.resolve("second@41").notFound())
        // A "*" matches only top-level agents, so child is absent.
        assertEquals(listOf("parent", "second"), names(system.resolve("*")))
        assertEquals(listOf("child"), names(system.resolve("parent/child")))
        // A ".." steps back from child to its parent.
        assertEquals(listOf("parent"), names(system.resolve("parent/child/..")))

        val late = Recorder("late")
        // Spawning at runtime takes effect asynchronously, hence the eventually on the next line.
        parent.spawnChild(late)
        eventually { !system.resolve("parent/late").notFound() }
        // Names holding / or @, the separators that resolve uses above, are refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { system.spawnAgent(Recorder("a/b")) }
        assertThrows(IllegalArgumentException::class.java) { system.spawnAgent(Recorder("a@b")) }
        val twice = object : Recorder("twice") { override fun preStart() = Thread.sleep(200) }
        system.spawnAgent(twice)
        // Spawning the same agent instance a second time is refused with this message.
        assertEquals("The agent has to be uninitialized",
            assertThrows(IllegalArgumentException::class.java) { system.spawnAgent(twice) }.message)

        system.terminate()
        assertTrue(system.isTerminated())
        // Each agent is counted separately, and the agent's name is used as the failure message.
        for (agent in listOf(parent, child, second, late, twice)) assertEquals(1, agent.stops.get(), agent.name)
    }

    @Test
    fun `config is merged over the defaults and the builder starts a system`() {
        // The builder route: the given config is merged over the defaults, and one agent is added
        // before build.
        val system = AgentSystem.newBuilder("built")
            .setConfig(ConfigFactory.parseString("shutdown-timeout = 3s"))
            .add(Recorder("one"))
            .build().start()
        // The 3s set here overrides the default, while dispatcher.type still comes from the
        // defaults.
        assertEquals(Duration.ofSeconds(3), system.config.getDuration("shutdown-timeout"))
        assertEquals("fork-join", system.config.getString("dispatcher.type"))
        assertTrue(system.isRunning())
        // Returns without waiting for shutdown, so termination is polled.
        system.terminateAsync()
        eventually { system.isTerminated() }

        // Loads custom.conf, which sets shutdown-timeout to 4s. The system is built but never
        // started.
        val fromFile = agentSystem("file", "custom.conf") { }
        assertEquals(Duration.ofSeconds(4), fromFile.config.getDuration("shutdown-timeout"))
        assertEquals("fork-join", fromFile.config.getString("dispatcher.type"))
    }

    @Test
    fun `system shuts down after its last agent with shutdown-after-last-agent`() {
        val agent = Recorder("only")
        val system = agentSystem("last", ConfigFactory.parseString("shutdown-after-last-agent = true")) {
            agents { add(agent) }
        }.start()
        eventually { system.resolve("only").let { !it.notFound() } }
        // The short wait shows the system stays up while its only agent lives.
        Thread.sleep(100)
        assertFalse(system.isTerminated())
        (agent.self as LocalAgentRef).stop()
        eventually { system.isTerminated() }
        assertEquals(1, agent.stops.get())
    }
}
