/*
 * Tests message serialization. A custom Point serializer is bound through DI and mapped to the
 * Point type. MessageSerializer is checked for round trips of envelopes with headers and many
 * kinds of message. The serializer provider is checked for lookups by value type, by id and by
 * namespace, and the configured fallback serializer for bytes that cannot be read.
 */
package de.dorlaza.jiacvi.serialization

import com.typesafe.config.ConfigFactory
import de.dorlaza.jiacvi.RootAgentPath
import de.dorlaza.jiacvi.WireFormats.SerializedMessage
import de.dorlaza.jiacvi.dispatch.Envelope
import de.dorlaza.jiacvi.dsl.agentSystem
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.kodein.di.erased.bind
import org.kodein.di.erased.instance

data class Point(val x: Int, val y: Int)

object PointSerializer : Serializer {
    override val identifier = 77
    override val name = "point"
    /**
     * Writes "x,y" as text bytes, so Point(1, 2) becomes "1,2".
     */
    override fun toBinary(obj: Any) = (obj as Point).let { "${it.x},${it.y}" }.toByteArray()
    /**
     * Splits the text on the comma and parses both parts as Int.
     */
    override fun fromBinary(bytes: ByteArray) = String(bytes).split(",").let { Point(it[0].toInt(), it[1].toInt()) }
}

class MessageSerializerTest {

    /**
     * A fallback name sets serialization.message.fallback. Without one, the config is empty.
     */
    private fun messageSerializer(fallback: String? = null) = agentSystem(
        "ser", ConfigFactory.parseString(fallback?.let { "serialization.message.fallback = $it" } ?: "")
    ) {
        // Binds PointSerializer under its name, and the serialization block maps the Point type to
        // that name.
        modules { bind<Serializer>(PointSerializer.name) with instance(PointSerializer) }
        serialization { bind<Point>(PointSerializer.name) }
    }.start().let { system ->
        system.serializer.init(system.serializer.findSerializer(MessageSerializer.name), RootAgentPath(system.address))
                as MessageSerializer
    }

    @Test
    fun `envelopes come back with their content and headers`() {
        val ser = messageSerializer()
        fun roundTrip(envelope: Envelope) = ser.fromBinary(ser.toBinary(envelope))

        // An Int header comes back as Long (7 becomes 7L) and a String stays as it is. A Unit
        // under key 3 comes back as "ser", which equals this system's name.
        assertEquals(Envelope("text", mapOf(1 to 7L, 2 to "x", 3 to "ser")),
            roundTrip(Envelope("text", mutableMapOf(1 to 7, 2 to "x", 3 to Unit))))
        assertEquals(Envelope(5L), roundTrip(Envelope(5L)))
        assertEquals(Envelope(Unit), roundTrip(Envelope(Unit)))
        val proto = SerializedMessage.newBuilder().setSerializerId(3).putExtraHeader(1, "a").build()
        assertEquals(Envelope(proto), roundTrip(Envelope(proto)))
        // Arrays have no value equality, so the content is compared with assertArrayEquals.
        assertArrayEquals(byteArrayOf(1, 2), roundTrip(Envelope(byteArrayOf(1, 2))).message as ByteArray)
        // Point travels through the custom serializer bound above.
        assertEquals(Envelope(Point(1, 2)), roundTrip(Envelope(Point(1, 2))))
    }

    @Test
    fun `serializers are found by type, id and namespace`() {
        val system = agentSystem("lookup") { }.start()
        val provider = system.serializer
        assertEquals("bytes", provider.findSerializerFor(byteArrayOf()))
        assertEquals("integer", provider.findSerializerFor(3))
        assertEquals("protobuf", provider.findSerializerFor(SerializedMessage.getDefaultInstance()))
        assertThrows(IllegalStateException::class.java) { provider.findSerializerFor(Point(0, 0)) }
        assertEquals("string", provider.findSerializerForId(4))
        // No serializer has id 99.
        assertThrows(IllegalStateException::class.java) { provider.findSerializerForId(99) }
        // Any namespace is served by the message serializer.
        assertEquals("message", provider.findSerializerForNamespace("anything").name)
        system.terminate()
    }

    @Test
    fun `unreadable bytes fail without fallback and come back through it`() {
        val garbage = byteArrayOf(-1, -1, -1)
        // Without a fallback, bytes that cannot be parsed throw.
        assertThrows(Exception::class.java) { messageSerializer().fromBinary(garbage) }
        // With "bytes" as the fallback, the raw bytes come back as the message.
        assertArrayEquals(garbage, messageSerializer("bytes").fromBinary(garbage).message as ByteArray)
    }
}
