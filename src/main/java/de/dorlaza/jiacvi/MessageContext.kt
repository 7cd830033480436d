package de.dorlaza.jiacvi

/**
 * Context travelling with an [de.dorlaza.jiacvi.dispatch.Envelope], telling where a message
 * comes from.
 */
interface MessageContext

/**
 * Context of a message told from this JVM.
 */
object LocalContext : MessageContext
