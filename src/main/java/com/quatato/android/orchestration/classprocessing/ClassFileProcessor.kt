package com.quatato.android.orchestration.classprocessing

/**
 * Processes class files as its arguments describe, writing the results to their output location.
 */
interface ClassFileProcessor {
    fun process(arguments: ClassFileProcessorArguments)
}
