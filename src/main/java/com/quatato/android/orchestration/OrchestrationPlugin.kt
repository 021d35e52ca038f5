/*
 * Gradle plugin that, when applied, first fails the build unless Gradle is at least the required
 * version and the Android plugin is present, and only then changes the project. It adds a Maven
 * repository, a hidden quatato configuration, the quatato extension with nested classProcessing
 * and resources models, and a runtimeOnly AspectJ runtime dependency, and finally registers an
 * AspectJTransformer with the Android extension. configureTransformers must run after
 * configureExtension, since it hands the transformer the extension object and looks up the nested
 * classProcessing model by name.
 */
package com.quatato.android.orchestration

import com.quatato.android.orchestration.OrchestrationConstants.ANDROID_ASPECTS_DEPENDENCY_NOTATION
import com.quatato.android.orchestration.OrchestrationConstants.ANDROID_ASPECTS_REPOSITORY
import com.quatato.android.orchestration.OrchestrationConstants.ASPECTJ_RUNTIME_DEPENDENCY_NOTATION
import com.quatato.android.orchestration.OrchestrationConstants.PLUGIN_GRADLE_VERSION
import com.quatato.android.orchestration.OrchestrationConstants.PLUGIN_NAME
import com.quatato.android.orchestration.OrchestrationConstants.PLUGIN_VERSION
import com.quatato.android.orchestration.api.OrchestrationModel
import com.quatato.android.orchestration.api.classprocessing.ClassProcessingModel
import com.quatato.android.orchestration.api.resources.ResourceModel
import com.quatato.android.orchestration.logging.PluginLogEntry.*
import com.quatato.android.orchestration.transformation.AspectJTransformer
import com.quatato.android.orchestration.util.androidExtension
import com.quatato.android.orchestration.util.androidPluginApplied
import com.quatato.android.orchestration.util.getNestedExtension

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.file.FileCollection
import org.gradle.api.logging.Logging
import org.gradle.api.plugins.ExtensionAware
import org.gradle.util.GradleVersion

class OrchestrationPlugin : Plugin<Project> {
    private val log = Logging.getLogger(this.javaClass)

    @Suppress("UnstableApiUsage")
    override fun apply(target: Project) {
        log.info(VersionMessage.message, PLUGIN_VERSION)
        checkGradleVersion()
        checkForAndroidPlugin(target)
        createQuatatoMavenRepository(target)
        val quatatoDependencyConfiguration = createQuatatoConfiguration(target)
        val orchestrationExtension = configureExtension(target, quatatoDependencyConfiguration)
        configureRequiredDependencies(target)
        configureTransformers(target, orchestrationExtension, quatatoDependencyConfiguration)
        log.lifecycle(Applied.message, target.name)
    }

    /**
     * Create a Quatato maven repository.
     */
    private fun createQuatatoMavenRepository(target: Project) {
        // Added to the project's repository list so the default aspects dependency of the quatato
        // configuration has a repository to resolve from.
        target.repositories.maven { it.setUrl(ANDROID_ASPECTS_REPOSITORY) }
    }

    /**
     * Creates a Quatato configuration containing default quatato dependencies.
     */
    private fun createQuatatoConfiguration(target: Project) =
            target.configurations.create("quatato").apply {
                // Hidden: the configuration is not visible outside this project.
                isVisible = false
                description = "$PLUGIN_NAME Plugin aspects configuration."
                // Gradle applies these only while the configuration has no declared dependencies,
                // so declaring any dependency on "quatato" replaces the default aspects
                // library.
                defaultDependencies { dependencies ->
                    dependencies.add(target.dependencies.create(ANDROID_ASPECTS_DEPENDENCY_NOTATION))
                }
            }


    /**
     * Fails the build when the running Gradle is older than the required version.
     */
    private fun checkGradleVersion() {
        val currentGradleVersion = GradleVersion.current()
        // compareTo is positive only when the required version is newer, so running 5.1 against
        // required 5.2.1 throws, while 5.2.1 itself or any later version passes.
        if (PLUGIN_GRADLE_VERSION.compareTo(currentGradleVersion) > 0) {
            log.error(InvalidGradleVersion.message, currentGradleVersion, PLUGIN_GRADLE_VERSION)
            throw GradleException("Gradle version ${PLUGIN_GRADLE_VERSION.version} required for $PLUGIN_NAME")
        }
    }

    /**
     * Check that Android is applied on the target Project
     */
    private fun checkForAndroidPlugin(target: Project) {
        if (!target.androidPluginApplied) {
            log.error(AndroidNotApplied.message)
            throw GradleException("Android Gradle Plugin required for $PLUGIN_NAME.")
        }
    }

    /**
     * Configure the AspectJTransformer with the required models
     * and register it with the Android plugin.
     */
    private fun configureTransformers(target: Project, orchestrationModel: OrchestrationModel, configuration: Configuration) {
        val androidExtension = target.androidExtension
        // A null extension falls through to the run branch below, which logs and fails the build.
        androidExtension?.let {
            // The quatato Configuration is a FileCollection, so it is handed to the transformer
            // inside a FileCollection property rather than as the raw configuration.
            val configurationProperty = target.objects.property(FileCollection::class.java)
            configurationProperty.set(configuration)
            it.registerTransform(
                    AspectJTransformer(
                            orchestrationModel,
                            configurationProperty,
                            target.getNestedExtension<ClassProcessingModel>(ClassProcessingModel.NAME)))
        } ?: run {
            log.error(AndroidExtensionNotFound.message)
            throw GradleException("Android Gradle Plugin orchestrationModel required for $PLUGIN_NAME")
        }
        if (log.isDebugEnabled) {
            log.debug(AspectJTransformAdded.message)
        }
    }

    /**
     * Configure the required runtime dependencies
     */
    private fun configureRequiredDependencies(target: Project) {
        // Added by configuration name, so a configuration called runtimeOnly must already exist in
        // the project.
        target.dependencies.add("runtimeOnly", ASPECTJ_RUNTIME_DEPENDENCY_NOTATION)
    }

    /**
     * Configure the Orchestration Extension.
     *
     * Configuration        = "quatato"
     * Model                = OrchestrationModel
     */
    private fun configureExtension(target: Project, quatatoDependencyConfiguration: Configuration): OrchestrationModel {
        // Lazy provider: resolves to an orchestration folder under whatever build directory the
        // project ends up with, build/orchestration by default.
        val orchestrationDirectory = target.layout.buildDirectory.dir("orchestration")
        // Wrapped in a DirectoryProperty because the nested models take one and derive their own
        // files from it, such as the class-processing log file.
        val pluginBuildDirectory = target.objects.directoryProperty().apply {
            set(orchestrationDirectory)
        }
        // Gradle instantiates the model, passing target.objects to its injected constructor, and
        // registers it under the name quatato.
        val orchestrationModel = target.extensions.create(
                OrchestrationModel.NAME, OrchestrationModel::class.java, target.objects)
        (orchestrationModel as? ExtensionAware)?.extensions?.let { parentExtensions ->
            val classProcessing = parentExtensions.create(
                    ClassProcessingModel.NAME,
                    ClassProcessingModel::class.java,
                    target.objects,
                    pluginBuildDirectory)

            // The boot classpath is read only when the provider is queried, not during apply, and
            // becomes an empty list if no Android extension is found at that time.
            val bootClassPathProvider = target.providers.provider {
                target.androidExtension?.bootClasspath ?: emptyList()
            }
            classProcessing.androidBootClassPath.set(bootClassPathProvider)

            // The resources model receives the same directory property as classProcessing.
            parentExtensions.create(
                    ResourceModel.NAME,
                    ResourceModel::class.java,
                    target.objects,
                    pluginBuildDirectory)
        } ?: throw GradleException(GradleExtensionAwareNull.message)
        log.lifecycle(AppliedExtension.message)
        return orchestrationModel
    }
}
