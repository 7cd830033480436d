/*
 * Tests topic publishing and routing by address. Readers take direct Strings through @React and
 * subscribe to topics through @Listen. Publish goes to each subscriber of a topic, Unsubscribe
 * ends one topic or all of them, and Dispatch delivers an envelope to a path. A path on another
 * address is handed to the broker agent of that address: here a RemoteBroker that records instead
 * of sending.
 */
package de.dorlaza.jiacvi.communication

import de.dorlaza.jiacvi.Agent
import de.dorlaza.jiacvi.BrokerAgentRef
import de.dorlaza.jiacvi.LocalContext
import de.dorlaza.jiacvi.RootAgentPath
import de.dorlaza.jiacvi.SingleAgentModule
import de.dorlaza.jiacvi.behaviour.ReactiveBehaviour
import de.dorlaza.jiacvi.behaviour.annotation.Listen
import de.dorlaza.jiacvi.behaviour.annotation.React
import de.dorlaza.jiacvi.dispatch.Envelope
import de.dorlaza.jiacvi.dsl.agentSystem
import de.dorlaza.jiacvi.eventually
import de.dorlaza.jiacvi.platform.emptyConfig
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

open class Reader(name: String) : Agent(overrideName = name) {
    val got = CopyOnWriteArrayList<Any>()
    /**
     * Resolved lazily to the system's broker. The test compares it with resolveSystemAgent.
     */
    val broker: BrokerAgentRef by resolve<BrokerAgentRef>()

    override fun behaviour() = ReactiveBehaviour()

    @React
    fun direct(text: String) {
        got += "direct $text"
    }
}

class NewsReader(name: String) : Reader(name) {
    /**
     * Subscribes this reader to "news". Published items go here and not to direct.
     */
    @Listen("news")
    fun read(item: String) {
        got += item
    }
}

/**
 * Named "sports", listens only to the "sports" topic, and tags its items.
 */
class SportsReader : Reader("sports") {
    @Listen("sports")
    fun sports(item: String) {
        got += "sports $item"
    }
}

/**
 * Broker with its own fixed address. It overrides dispatch to record each BrokerMessage instead of
 * delivering it.
 */
class RemoteBroker : BrokerAgent(emptyConfig()) {
    val got = CopyOnWriteArrayList<BrokerMessage>()
    override fun initAddress() = Address("jiac", "other", "remote-host")
    override fun dispatch(message: BrokerMessage) {
        got += message
    }
}

class LocalBrokerTest {

    @Test
    fun `published messages reach each subscriber of the topic until it unsubscribes`() {
        val a = NewsReader("a")
        val b = NewsReader("b")
        val c = SportsReader()
        val system = agentSystem("pubsub") {
            enable(LocalBroker)
            agents { add(a); add(b); add(c) }
        }.start()
        val broker = system.resolveSystemAgent<BrokerAgentRef>()
        // The local broker takes the system's own address.
        assertEquals(system.address, (broker.agent as BrokerAgent).address)
        // a round trip through each reader: its subscription has reached the broker before
        for (reader in listOf(a, b, c)) broker.tell(Dispatch(reader.self.path, Envelope("ping")))
        // Each reader got exactly its "direct ping", so all three subscriptions are active.
        eventually { listOf(a, b, c).all { it.got.size == 1 } }

        broker.tell(Publish("news", "one"))
        broker.tell(Publish("news", "two"))
        // From here on, a gets no news items, so it misses "three".
        broker.tell(Unsubscribe(a.self, "news"))
        // A Dispatch to a path with no agent; the messages sent after it are still delivered.
        broker.tell(Dispatch(system.div("missing"), Envelope("lost")))
        broker.tell(Publish("news", "three"))
        broker.tell(Publish("sports", "match"))
        // Expected totals: b has ping, one, two and three, and c has ping and its sports item.
        eventually { b.got.size == 4 && c.got.size == 2 }
        assertEquals(listOf("direct ping", "one", "two", "three"), b.got)
        assertEquals(listOf("direct ping", "one", "two"), a.got)
        assertEquals(listOf("direct ping", "sports match"), c.got)
        assertEquals(broker, a.broker)
        system.terminate()
    }

    @Test
    fun `an unsubscribe without topic ends every subscription of the ref`() {
        val reader = NewsReader("reader")
        val system = agentSystem("topics") {
            enable(LocalBroker)
            agents { add(reader) }
        }.start()
        val broker = system.resolveSystemAgent<BrokerAgentRef>()
        broker.tell(Dispatch(reader.self.path, Envelope("ping")))
        eventually { reader.got.size == 1 }
        // Without a topic, this ends every subscription of the reader, so "late" is not delivered.
        broker.tell(Unsubscribe(reader.self))
        broker.tell(Publish("news", "late"))
        // Direct dispatch does not depend on subscriptions, so "pong" still arrives.
        broker.tell(Dispatch(reader.self.path, Envelope("pong")))
        eventually { reader.got.size == 2 }
        assertEquals(listOf("direct ping", "direct pong"), reader.got)
        system.terminate()
    }

    @Test
    fun `paths of another address are delivered through the broker of that address`() {
        val remote = RemoteBroker()
        val system = agentSystem("local") {
            // The remote broker is enabled as a module's system agent, so its address is known to
            // this system.
            enable(SingleAgentModule("remote", remote))
        }.start()
        val path = RootAgentPath(Address("jiac", "other", "remote-host")) / "agent"
        // The path's address is not the local one, so the tell ends up as a Dispatch in the remote
        // broker.
        system.resolve(path).tell("hello")
        eventually { remote.got.isNotEmpty() }
        // The envelope arrives marked with LocalContext.
        assertEquals(Dispatch(path, Envelope("hello", context = LocalContext)), remote.got.single())
        assertThrows(IllegalArgumentException::class.java) {
            // No broker holds this address, so resolve itself throws.
            system.resolve(RootAgentPath(Address("jiac", "unknown", "elsewhere")) / "agent")
        }
        system.terminate()
    }
}
