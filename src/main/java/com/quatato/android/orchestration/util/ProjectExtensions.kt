package com.quatato.android.orchestration.util

import com.android.build.gradle.BaseExtension
import com.android.build.gradle.api.AndroidBasePlugin
import com.quatato.android.orchestration.api.OrchestrationModel
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware

/**
 * The Android plugin's "android" extension, which registers transforms and gives the boot class
 * path; null when no Android plugin has created it.
 */
val Project.androidExtension: BaseExtension?
    get() = extensions.findByName("android") as? BaseExtension

/**
 * True once any Android Gradle plugin (application, library, ...) is applied.
 */
val Project.androidPluginApplied: Boolean
    get() = plugins.hasPlugin(AndroidBasePlugin::class.java)

/**
 * The model registered as [name] under the plugin's "quatato" extension.
 */
inline fun <reified T> Project.getNestedExtension(name: String): T =
    (extensions.getByName(OrchestrationModel.NAME) as ExtensionAware).extensions.getByName(name) as T
