/*
 * Extension functions over Gradle transform inputs that either merge every input directory into
 * one destination or list input jars and directories as files, optionally excluding paths under
 * Quatato/build.
 */
@file:JvmName("AndroidTransformUtility")

package com.quatato.android.orchestration.util

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.TransformInput
import java.io.File

/**
 * With overwrite enabled, a file in a later directory replaces a same-named file copied from an
 * earlier one.
 */
fun Iterable<TransformInput>.copyDirectoryInputsTo(location: File) = this
    .map { it.directoryInputs }
    .flatMap { dirInputs -> dirInputs.map { it.file } }
    .forEach { dir -> dir.copyRecursively(location, overwrite = true) }

fun Iterable<TransformInput>.collectClassPath(): List<File> = flatMap {
    val dirInputs = it.directoryInputs.map { dirInput: DirectoryInput -> dirInput.file }
    val jarInputs = it.jarInputs.map { jarInput: JarInput -> jarInput.file }
    // Within each input, jars come before directories.
    jarInputs + dirInputs
}

// Same as the class path, without anything under a Quatato/build directory
fun Iterable<TransformInput>.collectSource(): List<File> = collectClassPath().filterNot {
    // The pattern matches anywhere in the path, so something like Quatato/buildSrc is excluded
    // too.
    Regex(".*/Quatato/build.*").containsMatchIn(it.path)
}
