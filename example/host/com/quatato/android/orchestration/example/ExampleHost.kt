package com.quatato.android.orchestration.example

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import java.io.File
import java.net.JarURLConnection
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import kotlin.system.exitProcess
import org.aspectj.bridge.IMessage
import org.aspectj.bridge.MessageHandler
import org.aspectj.tools.ajc.Main
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.gradle.internal.logging.sink.OutputEventRenderer
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.testfixtures.ProjectBuilder
import org.slf4j.LoggerFactory

/**
 * Stands in for Gradle's launcher and the Android build's compile and transform tasks, so that a
 * build script applying the Android plugin and this plugin runs on the real Gradle core
 * (ProjectBuilder) and the real Android plugin. It holds none of the plugin's logic.
 */
object ExampleHost {

    /**
     * Copies the SDK stand-in (stubs/android-sdk) to [target], adds the platform's android.jar made
     * from this JDK's java.base and an empty core-lambda-stubs.jar, and points the Android plugin at
     * the copy, so that it never tries a download.
     */
    fun prepareAndroidSdk(stub: File, target: File) {
        target.deleteRecursively()
        stub.copyRecursively(target)
        val javaBase = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules/java.base")
        JarOutputStream(File(target, "platforms/android-33/android.jar").outputStream()).use { jar ->
            Files.walk(javaBase.resolve("java")).filter { Files.isRegularFile(it) }.forEach {
                jar.putNextEntry(JarEntry(javaBase.relativize(it).toString()))
                Files.copy(it, jar)
            }
        }
        JarOutputStream(File(target, "build-tools/30.0.3/core-lambda-stubs.jar").outputStream()).close()
        System.setProperty("android.home", target.absolutePath)
    }

    /**
     * The aspectjrt jar on this JVM's class path: the app's runtime library that the plugin adds.
     */
    fun aspectjRuntime(): File = javaClass.classLoader.getResources("org/aspectj/lang/JoinPoint.class").toList()
        .map { File((it.openConnection() as JarURLConnection).jarFileURL.toURI()) }
        .first { it.name.startsWith("aspectjrt") }

    /**
     * Compiles the aspects stand-in's sources with ajc into [jar].
     */
    fun buildAspects(sources: File, jar: File) {
        val files = sources.walk().filter { it.extension == "java" }.map { it.path }.toList()
        val holder = MessageHandler()
        jar.parentFile.mkdirs()
        Main().run(arrayOf("-1.8", "-g", "-classpath", aspectjRuntime().path, "-outjar", jar.path) + files, holder)
        check(!holder.hasAnyMessage(IMessage.ERROR, true)) { "ajc failed: ${holder.getMessages(IMessage.ERROR, true).toList()}" }
    }

    /**
     * Builds [projectDir] as a Gradle project and applies its build.gradle, as Gradle would.
     * The build script finds the aspects jar as the property aspectsJar.
     */
    fun evaluate(projectDir: File, aspectsJar: File): Project =
        ProjectBuilder.builder().withProjectDir(projectDir).withName(projectDir.name)
            .withGradleUserHomeDir(File(projectDir, "build/gradle-user-home")).build().also {
            it.extensions.extraProperties.set("aspectsJar", aspectsJar)
            it.apply(mapOf("from" to File(projectDir, "build.gradle")))
        }

    /**
     * Compiles the project's src/main/java to Java 8 bytecode in [classes], as the Android build's
     * compile step would.
     */
    fun compile(projectDir: File, classes: File) {
        val sources = File(projectDir, "src/main/java").walk().filter { it.extension == "java" }.map { it.path }.toList()
        val status = ToolProvider.getSystemJavaCompiler()
            .run(null, null, null, "--release", "8", "-d", classes.path, *sources.toTypedArray())
        check(status == 0) { "javac failed on ${projectDir}" }
    }

    /**
     * Runs each transform registered on android for [variant], as the Android build's transform
     * task does: [classes] as the project's directory input, [subprojects] as its jar inputs,
     * [libraries] as referenced jars. Gives each transform's output folder.
     */
    fun runTransforms(project: Project, variant: String, classes: File, libraries: List<File>,
                      subprojects: List<File> = emptyList()): Map<Transform, File> {
        val android = project.extensions.getByName("android") as BaseExtension
        return android.transforms.associateWith { transform ->
            val output = File(project.buildDir, "intermediates/transforms/${transform.name}/$variant")
            transform.transform(TransformInvocationBuilder(HostContext(project, variant))
                .addInputs(listOf(HostInput(directories = listOf(HostContent(classes, QualifiedContent.Scope.PROJECT)),
                                            jars = subprojects.map { HostContent(it, QualifiedContent.Scope.SUB_PROJECTS) })))
                .addReferencedInputs(listOf(HostInput(jars = libraries.map { HostContent(it, QualifiedContent.Scope.EXTERNAL_LIBRARIES) })))
                .addOutputProvider(HostOutputProvider(output))
                .build())
            output
        }
    }

    /**
     * Sets Gradle's log level to debug, as `gradle --debug` would.
     */
    fun debugLogging() {
        val context = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        context.level = LogLevel.DEBUG
        (context.outputEventListener as OutputEventRenderer).configure(LogLevel.DEBUG)
    }
}

/**
 * The transform's context: the variant being built, in [project].
 */
class HostContext(private val project: Project, private val variant: String) : Context {
    override fun getVariantName() = variant
    override fun getPath() = project.path
    override fun getProjectName() = project.name
    override fun getTemporaryDir() = File(project.buildDir, "tmp/transform")
    override fun getLogging() = null
    override fun getWorkerExecutor() = null
}

/**
 * One input of the transform: directories and jars.
 */
class HostInput(private val directories: Collection<DirectoryInput> = emptyList(),
                private val jars: Collection<JarInput> = emptyList()) : TransformInput {
    override fun getDirectoryInputs() = directories
    override fun getJarInputs() = jars
}

/**
 * A directory or jar of classes, of one scope, unchanged since the last build.
 */
class HostContent(private val file: File, private val scope: QualifiedContent.Scope) : DirectoryInput, JarInput {
    override fun getName() = file.nameWithoutExtension
    override fun getFile() = file
    override fun getContentTypes() = setOf<QualifiedContent.ContentType>(QualifiedContent.DefaultContentType.CLASSES)
    override fun getScopes() = mutableSetOf(scope)
    override fun getChangedFiles() = emptyMap<File, Status>()
    override fun getStatus() = Status.NOTCHANGED
}

/**
 * Puts content NAME at [root]/NAME, or [root]/NAME.jar for a jar.
 */
class HostOutputProvider(private val root: File) : TransformOutputProvider {
    override fun deleteAll() {
        root.deleteRecursively()
    }

    override fun getContentLocation(name: String, types: MutableSet<QualifiedContent.ContentType>,
                                    scopes: MutableSet<in QualifiedContent.Scope>, format: Format) =
        File(root, if (format == Format.JAR) "$name.jar" else name)
}

/**
 * `example/run [PROJECT_DIR] [VARIANT] [--debug]`: builds PROJECT_DIR (default example/app) and runs
 * its transforms for VARIANT (default debug), printing each file they write.
 */
fun main(args: Array<String>) {
    val positional = args.filter { it != "--debug" }
    val projectDir = File(positional.getOrElse(0) { "example/app" }).absoluteFile
    val variant = positional.getOrElse(1) { "debug" }
    val status = try {
        ExampleHost.prepareAndroidSdk(File("stubs/android-sdk"), File("target/android-sdk"))
        val aspectsJar = File("target/stubs/android-aspects-1.0.0.jar").absoluteFile
        ExampleHost.buildAspects(File("stubs/android-aspects"), aspectsJar)
        val project = ExampleHost.evaluate(projectDir, aspectsJar)
        if ("--debug" in args) ExampleHost.debugLogging()
        val classes = File(project.buildDir, "intermediates/javac/$variant/classes")
        ExampleHost.compile(projectDir, classes)
        ExampleHost.runTransforms(project, variant, classes, listOf(ExampleHost.aspectjRuntime())).forEach { (transform, output) ->
            println("${transform.name} ($variant):")
            output.walk().filter { it.isFile }.forEach { println("  $it") }
        }
        0
    } catch (failure: Throwable) {
        generateSequence(failure) { it.cause }.forEach { System.err.println(it.message) }
        1
    }
    exitProcess(status)
}
