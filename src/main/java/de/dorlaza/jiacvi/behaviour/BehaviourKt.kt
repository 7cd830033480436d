@file:JvmName("BehaviourKt")

package de.dorlaza.jiacvi.behaviour

/**
 * @return a [Behaviour] that will never react or process a message
 */
fun emptyBehaviour(): Behaviour = object : Behaviour() {

}
