/*
 * Contract for delayed and repeating tasks, each returning a Cancellable. The default methods wrap
 * lambdas as Runnables and leave inline false. The one exception is the delayed message to an
 * agent, which passes inline as true.
 */
package de.dorlaza.jiacvi.dispatch

import de.dorlaza.jiacvi.AgentRef
import java.time.Duration

interface Scheduler {

  fun schedule(initialDelay: Duration, interval: Duration, runnable: Runnable, inline: Boolean = false): Cancellable

  fun scheduleOnce(delay: Duration, runnable: Runnable, inline: Boolean = false): Cancellable

  fun schedule(initialDelay: Duration, interval: Duration, f: () -> Unit): Cancellable =
      schedule(initialDelay, interval, Runnable { f() })

  fun <T> scheduleOnce(delay: Duration, receiver: AgentRef<T>, message: T): Cancellable =
      scheduleOnce(delay, Runnable { receiver.tell(message) }, true)

  fun scheduleOnce(delay: Duration, f: () -> Unit): Cancellable =
      scheduleOnce(delay, Runnable { f() })

  fun close()
}
