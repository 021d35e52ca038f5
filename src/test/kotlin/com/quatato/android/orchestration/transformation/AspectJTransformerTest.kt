/*
 * Runs the registered AspectJ transform over a copy of example/app through ExampleHost and checks
 * the output folder. Weaving gives woven classes and the aspects jar, and a disabled or excluded
 * variant gives byte-identical copies. An ajc error gives a GradleException, and having no inputs
 * leaves the earlier output untouched. The SDK copy and the aspects jar are built once before all
 * tests, and each test builds its own project in the temp directory.
 */
package com.quatato.android.orchestration.transformation

import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.quatato.android.orchestration.example.ExampleHost
import com.quatato.android.orchestration.example.HostContext
import com.quatato.android.orchestration.example.HostOutputProvider
import com.quatato.android.orchestration.logging.ClassFileProcessingEntry
import java.io.File
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * The transform as the plugin registers it, run by the example's host as the Android build would.
 */
class AspectJTransformerTest {
    companion object {
        /**
         * Absolute, so the path does not depend on which directory resolves it.
         */
        private val aspectsJar = File("target/stubs/android-aspects-1.0.0.jar").absoluteFile

        @JvmStatic
        @BeforeAll
        fun host() {
            ExampleHost.prepareAndroidSdk(File("stubs/android-sdk"), File("target/android-sdk"))
            ExampleHost.buildAspects(File("stubs/android-aspects"), aspectsJar)
        }
    }

    @TempDir
    lateinit var dir: File

    private val greeter = "com/quatato/example/Greeter.class"

    /** Builds a copy of example/app with [settings] added, and gives the transform's output folder. */
    private fun transform(settings: String = "", variant: String = "debug", subprojects: List<File> = emptyList()): File {
        File("example/app/src").copyRecursively(File(dir, "src"))
        // Settings are appended to the example's build.gradle, so they run after its own
        // configuration.
        File(dir, "build.gradle").writeText(File("example/app/build.gradle").readText() + settings)
        val project = ExampleHost.evaluate(dir, aspectsJar)
        ExampleHost.compile(dir, File(dir, "javac"))
        // single() expects exactly one registered transform; the aspectjrt jar is the only
        // referenced library.
        return ExampleHost.runTransforms(project, variant, File(dir, "javac"), listOf(ExampleHost.aspectjRuntime()), subprojects).values.single()
    }

    @Test
    fun `weaves the aspects jar into the classes`() {
        val output = transform()
        // ISO_8859_1 maps every byte to one character, so the class file can be searched for the
        // aspect's internal name, which appears only once the class is woven.
        assertTrue("com/quatato/android/aspects/MethodTraceAspect" in File(output, "classes/$greeter").readText(Charsets.ISO_8859_1))
        assertArrayEquals(aspectsJar.readBytes(), File(output, "jars.jar").readBytes())
        // The log file at its default path records ajc's weave messages.
        assertTrue(File(dir, "build/orchestration/classprocessing-log.log").readText().contains("advised by before advice"))
    }

    @Test
    fun `copies the classes and subproject jars unchanged when disabled or for a variant the flags exclude`() {
        // The cases are: orchestration disabled; a unit test variant, whose processing is off by
        // default; and release with main processing off.
        for ((settings, variant) in listOf(
                "quatato { enabled = false }" to "debug",
                "" to "debugUnitTest",
                "quatato.classProcessing.processMainConfiguration = false" to "release")) {
            val output = transform("\n$settings\n", variant, listOf(aspectsJar))
            assertArrayEquals(File(dir, "javac/$greeter").readBytes(), File(output, "classes/$greeter").readBytes(), settings)
            assertArrayEquals(aspectsJar.readBytes(), File(output, aspectsJar.name).readBytes(), settings)
            // Clears the temp dir, so the next case starts from a fresh copy.
            dir.listFiles()!!.forEach { it.deleteRecursively() }
        }
    }

    @Test
    fun `an ajc error fails with the weave error`() {
        val failure = assertThrows<GradleException> {
            // Source target 1.8 against the default output target of 1.7 makes ajc fail.
            transform("\nquatato { classProcessing { javaSourceTarget = JavaVersion.VERSION_1_8 } }\n")
        }
        assertEquals(ClassFileProcessingEntry.WeaveError.message, failure.message)
        // No woven class is left in the transform's output.
        assertFalse(File(dir, "build/intermediates/transforms/QuatatoOrchestrationAspectJTransformer/debug/classes/$greeter").exists())
    }

    @Test
    fun `no inputs only warns and leaves the earlier output`() {
        File(dir, "build.gradle").writeText(File("example/app/build.gradle").readText())
        val project = ExampleHost.evaluate(dir, aspectsJar)
        // The invocation gets an output provider but no inputs, so the file placed there
        // beforehand must survive.
        val earlier = File(dir, "out/classes/Earlier.class").apply { parentFile.mkdirs(); writeText("earlier") }
        (project.extensions.getByName("android") as BaseExtension).transforms.single()
            .transform(TransformInvocationBuilder(HostContext(project, "debug")).addOutputProvider(HostOutputProvider(File(dir, "out"))).build())
        assertEquals("earlier", earlier.readText())
    }
}
