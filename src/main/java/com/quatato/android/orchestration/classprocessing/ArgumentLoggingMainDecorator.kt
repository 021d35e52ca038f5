/*
 * Wraps an AspectJ compiler so that each run first writes its arguments to the Gradle debug log
 * and then hands the same arguments and message holder to the wrapped instance unchanged. The
 * message handler also comes from the wrapped instance, so callers that read messages after run
 * see the wrapped compiler's results.
 */
package com.quatato.android.orchestration.classprocessing

import com.quatato.android.orchestration.logging.ClassFileProcessingEntry
import org.aspectj.bridge.IMessageHolder
import org.aspectj.bridge.MessageHandler
import org.aspectj.tools.ajc.Main
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

internal class ArgumentLoggingMainDecorator(
    private val decorated: Main,
    private val log: Logger = Logging.getLogger("ArgumentLoggingMainDecorator")
): Main() {

    override fun run(args: Array<out String>?, holder: IMessageHolder?) {

        // The check means the argument text is only built when debug logging is on.
        if (log.isDebugEnabled) {
            log.debug(
                ClassFileProcessingEntry.AspectJCompilerArgs.message,
                args?.serialized()?: "Null Arguments."
            )
        }

        decorated.run(args, holder)

    }

    // The wrapped compiler's handler, which receives ajc's messages when -log is given.
    override fun getMessageHandler(): MessageHandler = decorated.messageHandler

    // One line per option, followed by its value when the next argument is not an option.
    private fun Array<out String>.serialized() = StringBuilder().apply {

        val seq = this@serialized

        seq.forEachIndexed { index, string ->

            val next = if (index + 1 >= seq.size) null else seq[index + 1]

            // An argument not starting with "-" is written only as the value of the option before
            // it, so ["-d", "out", "-verbose"] gives "-d out" and then "-verbose".
            if (string.startsWith("-")) {
                if (next != null && !next.startsWith("-")) {
                    this.append("$string $next").append(System.lineSeparator())
                } else {
                    this.append(string).append(System.lineSeparator())
                }
            }

        }

    }.toString()

}
