/*
 * Implements the protobuf wire format for MessageSerializer: createMessage packs the payload,
 * serializer id, optional manifest and headers into a SerializedMessage, and fromMessage rebuilds
 * an Envelope with the serializer the caller resolved.
 */
package de.dorlaza.jiacvi.serialization

import com.google.protobuf.ByteString

import de.dorlaza.jiacvi.AgentSystem
import de.dorlaza.jiacvi.WireFormats.SerializedMessage
import de.dorlaza.jiacvi.dispatch.Envelope

class DefaultMessageSerializer(system: AgentSystem) : MessageSerializer(system) {

    override fun createMessage(
        message: ByteArray,
        header: Map<Int, *>?,
        serializerId: Int,
        manifest: ByteArray?
    ): SerializedMessage {
        val builder = SerializedMessage.newBuilder()
            .setMessage(ByteString.copyFrom(message))
            .setSerializerId(serializerId)

        if (manifest != null) builder.setMessageManifest(ByteString.copyFrom(manifest))

        // Ints are widened to Long and share the numeric header map, Strings go to the extra
        // header map, and values of other types are skipped.
        header?.forEach { (id, value) ->
            when (value) {
                is Int -> builder.putHeader(id, value.toLong())
                is Long -> builder.putHeader(id, value)
                is String -> builder.putExtraHeader(id, value)
            }
        }

        return builder.build()
    }

    override fun readMessage(bytes: ByteArray): SerializedMessage =
        SerializedMessage.parseFrom(bytes)

    override fun fromMessage(ser: Serializer, message: SerializedMessage): Envelope {
        val bytes = message.message.toByteArray()

        // An empty manifest counts as absent, so the one-argument fromBinary runs, and that throws
        // if needsManifest is set.
        val content = if (ser is ManifestSerializer && !message.messageManifest.isEmpty)
            ser.fromBinary(bytes, message.messageManifest.toByteArray())
        else
            ser.fromBinary(bytes)

        // Numeric headers come back as Long even when they were written as Int.
        return if (message.headerCount > 0 || message.extraHeaderCount > 0) {
            val header = mutableMapOf<Int, Any>()
            header.putAll(message.headerMap)
            header.putAll(message.extraHeaderMap)

            Envelope(content, header)
        } else {
            Envelope(content)
        }
    }
}
