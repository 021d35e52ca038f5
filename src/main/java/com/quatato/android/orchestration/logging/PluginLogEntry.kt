/*
 * Defines the log entries for applying the plugin, codes 1000 to 1007, whose message puts the
 * plugin scope and the code before each text.
 */
package com.quatato.android.orchestration.logging

/**
 * Log entries for applying the plugin to a project.
 *
 */
enum class PluginLogEntry(override val code: Int, private val msg: String): LogEntry {

    VersionMessage(1000, "Plugin version {}"),
    Applied(1001, "Applied to project {}"),
    /**
     * The two placeholders are filled in order, current version first: with the arguments 6.0 and
     * 7.0 the message reads "Example Orchestration Plugin: 1002 > Gradle version 6.0 is older than
     * the required 7.0".
     */
    InvalidGradleVersion(1002, "Gradle version {} is older than the required {}"),
    AndroidNotApplied(1003, "Android Gradle Plugin is not applied; apply it before this plugin."),
    AndroidExtensionNotFound(1004, "Android extension not found; the transform cannot be registered."),
    AspectJTransformAdded(1005, "AspectJ transform registered with the Android plugin."),
    GradleExtensionAwareNull(1006, "Orchestration extension is not extension aware."),
    AppliedExtension(1007, "Orchestration extension created.");

    /**
     * Description with plugin scope and accompanying error code.
     */
    override val message: String
        get() = "Example Orchestration Plugin: $code > $msg"

}
