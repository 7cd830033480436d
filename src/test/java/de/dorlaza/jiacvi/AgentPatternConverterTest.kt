package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.behaviour.Behaviour
import de.dorlaza.jiacvi.dispatch.Envelope
import de.dorlaza.jiacvi.dsl.agentSystem
import java.io.StringWriter
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.WriterAppender
import org.apache.logging.log4j.core.layout.PatternLayout
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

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
        val context = LogManager.getContext(false) as LoggerContext
        val out = StringWriter()
        val layout = PatternLayout.newBuilder().withConfiguration(context.configuration).withPattern("%ag|%as{%m}%n").build()
        val appender = WriterAppender.createAppender(layout, null, out, "test", false, true).apply { start() }
        context.configuration.rootLogger.addAppender(appender, null, null)
        context.updateLoggers()

        val talker = Talker()
        val system = agentSystem("log") { agents { add(talker) } }.start()
        talker.self.tell("hello")
        system.waitForAgents(listOf(talker), 2000)
        LoggerFactory.getLogger(javaClass).info("outside")
        system.terminate()

        val lines = out.toString().lines()
        assertTrue("${talker.self.path}|\u001B[35msaid hello\u001B[m" in lines, out.toString())
        assertTrue("${Thread.currentThread().name}|outside" in lines, out.toString())
    }
}
