package de.dorlaza.jiacvi.serialization

/**
 * Implementation of a serializer which can write content type information when created by the wire message
 */
abstract class ManifestSerializer : Serializer {

    /** Whether this serializer requires a manifest even when not set */
    abstract val needsManifest: Boolean

    /** Whether a manifest should be written along with the serialized content */
    var includeManifest = false

    /** read a serialized object from binary format using the given manifest */
    abstract fun fromBinary(bytes: ByteArray, manifest: ByteArray?): Any

    /** read a serialized object from binary format */
    override fun fromBinary(bytes: ByteArray): Any {
        // A serializer that needs a manifest fails here. The others decode via the two-argument
        // form with a null manifest.
        if (needsManifest) {
            throw IllegalArgumentException("This serializer does not work without manifest")
        }
        return fromBinary(bytes, null)
    }

    /**
     * Create a manifest based on the given instance
     *
     * @param obj instance of an object
     * @return a manifest which can be used by this serializer to restore the object
     */
    open fun toManifest(obj: Any): ByteArray = byteArrayOf()
}
