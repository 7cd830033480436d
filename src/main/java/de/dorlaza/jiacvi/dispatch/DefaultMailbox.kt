package de.dorlaza.jiacvi.dispatch

import de.dorlaza.jiacvi.Agent
import java.util.Queue
import org.agrona.UnsafeAccess
import org.slf4j.MDC

class DefaultMailbox(
    agent: Agent,
    queue: Queue<Envelope>,
    system: Queue<SystemMessage>) : BaseMailbox(agent, queue, system) {

  companion object {
    /**
     * The offset is looked up by field name when the class loads, so renaming the field breaks
     * initialization.
     */
    private val mailboxStatusOffset = UnsafeAccess.UNSAFE.objectFieldOffset(
        DefaultMailbox::class.java.getDeclaredField("_statusDoNotCallMeDirectly")
    )
  }

  @Volatile
  private var _statusDoNotCallMeDirectly: Int = 0

  override fun currentStatus(): Int =
      UnsafeAccess.UNSAFE.getIntVolatile(this, mailboxStatusOffset)

  /**
   * Returns false and leaves the status unchanged if the current value is not oldStatus.
   */
  override fun updateStatus(oldStatus: Int, newStatus: Int): Boolean =
      UnsafeAccess.UNSAFE.compareAndSwapInt(this, mailboxStatusOffset, oldStatus, newStatus)

  override fun setStatus(newStatus: Int) =
      UnsafeAccess.UNSAFE.putIntVolatile(this, mailboxStatusOffset, newStatus)

  override fun run() {
    // Puts the agent path into the logging context on the worker thread while it runs this
    // mailbox; other code on that thread logs without it.
    MDC.put("agent", agent.self.path.toString())
    try { super.run() } finally { MDC.remove("agent") }
  }
}
