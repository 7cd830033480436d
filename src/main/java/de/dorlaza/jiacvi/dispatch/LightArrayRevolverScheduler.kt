package de.dorlaza.jiacvi.dispatch

import com.typesafe.config.Config
import java.time.Duration
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.LockSupport
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Timer wheel driven by one thread. The wheel has `ticks-per-wheel` buckets, one passed every
 * `tick-duration`; a task sits in the bucket of its deadline for as many rounds as it lies ahead.
 * Due tasks run on the timer thread when `inline`, otherwise on the [dispatcher].
 */
class LightArrayRevolverScheduler(config: Config, private val dispatcher: Dispatcher) : Scheduler {

  private val log: Logger = LoggerFactory.getLogger(LightArrayRevolverScheduler::class.java)
  private val tickNanos = config.getDuration("tick-duration").toNanos()
  private val wheel = Array(config.getInt("ticks-per-wheel")) { ArrayDeque<Task>() }
  private val pending = ConcurrentLinkedQueue<Task>()
  private val start = System.nanoTime()

  @Volatile
  private var closed = false

  private val timer = Thread(::loop, "jiacvi-scheduler").apply {
    isDaemon = true
    start()
  }

  private inner class Task(var deadline: Long, val interval: Long, val runnable: Runnable, val inline: Boolean) : Cancellable {
    @Volatile
    var cancelled = false
    var rounds = 0L

    override fun cancel() {
      cancelled = true
    }

    // A failing task is logged wherever it runs, on the timer thread or on the dispatcher.
    fun runLogged() = try { runnable.run() } catch (e: Exception) { log.error("Scheduled task failed", e) }
  }

  private fun add(initialDelay: Duration, interval: Duration, runnable: Runnable, inline: Boolean): Cancellable {
    if (closed) throw SchedulerException("Scheduler is closed")
    return Task(System.nanoTime() - start + initialDelay.toNanos(), interval.toNanos(), runnable, inline)
        .also { pending.offer(it) }
  }

  override fun schedule(initialDelay: Duration, interval: Duration, runnable: Runnable, inline: Boolean) =
      add(initialDelay, interval, runnable, inline)

  override fun scheduleOnce(delay: Duration, runnable: Runnable, inline: Boolean) =
      add(delay, Duration.ZERO, runnable, inline)

  override fun close() {
    closed = true
    LockSupport.unpark(timer)
    if (Thread.currentThread() != timer) timer.join()
  }

  private fun loop() {
    var tick = 0L
    while (!closed) {
      val wait = (tick + 1) * tickNanos - (System.nanoTime() - start)
      if (wait > 0) {
        LockSupport.parkNanos(this, wait)
        continue
      }
      tick++
      while (true) {
        val task = pending.poll() ?: break
        // A task already due goes into the current bucket.
        val due = maxOf((task.deadline + tickNanos - 1) / tickNanos, tick)
        task.rounds = (due - tick) / wheel.size
        wheel[(due % wheel.size).toInt()].add(task)
      }
      val bucket = wheel[(tick % wheel.size).toInt()]
      repeat(bucket.size) {
        val task = bucket.poll()
        when {
          task.cancelled -> Unit
          task.rounds > 0 -> bucket.add(task.also { it.rounds-- })
          else -> run(task)
        }
      }
    }
  }

  private fun run(task: Task) {
    try {
      if (task.inline) task.runLogged() else dispatcher.execute { task.runLogged() }
    } catch (e: Exception) {
      // A task the dispatcher rejects must not stop the timer.
      log.error("Scheduled task failed", e)
    }
    if (task.interval > 0 && !task.cancelled) {
      task.deadline += task.interval
      pending.offer(task)
    }
  }
}
