/*
 * Checks the list extensions on transform inputs: the order of the class path and the source, and
 * how directory inputs are merged into one folder.
 */
package com.quatato.android.orchestration.util

import com.android.build.api.transform.QualifiedContent.Scope
import com.quatato.android.orchestration.example.HostContent
import com.quatato.android.orchestration.example.HostInput
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AndroidTransformUtilityTest {
    @TempDir
    lateinit var dir: File

    /**
     * All contents share the PROJECT scope; only their paths matter here.
     */
    private fun content(path: String) = HostContent(File(dir, path), Scope.PROJECT)

    @Test
    fun `class path puts each input's jars before its directories and source leaves out Quatato build folders`() {
        val inputs = listOf(
            HostInput(directories = listOf(content("classes")), jars = listOf(content("lib.jar"))),
            HostInput(directories = listOf(content("Quatato/build/classes")), jars = listOf(content("other.jar"))))
        // Within each input, its jars come before its directories; the class path keeps the
        // Quatato/build folder while the source drops it.
        assertEquals(listOf("lib.jar", "classes", "other.jar", "Quatato/build/classes").map { File(dir, it) },
            inputs.collectClassPath())
        assertEquals(listOf("lib.jar", "classes", "other.jar").map { File(dir, it) }, inputs.collectSource())
    }

    @Test
    fun `a later directory's file overwrites an earlier one's`() {
        File(dir, "first/a/A.class").apply { parentFile.mkdirs() }.writeText("first")
        File(dir, "first/B.class").writeText("only first")
        File(dir, "second/a/A.class").apply { parentFile.mkdirs() }.writeText("second")
        listOf(HostInput(directories = listOf(content("first"))), HostInput(directories = listOf(content("second"))))
            .copyDirectoryInputsTo(File(dir, "out"))
        // Copies run in input order, so second's a/A.class replaces first's, while B.class, found
        // only in first, is kept.
        assertEquals("second", File(dir, "out/a/A.class").readText())
        assertEquals("only first", File(dir, "out/B.class").readText())
    }
}
