/*
 * Marks the DSL receiver types so nested blocks cannot implicitly call outer builders.
 */
package de.dorlaza.jiacvi.dsl

@DslMarker
@Retention(AnnotationRetention.RUNTIME)
annotation class AgentSystemMarker
