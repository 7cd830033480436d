/*
 * Encodes any object as its toString text and decodes bytes back into a String, so a round trip
 * yields text rather than the original object.
 */
package de.dorlaza.jiacvi.serialization

import java.nio.charset.Charset

/**
 * String serializer which implements a simple "toString" behaviour.
 *
 */
object StringSerializer: Serializer {
    override val identifier: Int = 4
    override val name = "string"

    private var charset: Charset = Charset.forName("UTF8")

    override fun fromBinary(bytes: ByteArray): Any {
        return String(bytes, charset)
    }

    override fun toBinary(obj: Any): ByteArray {
        return obj.toString().toByteArray()
    }
}
