package com.quatato.android.orchestration.api

import javax.inject.Inject

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Configuration model for the plugin.
 */
open class OrchestrationModel @Inject constructor(objects: ObjectFactory) {
    companion object {
        /**
         * Extension name in build scripts; the plugin's dependency configuration uses the same
         * string.
         */
        const val NAME = "quatato"
    }

    /**
     * Determines if the plugin is enabled or not. By default this is true.
     */
    val enabled: Property<Boolean> = objects.property(Boolean::class.java).apply {
        set(true)
    }
}
