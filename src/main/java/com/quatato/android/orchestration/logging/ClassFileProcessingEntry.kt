package com.quatato.android.orchestration.logging

/**
 * Log entries for class file processing.
 *
 */
enum class ClassFileProcessingEntry(override val code: Int, private val msg: String): LogEntry {

    WeaveError(4000, "Error during weave. Check class file processor log file."),

    /**
     * Gradle's logger fills "{}" with the first argument.
     */
    AspectJCompilerArgs(4001, "AspectJ Arguments: {}");

    /**
     * Description with plugin scope and accompanying error code.
     */
    override val message: String
        get() = "Example Orchestration Plugin: $code > $msg"

    override fun toString(): String {
        return "ClassFileProcessingEntry(code=$code, msg='$msg')"
    }

}
