/*
 * Encodes protobuf Message objects to bytes and decodes them back, using the message's class name
 * as the manifest. toBinary and toManifest produce the payload and the class-name bytes.
 * fromBinary reads the class name from the manifest, resolves that class's static
 * parseFrom(byte[]) as a method handle and invokes it on the payload. Resolved handles are kept in
 * a map keyed by class name, so each class is looked up once and later calls reuse the handle.
 */
package de.dorlaza.jiacvi.serialization

import com.google.protobuf.CodedInputStream
import com.google.protobuf.Message
import java.io.IOException
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * Serializer to encode and decode Protobuf messages.
 * Must be passed a fully qualified name at serialization to ensure decoding later (hints provided to remote).
 */
class ProtobufSerializer : ManifestSerializer() {
    override val identifier: Int = 50
    override val needsManifest: Boolean = true
    override val name: String = Companion.name

    override fun fromBinary(bytes: ByteArray, manifest: ByteArray?): Any {
        // The manifest is the only source of the target class, so decoding cannot proceed without
        // it.
        if (manifest == null) {
            throw IllegalArgumentException("Manifest can not be null")
        }
        val className = String(manifest)
        val handle = getHandle(className)
        return handle.invokeWithArguments(bytes)
    }

    override fun toBinary(obj: Any): ByteArray {
        if (obj is Message) {
            return obj.toByteArray()
        }

        throw IllegalArgumentException("The passed object is not a prototype message.")
    }

    override fun toManifest(obj: Any): ByteArray {
        return obj.javaClass.name.toByteArray()
    }

    private val handles = mutableMapOf<String, MethodHandle>()

    private fun getHandle(className: String): MethodHandle {
        val handle = handles[className]
        if (handle != null) {
            return handle
        } else {
            // Loads the class without running its static initializers; the check below refuses any
            // class that does not implement Message before a handle is created.
            val clazz = Class.forName(className, false, javaClass.classLoader)
            if (!Message::class.java.isAssignableFrom(clazz)) {
                throw IllegalArgumentException("The class $className is not a protobuf message.")
            }
            val caller = MethodHandles.lookup()
            // findStatic needs an exact signature, here a static parseFrom taking one byte array
            // and returning the message class itself, and it throws if the class declares no such
            // method.
            val parseFromType =
                MethodType.methodType(clazz, ByteArray::class.java)
            val parseFrom = caller.findStatic(
                clazz,
                "parseFrom",
                parseFromType
            )
            handles[className] = parseFrom
            return parseFrom
        }
    }

    fun interface Converter {
        @Throws(IOException::class)
        fun convertMessage(input: CodedInputStream): Message
    }

    companion object {
        const val name = "protobuf"
    }
}
