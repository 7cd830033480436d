package de.dorlaza.jiacvi.behaviour.annotation

import de.dorlaza.jiacvi.behaviour.BehaviourAnnotation
import java.util.concurrent.TimeUnit

/**
 * The method runs every [value] [unit] while the agent runs.
 */
@BehaviourAnnotation
@Target(AnnotationTarget.FUNCTION)
annotation class Every(val value: Long, val unit: TimeUnit = TimeUnit.MILLISECONDS)
