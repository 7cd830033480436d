package de.dorlaza.jiacvi.behaviour.annotation

import de.dorlaza.jiacvi.behaviour.BehaviourAnnotation

/**
 * The method handles each message whose type fits its first parameter; what it returns answers
 * an ask.
 */
@BehaviourAnnotation
@Target(AnnotationTarget.FUNCTION)
annotation class React
