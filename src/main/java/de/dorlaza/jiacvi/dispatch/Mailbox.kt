package de.dorlaza.jiacvi.dispatch

/**
 * Interface to represent a [Mailbox] being used by a [Dispatcher]. To implement the core dispatching
 * logic refer to [BaseMailbox].
 */
interface Mailbox : Runnable {

  /**
   * Because Mailbox is Runnable, the dispatcher submits the mailbox itself to its executor.
   */
  var dispatcher: Dispatcher

  fun enqueue(invocation: Envelope): Boolean

  fun isIdle(): Boolean

  fun systemEnqueue(invocation: SystemMessage): Boolean

  fun becomeClosed(): Boolean

  fun setAsScheduled(): Boolean

  fun setAsIdle(): Boolean

  fun canBeScheduledForExecution(hasMessageHint: Boolean, hasSystemMessageHint: Boolean): Boolean

  fun resume(): Boolean

  fun suspend(): Boolean

  fun cleanUp()
}
