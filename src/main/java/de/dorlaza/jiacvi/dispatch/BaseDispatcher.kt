package de.dorlaza.jiacvi.dispatch

import com.typesafe.config.Config

/**
 * Attaches mailboxes and registers them for execution whenever they have work; the subclass
 * runs them through [execute].
 */
abstract class BaseDispatcher(protected val config: Config) : Dispatcher {

  /** Runs the mailbox on a worker thread. */
  abstract fun execute(receiver: Mailbox): Boolean

  override fun attach(mailbox: Mailbox) {
    registerForExecution(mailbox, false, false)
  }

  override fun unregister(mailbox: Mailbox) {
    mailbox.becomeClosed()
    mailbox.cleanUp()
  }

  override fun suspend(mailbox: Mailbox) {
    mailbox.suspend()
  }

  override fun resume(mailbox: Mailbox) {
    if (mailbox.resume()) registerForExecution(mailbox, false, false)
  }

  override fun registerForExecution(mbox: Mailbox, hasMessageHint: Boolean, hasSystemMessageHint: Boolean): Boolean =
      mbox.canBeScheduledForExecution(hasMessageHint, hasSystemMessageHint) && mbox.setAsScheduled() && execute(mbox)

  override fun dispatch(receiver: Mailbox, invocation: Envelope) {
    if (receiver.enqueue(invocation)) registerForExecution(receiver, true, false)
  }

  override fun systemDispatch(receiver: Mailbox, invocation: SystemMessage) {
    if (receiver.systemEnqueue(invocation)) registerForExecution(receiver, false, true)
  }
}
