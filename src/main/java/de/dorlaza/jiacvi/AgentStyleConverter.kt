/*
 * Log4j style converter for the keys as and astyle that renders a nested pattern. When the event's
 * context data carries an agent entry, that output is wrapped in a magenta ANSI sequence and a
 * style reset. Otherwise it is left uncoloured.
 */
package de.dorlaza.jiacvi

import kotlin.jvm.JvmStatic
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.config.Configuration
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.layout.PatternLayout
import org.apache.logging.log4j.core.pattern.AbstractStyleNameConverter
import org.apache.logging.log4j.core.pattern.AnsiEscape
import org.apache.logging.log4j.core.pattern.ConverterKeys
import org.apache.logging.log4j.core.pattern.PatternFormatter

@Plugin(name = "AgentStyleConverter", category = "Converter")
@ConverterKeys("as", "astyle")
class AgentStyleConverter private constructor(
    private val formatters: List<PatternFormatter>,
    private val style: String
) : AbstractStyleNameConverter("as", formatters, style) {

    override fun format(event: LogEvent, toAppendTo: StringBuilder) {
        if (event.contextData.containsKey("agent")) {
            toAppendTo.append(style)
            for (fmt in formatters)
                fmt.format(event, toAppendTo)
            // The reset after the nested output keeps the colour from running into the rest of the
            // log line.
            toAppendTo.append(AnsiEscape.getDefaultStyle())
        } else {
            for (fmt in formatters)
                fmt.format(event, toAppendTo)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(
            config: Configuration,
            options: Array<String>
        ): AgentStyleConverter {
            val parser = PatternLayout.createPatternParser(config)
            // Only the first option is parsed as the nested pattern, so the converter needs at
            // least one option.
            val formatter = parser.parse(options[0])
            val s = AnsiEscape.createSequence("magenta")
            return AgentStyleConverter(formatter, s)
        }
    }
}
