/*
 * Unchecked exception that carries only a message string.
 */
package de.dorlaza.jiacvi.dispatch

class SchedulerException(message: String): RuntimeException(message)
