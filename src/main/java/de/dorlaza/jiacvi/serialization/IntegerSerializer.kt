/*
 * Encodes Unit, Int and Long as big-endian arrays of 0, 4 and 8 bytes, and decodes by array length
 * alone, so no manifest is needed.
 */
package de.dorlaza.jiacvi.serialization

object IntegerSerializer : Serializer {
    override val name = "integer"
    override val identifier: Int = 5

    override fun toBinary(obj: Any): ByteArray = when {
        // big-endian encoding, Unit is written as an empty array

        obj == Unit -> {
            byteArrayOf()
        }
        // For example, 0x01020304 becomes [1, 2, 3, 4]; ushr followed by toByte keeps only the low
        // eight bits of each shifted value.
        obj is Int -> {
            val arr = ByteArray(4)
            arr[0] = (obj ushr 24).toByte()
            arr[1] = (obj ushr 16).toByte()
            arr[2] = (obj ushr 8).toByte()
            arr[3] = obj.toByte()
            arr
        }
        obj is Long -> {
            val arr = ByteArray(8)
            arr[0] = (obj ushr 56).toByte()
            arr[1] = (obj ushr 48).toByte()
            arr[2] = (obj ushr 40).toByte()
            arr[3] = (obj ushr 32).toByte()
            arr[4] = (obj ushr 24).toByte()
            arr[5] = (obj ushr 16).toByte()
            arr[6] = (obj ushr 8).toByte()
            arr[7] = obj.toByte()
            arr
        }
        else -> {
            throw IllegalArgumentException("Can only serialize integer and longs.")
        }
    }

    override fun fromBinary(bytes: ByteArray): Any {

        // Only the top byte is sign-extended, and masking the lower bytes with 0xFF stops their
        // sign bits from overwriting higher bits: [0, 0, 0, -1] gives 255, not -1.
        fun parseInt(bytes: ByteArray): Int = ((bytes[0].toInt() shl 24)
            or (bytes[1].toInt() and 0xFF shl 16)
            or (bytes[2].toInt() and 0xFF shl 8)
            or (bytes[3].toInt() and 0xFF))

        fun parseLong(bytes: ByteArray): Long = ((bytes[0].toLong() shl 56)
            or (bytes[1].toLong() and 0xFF shl 48)
            or (bytes[2].toLong() and 0xFF shl 40)
            or (bytes[3].toLong() and 0xFF shl 32)
            or (bytes[4].toLong() and 0xFF shl 24)
            or (bytes[5].toLong() and 0xFF shl 16)
            or (bytes[6].toLong() and 0xFF shl 8)
            or (bytes[7].toLong() and 0xFF))

        // Length alone picks the type, so a Long small enough to fit an Int still decodes as a
        // Long, and any length other than 0, 4 or 8 is rejected.
        return when (bytes.size) {
            0 -> Unit
            4 -> parseInt(bytes)
            8 -> parseLong(bytes)
            else -> throw IllegalArgumentException("Input array has invalid length of ${bytes.size}")
        }

    }
}
