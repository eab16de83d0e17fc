/*
 * Finds build manifest files under a project root and tags each with the frameworks that claim it.
 * collect walks the readable paths, keeps the regular files that shouldSkipManifestPath does not
 * exclude, and asks every matcher about each one. It returns only the files that at least one
 * matcher recognises, sorted by absolute path string.
 */
package com.jetbrains.qodana.codegraph.external.cache

import com.jetbrains.qodana.codegraph.external.common.shouldSkipManifestPath
import com.jetbrains.qodana.codegraph.external.common.walkReadable
import com.jetbrains.qodana.codegraph.external.dotnet.framework.msbuild.DotnetManifestDescriptorMatcher
import com.jetbrains.qodana.codegraph.external.jvm.framework.gradle.GradleManifestDescriptorMatcher
import com.jetbrains.qodana.codegraph.external.jvm.framework.idea.IdeaManifestDescriptorMatcher
import com.jetbrains.qodana.codegraph.external.jvm.framework.maven.MavenManifestDescriptorMatcher
import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.asSequence

/**
 * The order of the matchers sets the order of frameworks in each result, because distinct keeps
 * the first occurrence.
 */
class BuildDescriptorCollector(
    private val matchers: List<ManifestDescriptorMatcher> = listOf(
        GradleManifestDescriptorMatcher(),
        MavenManifestDescriptorMatcher(),
        IdeaManifestDescriptorMatcher(),
        DotnetManifestDescriptorMatcher(),
    ),
) {
    fun collect(projectRoot: Path): List<ManifestDescriptorFile> {
        // A missing root, or a root that is a plain file, yields an empty list without walking.
        if (!Files.isDirectory(projectRoot)) {
            return emptyList()
        }
        // use closes the walk stream once the list is built.
        return walkReadable(projectRoot).use { stream ->
            stream.asSequence()
                .filter { path -> Files.isRegularFile(path) }
                .filterNot { path -> shouldSkipManifestPath(projectRoot, path) }
                .mapNotNull { path ->
                    val normalized = path.toAbsolutePath().normalize()
                    // One file may match several matchers. If two matchers return equal
                    // frameworks, distinct collapses them into a one-element list.
                    val frameworks = matchers.mapNotNull { matcher -> matcher.frameworkFor(normalized) }
                        .distinct()
                    // Files that no matcher claims are dropped here.
                    if (frameworks.isEmpty()) {
                        null
                    } else {
                        ManifestDescriptorFile(normalized, frameworks)
                    }
                }
                .sortedBy { file -> file.path.toString() }
                .toList()
        }
    }
}
