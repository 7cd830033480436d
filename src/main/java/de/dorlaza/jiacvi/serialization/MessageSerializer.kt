package de.dorlaza.jiacvi.serialization

import com.typesafe.config.Config

import de.dorlaza.jiacvi.AgentSystem
import de.dorlaza.jiacvi.RootAgentPath
import de.dorlaza.jiacvi.WireFormats.SerializedMessage
import de.dorlaza.jiacvi.dispatch.Envelope

import org.kodein.di.KodeinAware
import org.kodein.di.conf.ConfigurableKodein
import org.kodein.di.direct
import org.kodein.di.erased.instance
import org.slf4j.Logger

/**
 * The message serializer is a special [Serializer] which serializes a message into the protobuf
 * format. The [MessageSerializer] of a system handles the internal wire format and should not be
 * used by the content serializer itself, that always is written into the message itself.
 *
 * Implementations of the message serializer are responsible of using the given serializers
 * `toBinary` method to write content, manifest and the serializer id itself into the resulting
 * [SerializedMessage] object.
 */
abstract class MessageSerializer(val system: AgentSystem) : Serializer, KodeinAware {

    companion object {
        const val name = "message"
    }

    override val kodein: ConfigurableKodein = system.di

    private val log: Logger by instance(arg = this::class)

    override val identifier: Int = 15
    override val name: String = Companion.name

    protected  var root: RootAgentPath? = null

    protected  var fallback: Serializer? = null

    protected val cache: MutableMap<String, Serializer> = mutableMapOf()

    protected var hasWarned = false

    override fun init(config: Config, root: RootAgentPath?) {
        this.root = root
        // The fallback goes through getSerializer, so it is initialised and cached like any
        // content serializer.
        if (!config.getIsNull("fallback")) {
            fallback = getSerializer(config.getString("fallback"))
        }
    }

    /**
     * Convert the given instance to a binary format.
     *
     * This method internally uses the typical serialization process of wrapping the instance
     */
    override fun  toBinary(obj: Any): ByteArray {
        // Produces the protobuf bytes of a SerializedMessage, which fromBinary reads back into an
        // Envelope.
        return toSerializedMessage(obj).toByteArray()
    }

    /**
     * Serialize the given message and return an serialized message. This is the first step when
     * sending a serialized message.
     *
     * @param obj intstace of an object
     * @return a protobuf-serialized message containing the object
     */
    fun toSerializedMessage(obj: Any): SerializedMessage {
        val target: Any
        var header: Map<Int, Any>? = null
        if (obj is Envelope) {
            target = obj.message
            header = obj.header
            // header 3 set to Unit is replaced by the name of the local root
            if (header is MutableMap<Int, Any> && root != null && header[3] == Unit) {
                header[3] = root!!.name
            }
        } else {
            target = obj
        }
        // The serializer is chosen by the unwrapped content, not the Envelope, so its id is what
        // gets written.
        val ser = getSerializer(system.serializer.findSerializerFor(target))

        // includeManifest is forced on in getSerializer for serializers that need a manifest, so
        // those always send one.
        val manifest = when {
            ser is ManifestSerializer && ser.includeManifest -> ser.toManifest(target)
            else -> null
        }

        val bytes = ser.toBinary(target)

        return createMessage(bytes, header, ser.identifier, manifest)
    }

    /**
     * Create a new message from the given arguments
     *
     * @param message Binary serialized message.
     * @param header Basic message headers information.
     * @param serializerId ID of the serializer which has been used to serialize the message
     * @param manifest content manifest information
     */
    abstract fun createMessage(
        message: ByteArray, header: Map<Int, *>?, serializerId: Int, manifest: ByteArray?
    ): SerializedMessage

    /**
     * Read an envelope from the given bytes.
     *
     * This process first converts the bytes to a [SerializedMessage], internally uses the
     * appropriate serializer to convert the content back into instances and returns an envelope.
     *
     * ## Error handling
     * If an exception occurred while serialization process, the first error is logged as an error
     * including its stacktrace, further errors are only logged as trace.
     *
     * In case of an error, this implementation first checks whether a fallback has been set and
     * uses the fallback serializer to create an object. The resulting object is wrapped into an
     * Envelope and returned. If there is no fallback set, an exception wrapping the original one
     * is thrown.
     */
    override fun fromBinary(bytes: ByteArray): Envelope {
        // Both protobuf parse errors and content decode errors end up in the catch below.
        try {
            val message = readMessage(bytes)
            return fromMessage(message)
        } catch (e: Exception) {
            // hasWarned is set once and never reset, so only the first failure in this instance's
            // lifetime logs at error level with a stacktrace.
            if (!hasWarned) {
                log.error("Could not deserialize message, for further error messages see 'trace' log", e)
                hasWarned = true
            } else if (log.isTraceEnabled) {
                log.trace("Could not deserialize message", e)
            }
            return if (fallback != null) {
                // The fallback receives the whole raw input, not the content field, and the result
                // carries no headers.
                Envelope(fallback!!.fromBinary(bytes))
            } else {
                throw Exception("Could not deserialize the content and no fallback specified", e)
            }
        }
    }

    /**
     * Internal method to read a message
     */
    fun fromMessage(message: SerializedMessage): Envelope {
        val ser = getSerializer(system.serializer.findSerializerForId(message.serializerId))
        return fromMessage(ser, message)
    }

    /**
     * Read an envelope from the given message using the given serializer to read the content.
     *
     * Internal method of [MessageSerializer] implementations to consistently deserialize a
     * message into an Envelope
     *
     * @param ser serializer to read the message content
     * @param message protobuf message to read from
     * @return a new envelope containing the messages content
     */
    abstract fun fromMessage(ser: Serializer, message: SerializedMessage): Envelope

    /**
     * Create a message object from the given bytes
     *
     * @param bytes serialized protobuf message
     * @returns a protobuf message object
     */
    abstract fun readMessage(bytes: ByteArray): SerializedMessage

    private fun getSerializer(name: String): Serializer {
        // Serializers are cached by name, so init and the includeManifest flag are applied only
        // once per instance.
        if (cache.contains(name)) {
            return cache[name]!!
        }
        val ser = kodein.direct.instance<Serializer>(tag = name)
        // Uses the root known at lookup time, so it is null when called before init sets it.
        system.serializer.init(ser, root)
        if (ser is ManifestSerializer && ser.needsManifest) {
            ser.includeManifest = true
        }
        cache[name] = ser
        return ser
    }
}
