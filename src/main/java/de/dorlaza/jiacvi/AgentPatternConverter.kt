/*
 * Log4j pattern converter, registered as a plugin under the keys ag and agent, that writes the
 * agent entry from the event's context data and falls back to the thread name when no such entry
 * exists.
 */
package de.dorlaza.jiacvi

import kotlin.jvm.JvmStatic
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.pattern.ConverterKeys
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter

@Plugin(name = "AgentPatternConverter", category = "Converter")
@ConverterKeys("ag", "agent")
class AgentPatternConverter private constructor(
    options: Array<String>
) : LogEventPatternConverter("agent", "agent") {

    override fun format(event: LogEvent, toAppendTo: StringBuilder) {
        if (event.contextData.containsKey("agent")) {
            toAppendTo.append(event.contextData.getValue<String>("agent"))
        } else {
            toAppendTo.append(event.threadName)
        }
    }

    companion object {
        /**
         * Log4j creates converters through a static newInstance factory, so this companion method
         * is exposed as a JVM static.
         */
        @JvmStatic
        fun newInstance(options: Array<String>): AgentPatternConverter {
            return AgentPatternConverter(options)
        }
    }
}
