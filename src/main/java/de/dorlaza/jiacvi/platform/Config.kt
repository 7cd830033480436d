package de.dorlaza.jiacvi.platform

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import java.time.Duration

/** Create duration from Milliseconds */
@Suppress("NOTHING_TO_INLINE")
internal inline fun ofMillis(millis: Long): Duration = Duration.ofMillis(millis)

/** Create an empty configuration. Should always be used instead of ConfigFactory on Concrete Platforms */
fun emptyConfig(): Config = ConfigFactory.empty()

/** Create default configuration, could be read from classpath. Should always be used instead of ConfigFactory on concrete platforms */
fun defaultConfig(): Config {
  // ConfigFactory.load reads this classpath resource, lets system properties override it and falls
  // back to reference.conf.
  return ConfigFactory.load("jiacvi.conf")
}

/** Read configuration from path/url */
fun readConfig(path: String): Config {
  // The argument is taken as a classpath resource basename and goes through the same override and
  // fallback as defaultConfig.
  return ConfigFactory.load(path)
}
