/*
 * Checks that ArgumentLoggingMainDecorator logs ajc's options at debug level and then passes the
 * unchanged arguments to the wrapped Main.
 */
package com.quatato.android.orchestration.classprocessing

import com.quatato.android.orchestration.logging.ClassFileProcessingEntry
import java.lang.reflect.Proxy
import org.aspectj.bridge.IMessageHolder
import org.aspectj.tools.ajc.Main
import org.gradle.api.logging.Logger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The wrapper that AspectJCompilerFactory puts around ajc; the processor's weaving and ajc errors
 * are tested through the transform, in AspectJTransformerTest.
 */
class ArgumentLoggingMainDecoratorTest {
    @Test
    fun `debug log puts each option on a line with its value, then runs ajc`() {
        val logged = mutableListOf<Any?>()
        // A proxy logger that reports debug as enabled and records the arguments of every other
        // call.
        val log = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Logger::class.java)) { _, method, args ->
            if (method.name == "isDebugEnabled") true else { logged += args?.toList(); null }
        } as Logger
        var ran: Array<out String>? = null
        // Records the arguments instead of compiling.
        val ajc = object : Main() {
            override fun run(args: Array<out String>?, holder: IMessageHolder?) { ran = args }
        }
        val args = arrayOf("-d", "out", "-verbose", "-log", "ajc.log", "in.jar")
        ArgumentLoggingMainDecorator(ajc, log).run(args, null)
        val n = System.lineSeparator()
        // One debug call is expected. In it, each option is joined to a following value that
        // doesn't start with a dash, every line ends in the line separator, and the trailing
        // in.jar is left out.
        assertEquals(listOf(listOf(ClassFileProcessingEntry.AspectJCompilerArgs.message, "-d out$n-verbose$n-log ajc.log$n")), logged)
        assertEquals(args.toList(), ran?.toList())
    }
}
