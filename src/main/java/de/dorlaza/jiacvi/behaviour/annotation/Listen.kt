package de.dorlaza.jiacvi.behaviour.annotation

import de.dorlaza.jiacvi.behaviour.BehaviourAnnotation

/**
 * The method gets each message published to the topic [value] at the broker module [broker],
 * or at the first broker when none is named.
 */
@BehaviourAnnotation
@Target(AnnotationTarget.FUNCTION)
annotation class Listen(val value: String, val broker: String = "_BROKER_NOT_SPECIFIED_")
