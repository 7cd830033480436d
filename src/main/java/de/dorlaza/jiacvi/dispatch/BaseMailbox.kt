package de.dorlaza.jiacvi.dispatch

import de.dorlaza.jiacvi.Agent
import java.util.Queue

/**
 * Core dispatching logic of a [Mailbox]. System messages are processed even while the mailbox is
 * suspended, envelopes only while it is resumed; a closed mailbox takes nothing. The status is
 * kept by the subclass as bits of [CLOSED], [SCHEDULED] and [SUSPENDED].
 */
abstract class BaseMailbox(
    val agent: Agent,
    private val queue: Queue<Envelope>,
    private val system: Queue<SystemMessage>) : Mailbox {

  companion object {
    const val CLOSED = 1
    const val SCHEDULED = 2
    const val SUSPENDED = 4
    /** Envelopes processed in one run before the worker is handed on. */
    const val THROUGHPUT = 50
  }

  override lateinit var dispatcher: Dispatcher

  protected abstract fun currentStatus(): Int

  protected abstract fun updateStatus(oldStatus: Int, newStatus: Int): Boolean

  protected abstract fun setStatus(newStatus: Int)

  private fun has(flag: Int) = currentStatus() and flag != 0

  /** Sets or clears [flag] unless the mailbox is closed. */
  private fun change(flag: Int, on: Boolean): Boolean {
    while (true) {
      val s = currentStatus()
      if (s and CLOSED != 0) return false
      if (updateStatus(s, if (on) s or flag else s and flag.inv())) return true
    }
  }

  override fun enqueue(invocation: Envelope): Boolean = !has(CLOSED) && queue.offer(invocation)

  override fun systemEnqueue(invocation: SystemMessage): Boolean = !has(CLOSED) && system.offer(invocation)

  override fun isIdle(): Boolean = !has(SCHEDULED) && queue.isEmpty() && system.isEmpty()

  override fun becomeClosed(): Boolean = change(CLOSED, true)

  override fun setAsScheduled(): Boolean {
    while (true) {
      val s = currentStatus()
      if (s and (CLOSED or SCHEDULED) != 0) return false
      if (updateStatus(s, s or SCHEDULED)) return true
    }
  }

  override fun setAsIdle(): Boolean {
    while (true) {
      val s = currentStatus()
      if (updateStatus(s, s and SCHEDULED.inv())) return true
    }
  }

  override fun canBeScheduledForExecution(hasMessageHint: Boolean, hasSystemMessageHint: Boolean): Boolean {
    val s = currentStatus()
    return when {
      s and CLOSED != 0 -> false
      s and SUSPENDED != 0 -> hasSystemMessageHint || !system.isEmpty()
      else -> hasMessageHint || hasSystemMessageHint || !system.isEmpty() || !queue.isEmpty()
    }
  }

  override fun resume(): Boolean = change(SUSPENDED, false)

  override fun suspend(): Boolean = change(SUSPENDED, true)

  override fun cleanUp() {
    while (system.poll() != null || queue.poll() != null) continue
  }

  private fun processSystemMessages() {
    while (!has(CLOSED)) agent.systemInvoke(system.poll() ?: return)
  }

  override fun run() {
    try {
      processSystemMessages()
      var left = THROUGHPUT
      while (left-- > 0 && currentStatus() and (CLOSED or SUSPENDED) == 0) {
        agent.invoke(queue.poll() ?: break)
        processSystemMessages()
      }
    } finally {
      setAsIdle()
      dispatcher.registerForExecution(this, false, false)
    }
  }
}
