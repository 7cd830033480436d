/*
 * Contract for dispatchers that register, suspend and resume mailboxes, schedule them for
 * execution and route envelopes and system messages to them.
 */
package de.dorlaza.jiacvi.dispatch

interface Dispatcher {

  fun attach(mailbox: Mailbox)

  fun unregister(mailbox: Mailbox)

  fun suspend(mailbox: Mailbox)

  fun resume(mailbox: Mailbox)

  fun registerForExecution(mbox: Mailbox, hasMessageHint: Boolean, hasSystemMessageHint: Boolean): Boolean

  fun dispatch(receiver: Mailbox, invocation: Envelope)

  fun systemDispatch(receiver: Mailbox, invocation: SystemMessage)

  fun execute(f: Runnable)

  fun shutdown()
}
