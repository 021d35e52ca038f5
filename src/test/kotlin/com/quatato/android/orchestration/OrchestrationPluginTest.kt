/*
 * Applies the plugin to ProjectBuilder projects and checks what it adds: the models' defaults, the
 * hidden quatato configuration with its default aspects dependency, the aspectjrt runtime
 * dependency and a single AspectJ transform. It also checks that applying the plugin without the
 * Android plugin fails, and that a build script run through ExampleHost.evaluate overrides every
 * setting and the aspects library. The settings and quatatoDependencies helpers turn the project's
 * state into plain lists, so each test compares it in one assertion.
 */
package com.quatato.android.orchestration

import com.android.build.gradle.BaseExtension
import com.quatato.android.orchestration.api.OrchestrationModel
import com.quatato.android.orchestration.api.classprocessing.ClassProcessingModel
import com.quatato.android.orchestration.api.resources.ResourceModel
import com.quatato.android.orchestration.example.ExampleHost
import com.quatato.android.orchestration.transformation.AspectJTransformer
import com.quatato.android.orchestration.util.getNestedExtension
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.JavaVersion
import org.gradle.api.Project
import org.gradle.api.internal.artifacts.configurations.ConfigurationInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class OrchestrationPluginTest {
    @TempDir
    lateinit var dir: File

    /** What a build script can set, in the order of the quatato block, files relative to the project. */
    private fun Project.settings(): List<Any> {
        val classProcessing = getNestedExtension<ClassProcessingModel>(ClassProcessingModel.NAME)
        // Values come back in a fixed order: the enabled flag, the source and output targets, the
        // main and test flags, the log file, then the resources directory. Paths are relative to
        // the temp dir, so the expected lists need no absolute paths.
        return listOf((extensions.getByName(OrchestrationModel.NAME) as OrchestrationModel).enabled.get(),
            classProcessing.javaSourceTarget.get(), classProcessing.javaOutputTarget.get(),
            classProcessing.processMainConfiguration.get(), classProcessing.processTestConfiguration.get(),
            classProcessing.logfile.get().asFile.relativeTo(dir).path,
            getNestedExtension<ResourceModel>(ResourceModel.NAME).buildDirectory.get().asFile.relativeTo(dir).path)
    }

    private fun Project.quatatoDependencies(): List<String> {
        val quatato = configurations.getByName("quatato")
        // What resolving would do, without reaching any repository.
        (quatato as ConfigurationInternal).runDependencyActions()
        // Each dependency becomes group:name:version, so the expected values are plain strings.
        return quatato.allDependencies.map { "${it.group}:${it.name}:${it.version}" }
    }

    @Test
    fun `applied by id after the Android plugin it adds the models, configuration, runtime and transform`() {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("com.android.application")
        // The Android plugin goes first; the next test shows that applying this plugin alone
        // fails.
        project.pluginManager.apply("com.quatato.android.orchestration")
        // The defaults are: enabled, both targets Java 1.7, main classes processed, test classes
        // not, and the log and resources under build/orchestration.
        assertEquals(listOf(true, JavaVersion.VERSION_1_7, JavaVersion.VERSION_1_7, true, false,
            "build/orchestration/classprocessing-log.log", "build/orchestration/resources"), project.settings())
        assertFalse(project.configurations.getByName("quatato").isVisible)
        assertEquals(listOf("com.quatato.android:android-aspects:1.0.0"), project.quatatoDependencies())
        assertTrue(project.configurations.getByName("runtimeOnly").dependencies
            .any { "${it.group}:${it.name}:${it.version}" == "org.aspectj:aspectjrt:1.9.2" })
        // single() also fails if no transform, or more than one, is registered.
        assertTrue((project.extensions.getByName("android") as BaseExtension).transforms.single() is AspectJTransformer)
    }

    @Test
    fun `applied without the Android plugin the build fails`() {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        val failure = assertThrows<GradleException> { project.pluginManager.apply("com.quatato.android.orchestration") }
        // The expected message may sit on any cause in the chain, so the message of every cause is
        // collected, and the list is shown if the assertion fails.
        val messages = generateSequence(failure as Throwable) { it.cause }.map { it.message }.toList()
        assertTrue("Android Gradle Plugin required for Quatato Orchestration." in messages, messages.toString())
    }

    @Test
    fun `a build script configures the models and replaces the aspects library`() {
        // Every setting gets a value other than its default, and buildDir is changed after the
        // plugin is applied.
        File(dir, "build.gradle").writeText("""
            apply plugin: 'com.android.application'
            apply plugin: 'com.quatato.android.orchestration'
            buildDir = 'out'
            quatato {
                enabled = false
                classProcessing {
                    javaSourceTarget = JavaVersion.VERSION_1_8
                    javaOutputTarget = JavaVersion.VERSION_1_9
                    processMainConfiguration = false
                    processTestConfiguration = true
                    logfile = file('weave.log')
                }
            }
            dependencies { quatato 'org.example:my-aspects:2.0' }
        """.trimIndent())
        // The script never reads aspectsJar, so any file will do.
        val project = ExampleHost.evaluate(dir, File("unused.jar"))
        // The resources default follows the build directory set after the plugin was applied.
        assertEquals(listOf(false, JavaVersion.VERSION_1_8, JavaVersion.VERSION_1_9, false, true,
            "weave.log", "out/orchestration/resources"), project.settings())
        // Declaring a quatato dependency leaves only that dependency: the default aspects library
        // is not added beside it.
        assertEquals(listOf("org.example:my-aspects:2.0"), project.quatatoDependencies())
    }
}
