package com.quatato.android.orchestration.classprocessing

import com.quatato.android.orchestration.example.ExampleHost
import com.quatato.android.orchestration.logging.ClassFileProcessingEntry
import java.io.File
import java.lang.reflect.Proxy
import org.aspectj.bridge.IMessageHolder
import org.aspectj.tools.ajc.Main
import org.gradle.api.GradleException
import org.gradle.api.logging.Logger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AspectJClassFileProcessorTest {
    @TempDir
    lateinit var dir: File

    private fun process(sourceTarget: String): File {
        val classes = File(dir, "classes")
        ExampleHost.compile(File("example/app"), classes)
        val aspects = File(dir, "android-aspects.jar")
        ExampleHost.buildAspects(File("stubs/android-aspects"), aspects)
        val output = File(dir, "woven")
        AspectJClassFileProcessor().process(ClassFileProcessorArguments(
            classSource = ClassSource(listOf(classes)),
            classPath = ClassPath(listOf(ExampleHost.aspectjRuntime())),
            bootClassPath = BootClassPath(listOf(File(System.getProperty("java.home"), "lib/jrt-fs.jar"))),
            binaryAspects = BinaryAspects(listOf(aspects)),
            outputLocation = OutputLocation(output),
            logFile = LogFile(File(dir, "logs/ajc.log")),
            javaOutputTarget = JavaTarget("1.7"),
            javaSourceTarget = JavaTarget(sourceTarget),
            incremental = Incremental(false)))
        return output
    }

    @Test
    fun `weaves the aspects into the classes and logs to the log file`() {
        val woven = File(process("1.7"), "com/quatato/example/Greeter.class").readBytes().toString(Charsets.ISO_8859_1)
        assertTrue("com/quatato/android/aspects/MethodTraceAspect" in woven)
        assertTrue(File(dir, "logs/ajc.log").readText().contains("advised by before advice"))
    }

    @Test
    fun `an ajc error fails the build`() {
        val failure = assertThrows<GradleException> { process("1.8") }
        assertEquals(ClassFileProcessingEntry.WeaveError.message, failure.message)
        assertFalse(File(dir, "woven/com/quatato/example/Greeter.class").exists())
    }

    @Test
    fun `debug log puts each option on a line with its value, then runs ajc`() {
        val logged = mutableListOf<Any?>()
        val log = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Logger::class.java)) { _, method, args ->
            if (method.name == "isDebugEnabled") true else { logged += args?.toList(); null }
        } as Logger
        var ran: Array<out String>? = null
        val ajc = object : Main() {
            override fun run(args: Array<out String>?, holder: IMessageHolder?) { ran = args }
        }
        val args = arrayOf("-d", "out", "-verbose", "-log", "ajc.log", "in.jar")
        ArgumentLoggingMainDecorator(ajc, log).run(args, null)
        val n = System.lineSeparator()
        assertEquals(listOf(listOf(ClassFileProcessingEntry.AspectJCompilerArgs.message, "-d out$n-verbose$n-log ajc.log$n")), logged)
        assertEquals(args.toList(), ran?.toList())
    }
}
