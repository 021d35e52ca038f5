package com.quatato.android.orchestration.classprocessing

import java.io.File

/** Directories and jars whose classes are processed. */
class ClassSource(files: List<File>) : List<File> by files

/** Directories and jars that the processed classes refer to. */
class ClassPath(files: List<File>) : List<File> by files

/** The platform's classes, such as the Android boot class path. */
class BootClassPath(files: List<File>) : List<File> by files

/** Compiled aspects that are woven into the classes. */
class BinaryAspects(files: List<File>) : List<File> by files

/** Directory the processed classes are written to. */
class OutputLocation(file: File) : File(file.path)

/** File the processor's log is written to. */
class LogFile(file: File) : File(file.path)

/** A Java version, such as "1.7". */
class JavaTarget(val version: String)

/** Whether only changed inputs are processed. */
class Incremental(val enabled: Boolean)

/**
 * Everything one run of a [ClassFileProcessor] needs.
 */
class ClassFileProcessorArguments(
    val classSource: ClassSource,
    val classPath: ClassPath,
    val bootClassPath: BootClassPath,
    val binaryAspects: BinaryAspects,
    val outputLocation: OutputLocation,
    val logFile: LogFile,
    javaOutputTarget: JavaTarget,
    javaSourceTarget: JavaTarget,
    val incremental: Incremental
) {
    val javaOutputTarget: String = javaOutputTarget.version
    val javaSourceTarget: String = javaSourceTarget.version
}
