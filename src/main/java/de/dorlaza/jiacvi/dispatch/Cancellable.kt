package de.dorlaza.jiacvi.dispatch

/**
 * Handle of a task given to the [Scheduler].
 */
interface Cancellable {
  /** Stops the task if it has not run yet, or stops repeating it. */
  fun cancel()
}
