/*
 * Tests the lifecycle of an agent module through GreetingModule, which records each hook it gets
 * in calls. The first test checks config merging, the DI binding, registration of the module's
 * system agent and the order of hooks. The second test checks that start refuses an unknown config
 * key and an unmet requirement. It also checks that a failing init leaves a terminated system.
 */
package de.dorlaza.jiacvi

import com.typesafe.config.ConfigFactory
import de.dorlaza.jiacvi.dsl.agentSystem
import de.dorlaza.jiacvi.platform.emptyConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.kodein.di.conf.ConfigurableKodein
import org.kodein.di.erased.bind
import org.kodein.di.erased.instance

/**
 * With failInit, init throws IllegalStateException through check after recording its call.
 */
class GreetingModule(private val failInit: Boolean = false) : AgentModule() {
    val calls = mutableListOf<String>()
    val agent = Recorder("moduleAgent")

    override val name = "greeting"
    /**
     * Defaults under the module's name; a system config key "greeting.text" overrides "text".
     */
    override val defaultConfig = ConfigFactory.parseString("text = hello")

    override fun bindings(di: ConfigurableKodein) = di.addConfig {
        // Reads the merged config, so the first test expects "hi" rather than "hello".
        bind<String>("greeting") with instance(config.getString("text"))
    }

    override fun systemAgents() = listOf<Agent>(agent)

    override fun init() {
        calls += "init"
        check(!failInit) { "init failed" }
    }

    override fun postInit(system: AgentSystem) {
        calls += "postInit"
    }

    override fun postSystemConstruct(system: AgentSystem) {
        calls += "postSystemConstruct"
    }

    override fun shutdown() {
        calls += "shutdown"
    }
}

class AgentModuleTest {

    @Test
    fun `a module gets its config and bindings, spawns its agents and runs its hooks in order`() {
        val module = GreetingModule()
        // The key is scoped by the module name "greeting".
        val system = agentSystem("modules", ConfigFactory.parseString("greeting.text = hi")) {
            enable(module)
        }.start()
        assertEquals("hi", system.instance<String>("greeting"))
        // The module's agent is expected under the module's name among the system agents.
        val ref = system.resolveSystemAgent(LocalAgentRef::class.java, "greeting")
        assertEquals(module.agent, ref.agent)
        assertEquals(listOf(ref), (system.resolve("system/greeting/*") as InternalAgentSelection).refs)
        system.terminate()
        assertEquals(listOf("init", "postInit", "postSystemConstruct", "shutdown"), module.calls)
    }

    @Test
    fun `unknown config keys, missing requirements and failing starts are refused`() {
        // "nope" is absent from the default config, and the error names both the key and the
        // module.
        val unknown = agentSystem("unknown", ConfigFactory.parseString("greeting.nope = 1")) { enable(GreetingModule()) }
        assertEquals("Config key nope in greeting is not valid.",
            assertThrows(IllegalArgumentException::class.java) { unknown.start() }.message)

        val requiring = object : AgentModule() {
            override val name = "requiring"
            override val defaultConfig = emptyConfig()
            // No module here supplies Runnable, so start is expected to throw.
            override val requires = listOf(Runnable::class)
        }
        assertThrows(IllegalStateException::class.java) { agentSystem("requires") { enable(requiring) }.start() }

        val failing = GreetingModule(failInit = true)
        // start is expected to return an already terminated system instead of throwing.
        val system = agentSystem("failing") { enable(failing) }.start()
        assertTrue(system.isTerminated())
        // Only "init" is recorded, so a module whose init failed gets no shutdown.
        assertEquals(listOf("init"), failing.calls)
    }
}
