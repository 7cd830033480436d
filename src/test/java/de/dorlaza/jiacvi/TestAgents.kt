package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.behaviour.Behaviour
import de.dorlaza.jiacvi.dispatch.Envelope
import de.dorlaza.jiacvi.platform.emptyConfig
import java.io.StringWriter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.WriterAppender
import org.apache.logging.log4j.core.layout.PatternLayout
import org.junit.jupiter.api.Assertions.assertTrue

/** Waits up to [millis] for [condition] and fails the test if it never holds. */
fun eventually(millis: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    assertTrue(condition(), "condition not met within $millis ms")
}

/** Adds an appender named after [pattern] to the root logger and returns what it writes. */
fun captureLog(pattern: String): StringWriter {
    val context = LogManager.getContext(false) as LoggerContext
    val out = StringWriter()
    val layout = PatternLayout.newBuilder().withConfiguration(context.configuration).withPattern(pattern).build()
    val appender = WriterAppender.createAppender(layout, null, out, pattern, false, true).apply { start() }
    context.configuration.rootLogger.addAppender(appender, null, null)
    context.updateLoggers()
    return out
}

/** A module named [name] whose only system agent is [agent]. */
open class SingleAgentModule(override val name: String, private val agent: Agent) : AgentModule() {
    override val defaultConfig = emptyConfig()
    override fun systemAgents() = listOf(agent)
}

/** Records every envelope it gets, and how often it was stopped. */
open class Recorder(name: String? = null) : Agent(overrideName = name) {
    val received = CopyOnWriteArrayList<Any>()
    val headers = CopyOnWriteArrayList<Map<Int, Any>>()
    val stops = AtomicInteger()

    override fun behaviour(): Behaviour = object : Behaviour() {
        override fun onReceive(env: Envelope): Boolean {
            received += env.message
            headers += env.header
            return true
        }
    }

    override fun postStop() {
        stops.incrementAndGet()
    }

    fun spawnChild(agent: Agent) = spawn(agent)
}
