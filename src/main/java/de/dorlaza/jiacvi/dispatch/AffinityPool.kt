package de.dorlaza.jiacvi.dispatch

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import net.openhft.affinity.AffinityLock

/**
 * Executor with one queue per worker: a task always runs on the worker its hash selects, so a
 * mailbox stays on one thread. An idle worker spins [idleCpuLevel] (1-10) times 1000 rounds
 * before it parks; with [cpuAffinity] each worker is pinned to a core of its own.
 */
class AffinityPool(
    parallelism: Int,
    threadFactory: ThreadFactory,
    private val idleCpuLevel: Int,
    private val cpuAffinity: Boolean
) : AbstractExecutorService() {

  @Volatile
  private var shutdown = false

  private val workers = List(parallelism) { Worker(threadFactory) }

  init {
    workers.forEach { it.thread.start() }
  }

  private inner class Worker(threadFactory: ThreadFactory) : Runnable {
    val queue = ConcurrentLinkedQueue<Runnable>()
    val thread: Thread = threadFactory.newThread(this)

    override fun run() {
      val lock = if (cpuAffinity) AffinityLock.acquireLock() else null
      try {
        var idle = 0
        while (true) {
          val task = queue.poll()
          if (task != null) {
            idle = 0
            // Like the other pools, a failing task goes to the thread's handler; the worker goes on.
            try { task.run() } catch (e: Throwable) { thread.uncaughtExceptionHandler.uncaughtException(thread, e) }
          } else if (shutdown) {
            return
          } else if (idle++ < idleCpuLevel * 1000) {
            Thread.onSpinWait()
          } else {
            LockSupport.parkNanos(this, 1_000_000)
          }
        }
      } finally {
        lock?.release()
      }
    }
  }

  override fun execute(command: Runnable) {
    if (shutdown) throw RejectedExecutionException("AffinityPool is shut down")
    val worker = workers[(command.hashCode() and Int.MAX_VALUE) % workers.size]
    worker.queue.offer(command)
    LockSupport.unpark(worker.thread)
  }

  override fun shutdown() {
    shutdown = true
    workers.forEach { LockSupport.unpark(it.thread) }
  }

  override fun shutdownNow(): List<Runnable> {
    shutdown()
    return workers.flatMap { w -> generateSequence { w.queue.poll() }.toList() }
  }

  override fun isShutdown() = shutdown

  override fun isTerminated() = shutdown && workers.none { it.thread.isAlive }

  override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
    val deadline = System.nanoTime() + unit.toNanos(timeout)
    for (w in workers) {
      val left = deadline - System.nanoTime()
      if (left > 0) w.thread.join(left / 1_000_000, (left % 1_000_000).toInt())
    }
    return isTerminated
  }
}
