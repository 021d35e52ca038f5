/*
 * Acts as an Android Gradle build transform that either weaves project and subproject classes with
 * a binary aspects jar or copies them to the output unchanged. transform first clears earlier
 * outputs and then asks shouldProcessInputs whether the current variant should be woven. When it
 * should, transform gathers the referenced classpath, boot classpath, Java targets, log file and
 * aspects jar from the supplied models. It packs them into ClassFileProcessorArguments and hands
 * these to the ClassFileProcessor, and it also copies the aspects jar to a jar output location.
 */
package com.quatato.android.orchestration.transformation

import com.android.build.api.transform.Context
import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.quatato.android.orchestration.OrchestrationConstants.ANDROID_ASPECTS_DEPENDENCY_NOTATION
import com.quatato.android.orchestration.OrchestrationConstants.PLUGIN_NAME
import com.quatato.android.orchestration.api.OrchestrationModel
import com.quatato.android.orchestration.api.classprocessing.ClassProcessingModel
import com.quatato.android.orchestration.classprocessing.AspectJClassFileProcessor
import com.quatato.android.orchestration.classprocessing.BinaryAspects
import com.quatato.android.orchestration.classprocessing.BootClassPath
import com.quatato.android.orchestration.classprocessing.ClassFileProcessor
import com.quatato.android.orchestration.classprocessing.ClassFileProcessorArguments
import com.quatato.android.orchestration.classprocessing.ClassPath
import com.quatato.android.orchestration.classprocessing.ClassSource
import com.quatato.android.orchestration.classprocessing.Incremental
import com.quatato.android.orchestration.classprocessing.JavaTarget
import com.quatato.android.orchestration.classprocessing.LogFile
import com.quatato.android.orchestration.classprocessing.OutputLocation
import com.quatato.android.orchestration.logging.AspectJTransformerEntry
import com.quatato.android.orchestration.util.collectClassPath
import com.quatato.android.orchestration.util.collectSource
import com.quatato.android.orchestration.util.copyDirectoryInputsTo

import org.gradle.api.GradleException
import org.gradle.api.JavaVersion
import org.gradle.api.file.FileCollection
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.provider.Property

/**
 * Configuration is held in Gradle Property-backed models and read only when transform runs. The
 * processor and logger are constructor parameters with defaults, so another ClassFileProcessor can
 * be supplied.
 */
class AspectJTransformer(private val orchestrationModel: OrchestrationModel,
                         private val aspectDependencyConfiguration: Property<FileCollection>,
                         private val classProcessingModel: ClassProcessingModel,
                         private val classFileProcessor: ClassFileProcessor = AspectJClassFileProcessor(),
                         private val log: Logger = Logging.getLogger("AspectJTransformer")) : Transform() {

    override fun getName(): String {
        // Spaces are stripped, so the name is "QuatatoOrchestrationAspectJTransformer".
        return PLUGIN_NAME.replace(" ", "") + "AspectJTransformer"
    }

    /**
     * Only compiled classes are requested, not Java resources.
     */
    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> {
        return mutableSetOf(QualifiedContent.DefaultContentType.CLASSES)
    }

    /**
     * Returning false means every run sees the full input set, which fits deleteAll in transform
     * and Incremental(false) in the arguments.
     */
    override fun isIncremental(): Boolean {
        return false
    }

    /**
     * Only the project's and subprojects' classes are consumed, so these are the classes that must
     * be written back to the output.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        return mutableSetOf(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS)
    }

    /**
     * These scopes are read but not consumed; their classes only form the classpath that weaving
     * resolves against.
     */
    override fun getReferencedScopes(): MutableSet<in QualifiedContent.Scope> {
        return mutableSetOf(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.EXTERNAL_LIBRARIES, QualifiedContent.Scope.TESTED_CODE)
    }

    override fun transform(context: Context?, inputs: Collection<TransformInput>?, referencedInputs: Collection<TransformInput>?,
                           outputProvider: TransformOutputProvider?, isIncremental: Boolean) {
        // A null or empty input collection ends the run with a warning and writes nothing at all.
        if (inputs == null || inputs.isEmpty()) {
            log.warn(AspectJTransformerEntry.NoInputs.message)
            return
        }
        // Unlike empty inputs, a missing output provider fails the build.
        outputProvider ?: throw GradleException(AspectJTransformerEntry.OutputProviderNull.message)
        // Clearing comes first because the later File.copyTo calls throw when a target already
        // exists, and stale files from earlier runs would otherwise remain.
        outputProvider.deleteAll()

        //Jar location for the outputted aspects file, directory location for the processed classes.
        val aspectsOutputLocation = outputProvider.getContentLocation("jars", outputTypes, scopes, Format.JAR)
        // Both locations use this transform's scopes, PROJECT and SUB_PROJECTS.
        val classesOutputLocation = outputProvider.getContentLocation("classes", outputTypes, scopes, Format.DIRECTORY)

        if (shouldProcessInputs(context)) {
            val referencedClassPath = referencedInputs?.collectClassPath()
                    ?: throw GradleException(AspectJTransformerEntry.NullReferences.message)
            val bootClassPath = classProcessingModel.androidBootClassPath.orNull
                    ?: throw GradleException(AspectJTransformerEntry.NullAndroidBootClassPath.message)
            // Unset targets default to Java 1.7, and toString below turns a JavaVersion into text
            // such as "1.7".
            val javaOutputTarget = classProcessingModel.javaOutputTarget.getOrElse(JavaVersion.VERSION_1_7)
            val javaSourceTarget = classProcessingModel.javaSourceTarget.getOrElse(JavaVersion.VERSION_1_7)
            val logFile = classProcessingModel.logfile.asFile.orNull
                    ?: throw GradleException(AspectJTransformerEntry.NullLogFile.message)

            //Locate the aspects artifact in the dependency configuration by its artifact name
            val aspectsArtifactName = ANDROID_ASPECTS_DEPENDENCY_NOTATION.split(":")[1]
            // With group:name:version notation, split(":")[1] is the name segment. The first file
            // in the tree whose name contains it is taken, and a missing configuration or no match
            // fails the build.
            val quatatoAspects = aspectDependencyConfiguration.orNull?.asFileTree?.firstOrNull { it.name.contains(aspectsArtifactName) }
                    ?: throw GradleException(AspectJTransformerEntry.NullAspectsFile.message)

            //Generate the ClassFileProcessorArguments and pass it to the ClassFileProcessor
            val args = ClassFileProcessorArguments(
                    classSource = ClassSource(inputs.collectSource()),
                    classPath = ClassPath(referencedClassPath),
                    bootClassPath = BootClassPath(bootClassPath),
                    binaryAspects = BinaryAspects(listOf(quatatoAspects)),
                    outputLocation = OutputLocation(classesOutputLocation),
                    logFile = LogFile(logFile),
                    javaOutputTarget = JavaTarget(javaOutputTarget.toString()),
                    javaSourceTarget = JavaTarget(javaSourceTarget.toString()),
                    incremental = Incremental(false)
            )
            // The aspects jar goes to the jar output location, while the woven classes go to
            // classesOutputLocation.
            quatatoAspects.copyTo(aspectsOutputLocation)
            classFileProcessor.process(args)
        } else {
            if (log.isDebugEnabled) {
                log.debug(AspectJTransformerEntry.EnableOrchestrationFalse.message)
            }
            // Directory and jar inputs are copied unchanged so the output still holds the classes
            // when weaving is skipped.
            inputs.copyDirectoryInputsTo(classesOutputLocation)
            // Each jar input gets its own JAR location keyed by its name, content types and
            // scopes, unlike the single shared classes directory.
            inputs.flatMap { it.jarInputs }.forEach { it.file.copyTo(outputProvider.getContentLocation(it.name, it.contentTypes, it.scopes, Format.JAR)) }
        }
    }

    /**
     * Processing requires the orchestration to be enabled, and then the main or the test flag
     * decides depending on the variant name. All three flags default to true when unset. For
     * example, "debugAndroidTest" lowercases to "debugandroidtest", which contains "test", so
     * processTestConfiguration decides. "release" does not contain it, so processMainConfiguration
     * decides. A null context gives an empty name and counts as a main variant.
     */
    private fun shouldProcessInputs(context: Context?): Boolean{
        val enabled = orchestrationModel.enabled.getOrElse(true)
        val buildVariantContainsTest = (context?.variantName ?: "").toLowerCase().contains("test")
        val processMainVariant = classProcessingModel.processMainConfiguration.getOrElse(true)
        val processTestVariant = classProcessingModel.processTestConfiguration.getOrElse(true)
        return enabled && ( !buildVariantContainsTest && processMainVariant || (buildVariantContainsTest && processTestVariant))
    }
}
