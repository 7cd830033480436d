/*
 * Passes byte arrays through unchanged: toBinary returns the same array instance and rejects any
 * other type, and fromBinary returns its input.
 */
package de.dorlaza.jiacvi.serialization

object ByteArraySerializer : Serializer {
    override val identifier: Int = 1
    override val name: String = "bytes"

    override fun toBinary(obj: Any): ByteArray {
        if (obj is ByteArray) return obj
        throw IllegalArgumentException("ByteArraySerializer can only convert byte arrays.")
    }

    override fun fromBinary(bytes: ByteArray): Any {
        return bytes
    }
}
