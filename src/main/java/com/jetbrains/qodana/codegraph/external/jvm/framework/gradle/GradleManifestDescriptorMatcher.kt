/*
 * Tags a path as a Gradle build descriptor by file name alone, returning "gradle" for build,
 * settings, properties, version-catalog and lock files, and null otherwise.
 */
package com.jetbrains.qodana.codegraph.external.jvm.framework.gradle

import com.jetbrains.qodana.codegraph.external.cache.ManifestDescriptorMatcher
import java.nio.file.Path

class GradleManifestDescriptorMatcher : ManifestDescriptorMatcher {

    override fun frameworkFor(path: Path): String? {
        val name = path.fileName.toString()
        return when {
            // Only the last path segment is compared, case-sensitively; the suffix test also
            // accepts any name ending in ".lockfile", such as "buildscript-gradle.lockfile".
            name == "build.gradle" ||
                name == "build.gradle.kts" ||
                name == "settings.gradle" ||
                name == "settings.gradle.kts" ||
                name == "gradle.properties" ||
                name == "gradle.lockfile" ||
                name == "libs.versions.toml" ||
                name.endsWith(".lockfile") -> "gradle"

            else -> null
        }
    }
}
