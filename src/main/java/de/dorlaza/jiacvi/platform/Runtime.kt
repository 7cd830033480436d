package de.dorlaza.jiacvi.platform

import org.apache.logging.log4j.LogManager

/**
 * Installs a shutdown hook which runs the given function before the JVM exits
 * and then shuts down logging.
 * */
@Suppress("NOTHING_TO_INLINE")
internal inline fun installShutdownHook(crossinline function: () -> Unit) {
  // The hook runs on normal exit, System.exit or a termination signal, but not on halt or a forced
  // kill.
  Runtime.getRuntime().addShutdownHook(Thread {
    function()
    // Logging stops last so messages from function are still written.
    LogManager.shutdown()
  })
}

/**
 * Runs the given function in a new thread and then shuts down logging.
 * */
@Suppress("NOTHING_TO_INLINE")
internal inline fun executeShutdownHook(crossinline function: () -> Unit) {
  // The thread runs asynchronously, so this returns before function completes.
  Thread {
    function()
    LogManager.shutdown()
  }.start()
}

/** System.exit() */
@Suppress("NOTHING_TO_INLINE")
internal inline fun systemExit(status: Int) {
  // This runs installed shutdown hooks and does not return.
  System.exit(status)
}

/** System.currentTimeMillis() */
@Suppress("NOTHING_TO_INLINE")
internal inline fun currentTimeMillis(): Long {
  return System.currentTimeMillis()
}

/** Thread.sleep() */
@Suppress("NOTHING_TO_INLINE")
internal inline fun sleep(millis: Long) {
  Thread.sleep(millis)
}

/** Shall return the current thread Id */
@Suppress("NOTHING_TO_INLINE")
internal inline fun currentThread(): Long {
  // The id is unique only while the thread is alive and may be reused afterwards.
  return Thread.currentThread().id
}
