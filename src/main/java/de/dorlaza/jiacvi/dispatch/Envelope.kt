/*
 * Wraps a message with an integer-keyed header and an optional context, and can rewrap an existing
 * envelope by merging headers.
 */
package de.dorlaza.jiacvi.dispatch

import de.dorlaza.jiacvi.MessageContext

data class Envelope(
    val message: Any,
    val header: Map<Int, Any> = EMPTY_HEADER,
    val context: MessageContext? = null) {

  companion object {
    val EMPTY_HEADER: Map<Int, Any> = emptyMap()

    fun fromMessage(obj: Any, header: Map<Int, Any> = EMPTY_HEADER): Envelope {
      return if (obj is Envelope) {
        val finalHeader =
          if (obj.header == EMPTY_HEADER)
            header
          else {
            val newHeader = mutableMapOf<Int, Any>()
            newHeader.putAll(obj.header)
            newHeader.putAll(header)
            newHeader
          }

        obj.copy(header = finalHeader)
      } else {
        Envelope(obj, header)
      }
    }
  }
}
