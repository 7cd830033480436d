/*
 * Creates a typed Ask from a message and a callback taking T.
 */
package de.dorlaza.jiacvi.behaviour

interface AskBuilder {
    fun <T> createAskBuilder(
        message: Any,
        f: (T) -> Unit
    ): ReactiveBehaviour.Ask<T>
}
