/*
 * Builds a worker pool from configuration and hands mailboxes and plain tasks to it. Pool size is
 * the processor count times a factor, rounded up and clamped to configured bounds, and the type
 * setting picks a fork-join pool, an affinity pool or a fixed pool. Each accepted submission calls
 * the optional count hook. A rejected mailbox gets one retry before it is set idle and the error
 * is rethrown.
 */
package de.dorlaza.jiacvi.dispatch

import com.typesafe.config.Config
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.RejectedExecutionException
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DefaultDispatcher internal constructor(
    config: Config) : BaseDispatcher(config) {
  private val log: Logger = LoggerFactory.getLogger(DefaultDispatcher::class.java)

  internal val executorService: ExecutorService
  var count: (() -> Unit)? = null

  init {
    // Example: a factor of 3.0 on 4 processors gives ceil(12.0) = 12, which is raised to the
    // minimum and then capped at the maximum. Because the cap is applied last, the maximum wins if
    // the minimum exceeds it.
    val maxParallelism = config.getInt("parallelism-max")
    val parallelism = min(
        max(
            ceil(config.getDouble("parallelism-factor") * Runtime.getRuntime().availableProcessors()).toInt(),
            config.getInt("parallelism-min")),
        maxParallelism)
    // Any other type value, including an unknown one, falls back to a fixed thread pool.
    when (config.getString("type")) {
      "fork-join" ->
        executorService = ForkJoinPool(parallelism)
      "affinity-pool" ->
        executorService = AffinityPool(
            parallelism,
            Executors.defaultThreadFactory(),
            config.getInt("idle-cpu-level"),
            config.getBoolean("cpu-affinity"))
      else ->
        executorService = Executors.newFixedThreadPool(parallelism, Executors.defaultThreadFactory())
    }
    log.debug("Starting dispatcher with: {}", executorService)
  }

  override fun execute(receiver: Mailbox): Boolean {
    try {
      executorService.execute(receiver)
      count?.invoke()
    } catch (e: RejectedExecutionException) {
      // retry once before giving up
      try {
        executorService.execute(receiver)
        count?.invoke()
      } catch (e: RejectedExecutionException) {
        log.error("Execution was rejected twice!")
        receiver.setAsIdle()
        throw e
      }
    }

    return true
  }

  override fun execute(f: Runnable) {
    executorService.execute(f)
    count?.invoke()
  }

  override fun shutdown() {
    executorService.shutdown()
  }

}
