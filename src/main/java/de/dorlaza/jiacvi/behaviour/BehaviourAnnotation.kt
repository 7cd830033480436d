package de.dorlaza.jiacvi.behaviour

import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target

/**
 * Marks an annotation as one that introduces a behaviour method to the agent.
 */
@Target(AnnotationTarget.ANNOTATION_CLASS)
annotation class BehaviourAnnotation
