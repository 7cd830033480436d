/*
 * Runs a small agent system with a local broker, a Greeter bound in the DI container and two
 * agents, and checks tell, ask, publish, timers, service lookup and termination in turn. main
 * tells the Worker a Note and hands the Asker a Shout carrying the worker's ref. The Asker asks
 * the worker, whose String handler replies in upper case. The Asker then publishes that reply on
 * "news", which the worker listens to. main waits on the shared latch before it looks up the
 * Greeter and stops the system.
 */
package de.dorlaza.jiacvi.example

import de.dorlaza.jiacvi.Agent
import de.dorlaza.jiacvi.AgentRef
import de.dorlaza.jiacvi.BrokerAgentRef
import de.dorlaza.jiacvi.InternalAgentSelection
import de.dorlaza.jiacvi.behaviour.ReactiveBehaviour
import de.dorlaza.jiacvi.behaviour.annotation.Every
import de.dorlaza.jiacvi.behaviour.annotation.Listen
import de.dorlaza.jiacvi.behaviour.annotation.React
import de.dorlaza.jiacvi.communication.LocalBroker
import de.dorlaza.jiacvi.communication.Publish
import de.dorlaza.jiacvi.dsl.agentSystem
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.kodein.di.erased.bind
import org.kodein.di.erased.instance

/** A service bound in the system's DI container. */
interface Greeter {
    fun greet(name: String): String
}

class PoliteGreeter : Greeter {
    override fun greet(name: String) = "Good day, $name!"
}

/** A note told to the worker. */
data class Note(val text: String)

/** Asks [to] to shout [text]. */
data class Shout(val text: String, val to: AgentRef<String>)

/**
 * Counted down once when the worker reads "news" and once on its second tick, in either order.
 */
val done = CountDownLatch(2)

class Worker : Agent() {
    private var ticks = 0

    override fun behaviour() = ReactiveBehaviour()

    @React
    fun note(note: Note) = println("tell: worker got note '${note.text}' of ${note.text.length} characters")

    /**
     * Its return value answers the Asker's ask, so "hello agents" comes back as "HELLO AGENTS".
     */
    @React
    fun shout(text: String): String {
        log.info("shouting '{}'", text)
        return text.uppercase()
    }

    @Listen("news")
    fun news(item: String) {
        println("publish: worker read '$item' on topic news")
        done.countDown()
    }

    @Every(100, TimeUnit.MILLISECONDS)
    fun tick() {
        // Only the tick that makes the count exactly 2 counts down, so later ticks leave the latch
        // alone.
        if (++ticks == 2) {
            println("every: worker ticked twice")
            done.countDown()
        }
    }
}

class Asker : Agent() {
    private val broker: BrokerAgentRef by resolve<BrokerAgentRef>()

    override fun behaviour() = ReactiveBehaviour()

    @React
    fun start(shout: Shout) {
        // The reply callback publishes the answer on "news", which ends the chain at Worker.news.
        shout.to.ask(shout.text) { reply: String ->
            println("ask: worker answered '$reply'")
            broker.tell(Publish("news", reply))
        }
    }
}

fun main() {
    val worker = Worker()
    val system = agentSystem("example") {
        enable(LocalBroker)
        modules { bind<Greeter>() with instance(PoliteGreeter()) }
        agents {
            add(worker)
            add(Asker())
        }
    }.start()
    println("start: ${system.address} running")

    val agents = system.resolve("*") as InternalAgentSelection
    println("spawn: " + agents.refs.joinToString { it.path.toStringWithoutAddress() })

    // resolveOne throws IllegalArgumentException when no agent matches the path.
    val workerRef = system.resolve("Worker") as InternalAgentSelection
    workerRef.tell(Note("hello"))
    system.resolve("Asker").tell(Shout("hello agents", workerRef.resolveOne().upcast()))

    // Waits at most 10 seconds; main goes on whether or not both events arrived.
    done.await(10, TimeUnit.SECONDS)
    println("service: " + system.services.find<Greeter>().ref.greet("agents"))

    system.terminate()
    println("terminate: system terminated = ${system.isTerminated()}")
}
