package com.quatato.android.orchestration.api.resources

import javax.inject.Inject
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory

/**
 * Model for resources, built into a directory below the orchestration directory.
 *
 */
open class ResourceModel @Inject constructor(
    objectFactory: ObjectFactory,
    orchestrationDirectory: DirectoryProperty
) {

    /**
     * Public name of this model; the directory built below uses the same literal rather than this
     * constant.
     */
    companion object {
        const val NAME = "resources"
    }

    /**
     * Build directory property for transformed resources.
     */
    val buildDirectory: DirectoryProperty =
        objectFactory.directoryProperty().apply {
            set(orchestrationDirectory.map {
                // Mapped lazily, so the path tracks later changes to the orchestration directory.
                it.dir("resources")
            })
        }

}
