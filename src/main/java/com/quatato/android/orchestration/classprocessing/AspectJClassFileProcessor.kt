/*
 * Weaves binary aspects into compiled class files. It builds an ajc command line from
 * ClassFileProcessorArguments and runs a compiler made by the injected factory. Path lists are
 * joined with the platform path separator, and the log file is created before the run. Afterwards
 * the compiler's messages are copied into the processor's holder, and any error-level message
 * there ends the task with a GradleException.
 */
package com.quatato.android.orchestration.classprocessing

import com.quatato.android.orchestration.logging.ClassFileProcessingEntry
import java.io.File
import org.aspectj.bridge.IMessage
import org.aspectj.bridge.IMessageHolder
import org.aspectj.bridge.MessageHandler
import org.aspectj.tools.ajc.Main
import org.gradle.api.GradleException

internal class AspectJClassFileProcessor(
    private val compilerFactory: CompilerFactory<Main> = AspectJCompilerFactory,
    private val compilerMessageHolder: IMessageHolder = MessageHandler()
): ClassFileProcessor {

    override fun process(arguments: ClassFileProcessorArguments) {

        // Joins absolute paths with File.pathSeparator, so /a and /b become "/a:/b" on Unix-like
        // systems and "/a;/b" on Windows.
        fun Iterable<File>.joinPaths(block: (File) -> CharSequence) = map(block).joinToString(separator = File.pathSeparator)

        val aspects = arguments.binaryAspects.joinPaths { it.absolutePath }
        val locations = arguments.classSource.joinPaths { it.absolutePath }
        val log =  arguments.logFile.path
        val javaTarget = arguments.javaOutputTarget
        val destination = arguments.outputLocation.path
        val classPath = arguments.classPath.joinPaths { it.absolutePath }
        val javaSourceTarget = arguments.javaSourceTarget
        val bootClassPath = arguments.bootClassPath.joinPaths { it.absolutePath }

        // Parent directories are made first so that createNewFile does not fail on a missing
        // folder; ajc writes to this file because of the -log option.
        if (!arguments.logFile.exists()) {
            arguments.logFile.parentFile.mkdirs()
            arguments.logFile.createNewFile()
        }

        val ajcArgs: Array<String> = mutableListOf(
            "-aspectpath",
            aspects,
            "-inpath",
            locations,
            "-target",
            javaTarget,
            "-source",
            javaSourceTarget,
            "-d",
            destination,
            "-log",
            log,
            "-classpath",
            classPath,
            "-bootclasspath",
            bootClassPath,
            "-verbose",
            "-showWeaveInfo",
            "-Xlint:ignore"
        ).toTypedArray()

        // Compiler problems are reported through the message holder rather than thrown. With -log,
        // ajc reports only to the compiler's own handler, so its messages are handed on to the holder.
        val compiler = compilerFactory.create()
        compiler.run(ajcArgs, compilerMessageHolder)
        // A null kind with orGreater true asks for messages of every kind, so warnings and info
        // are copied along with errors.
        compiler.messageHandler.getMessages(null, true).forEach { compilerMessageHolder.handleMessage(it) }

        // Errors and anything more severe fail the build, while warnings alone let it continue.
        if (compilerMessageHolder.hasAnyMessage(IMessage.ERROR, true)) {
            throw GradleException(ClassFileProcessingEntry.WeaveError.message)
        }

    }

}
