package de.dorlaza.jiacvi.behaviour

/**
 * A universal marker for behaviour DSLs
 */
@DslMarker
annotation class BehaviourMarker
