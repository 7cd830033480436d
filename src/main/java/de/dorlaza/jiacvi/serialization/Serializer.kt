package de.dorlaza.jiacvi.serialization

import com.typesafe.config.Config
import de.dorlaza.jiacvi.RootAgentPath

/**
 * Generic interface for defining serializers.
 *
 * See concrete implementations like ProtobufSerializer to see implementation details and how they can be
 * configured.
 *
 * Each Serializer can be enabled by binding it in the system:
 * ``` kotlin
 * system("test") {
 *   remoting {
 *     serialization {
 *       bind {
 *         singleton<Serializer> { MyCoolSerializer }
 *       }
 *     }
 *   }
 * }
 * ```
 * Additionally, serializers must be mapped to a constant "name" which is in the interface.
 * The mapping can be done with [SerializerDsl] in the example above.
 *
 * Every serializer must also return another parameter which is a unique UInt8 id to ensure compatibility or nicer
 * errors.
 */
interface Serializer {

    /**
     * The accompanying id of the serializer which must be Int8.
     */
    val identifier: Int

    /**
     * Returns the unique name of the serializer which is used for naming spaces, bindings and further resolution.
     */
    val name: String

    /**
     * Initializes the serializer with a root agent path and the specific config.
     */
    fun init(config: Config, root: RootAgentPath? = null) {}

    // Serialization

    /**
     * Serializes some object to Java ByteArray, no restrictions on the content are made.
     *
     * @param obj Some object which should be serialized
     * @return ByteArray which can be deserialized again with [fromBinary]
     */
    fun toBinary(obj: Any): ByteArray

    /**
     * Deserializes some object representation to internal presentation, no restrictions on the content are made.
     *
     * @param bytes ByteArray which can be de-serialized
     * @return Obj in internal presentation; must be of same type as the output of [toBinary]
     */
    fun fromBinary(bytes: ByteArray): Any
}
