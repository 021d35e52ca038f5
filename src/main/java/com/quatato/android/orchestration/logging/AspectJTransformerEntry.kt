/*
 * Defines the transform's log entries, codes 3000 to 3006, each message putting a fixed plugin
 * prefix and the code before its text; for example NoInputs gives "Example Orchestration Plugin:
 * 3000 > No inputs to transform; nothing is written."
 */
package com.quatato.android.orchestration.logging

/**
 * Log entries for the AspectJ transform.
 *
 */
enum class AspectJTransformerEntry(override val code: Int, private val msg: String): LogEntry {

    /**
     * Codes run one after another from 3000, apart from PluginLogEntry's range, which starts at
     * 1000.
     */
    NoInputs(3000, "No inputs to transform; nothing is written."),
    OutputProviderNull(3001, "No output provider given to the transform."),
    NullReferences(3002, "No referenced inputs given to the transform."),
    NullAndroidBootClassPath(3003, "Android boot class path is not set."),
    NullLogFile(3004, "Class processing log file is not set."),
    NullAspectsFile(3005, "Aspects library not found in the quatato configuration."),
    EnableOrchestrationFalse(3006, "Orchestration disabled for this variant; classes are copied unchanged.");

    /**
     * Description with plugin scope and accompanying error code.
     */
    override val message: String
        get() = "Example Orchestration Plugin: $code > $msg"

}
