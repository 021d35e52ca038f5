/*
 * Constants shared by the plugin: its name and version, the dependency notations it adds to
 * projects, the minimum Gradle version it accepts and the repository it registers.
 */
package com.quatato.android.orchestration

import java.net.URI

import org.gradle.util.GradleVersion

object OrchestrationConstants {
    const val PLUGIN_VERSION = "1.0.1"
    const val PLUGIN_NAME = "Quatato Orchestration"
    const val ANDROID_ASPECTS_DEPENDENCY_NOTATION = "com.quatato.android:android-aspects:1.0.0"
    const val ASPECTJ_RUNTIME_DEPENDENCY_NOTATION = "org.aspectj:aspectjrt:1.9.2"
    internal val PLUGIN_GRADLE_VERSION: GradleVersion = GradleVersion.version("5.2.1")
    internal val ANDROID_ASPECTS_REPOSITORY: URI = URI("https://maven-repo.example/public/repositories/test-repo")
}
