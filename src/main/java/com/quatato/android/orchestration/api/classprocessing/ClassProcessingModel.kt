/*
 * Class-processing settings held as lazy Gradle properties with defaults: a log file under the
 * orchestration directory, Java 1.7 source and output targets, main-configuration processing on
 * and test-configuration processing off.
 */
package com.quatato.android.orchestration.api.classprocessing

import java.io.File

import javax.inject.Inject

import org.gradle.api.JavaVersion
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory

/**
 * Class processing model.
 */
open class ClassProcessingModel @Inject constructor(
        objectFactory: ObjectFactory,
        orchestrationDirectory: DirectoryProperty) {
    /**
     * Mapped from the directory property, so the path follows it; with the default
     * build/orchestration directory it is build/orchestration/classprocessing-log.log.
     */
    val logfile = objectFactory.fileProperty().apply {
        this.set(orchestrationDirectory.map { it.file("classprocessing-log.log") })
    }

    val javaSourceTarget = objectFactory.property(JavaVersion::class.java).apply {
        set(JavaVersion.VERSION_1_7)
    }

    val javaOutputTarget = objectFactory.property(JavaVersion::class.java).apply {
        set(JavaVersion.VERSION_1_7)
    }

    val processMainConfiguration = objectFactory.property(Boolean::class.java).apply {
        set(true)
    }

    val processTestConfiguration = objectFactory.property(Boolean::class.java).apply {
        set(false)
    }

    /**
     * No default here; the plugin sets it to a provider of the Android boot classpath, and
     * internal limits it to this module's Kotlin code.
     */
    internal val androidBootClassPath = objectFactory.listProperty(File::class.java)

    companion object {
        // Nested under the quatato extension; the plugin looks it up by this name.
        const val NAME = "classProcessing"
    }
}
