/*
 * Checks the %ag and %as log pattern keys. A line logged inside an agent's behaviour shows that
 * agent's path and its message wrapped in escape codes. Lines logged by the test thread, or by a
 * dispatcher task outside any agent, show the thread's name and the bare message. The pooled task
 * runs on the one pool thread that already ran the agent, so its line also shows that the agent's
 * path is not left on the thread.
 */
package de.dorlaza.jiacvi

import com.typesafe.config.ConfigFactory
import de.dorlaza.jiacvi.behaviour.Behaviour
import de.dorlaza.jiacvi.dispatch.Envelope
import de.dorlaza.jiacvi.dsl.agentSystem
import java.util.concurrent.atomic.AtomicReference
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

/**
 * Logs every message it receives and returns true, so the message counts as handled.
 */
class Talker : Agent() {
    override fun behaviour() = object : Behaviour() {
        override fun onReceive(env: Envelope): Boolean {
            log.info("said {}", env.message)
            return true
        }
    }
}

class AgentPatternConverterTest {

    @Test
    fun `log lines show the path of the agent that writes them, or the thread`() {
        val out = captureLog("%ag|%as{%m}%n")

        val talker = Talker()
        // One pool thread, so the task below runs on the thread that ran the agent.
        val oneThread = ConfigFactory.parseString("dispatcher { type = fixed, parallelism-min = 1, parallelism-max = 1 }")
        val system = agentSystem("log", oneThread) { agents { add(talker) } }.start()
        talker.self.tell("hello")
        // Lets the talker write its line before the test thread logs its own. The boolean result
        // is not checked here.
        system.waitForAgents(listOf(talker), 2000)
        LoggerFactory.getLogger(javaClass).info("outside")
        val pooled = AtomicReference<String>()
        system.dispatcher.execute { LoggerFactory.getLogger(javaClass).info("pooled"); pooled.set(Thread.currentThread().name) }
        eventually { pooled.get() != null }
        system.terminate()

        // The %n in the pattern ends each event with a line break, so each element is one whole
        // log line.
        val lines = out.toString().lines()
        assertTrue("${talker.self.path}|\u001B[35msaid hello\u001B[m" in lines, out.toString())
        assertTrue("${Thread.currentThread().name}|outside" in lines, out.toString())
        assertTrue("${pooled.get()}|pooled" in lines, out.toString())
    }
}
