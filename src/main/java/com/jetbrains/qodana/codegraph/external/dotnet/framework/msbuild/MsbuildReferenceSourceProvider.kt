/*
 * Finds .NET reference assemblies that the C# projects under a root depend on, by running the
 * dotnet CLI's msbuild command. discoverReferenceSources collects .csproj files and asks msbuild
 * for each project's target frameworks through queryTargetFrameworks. It then runs
 * ResolveReferences once per framework and reads the ReferencePath items with parseReferencePaths.
 * Each kept assembly becomes an ExternalSource tagged with the segments from scopeSegments.
 * Failures are appended to the caller's missing list and counted to pick the outcome's strategy
 * label, while hasBuild is a separate check that runs no command.
 */
package com.jetbrains.qodana.codegraph.external.dotnet.framework.msbuild

import com.jetbrains.qodana.codegraph.external.ArtifactUsage
import com.jetbrains.qodana.codegraph.external.BuildScopeKind
import com.jetbrains.qodana.codegraph.external.CommandRunner
import com.jetbrains.qodana.codegraph.external.DotnetExternalConfig
import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.common.DiscoveryOutcome
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.JsonSupport
import com.jetbrains.qodana.codegraph.external.common.ScopeSegment
import com.jetbrains.qodana.codegraph.external.common.walkReadable
import com.jetbrains.qodana.codegraph.external.dotnet.framework.sdk.DotnetCliSupport

import java.nio.file.Files
import java.nio.file.Path

import kotlin.streams.asSequence

class MsbuildReferenceSourceProvider(
    private val commandRunner: CommandRunner,
    private val dotnetCliSupport: DotnetCliSupport,
) {
    /**
     * Stops at the first regular file ending in .csproj or .sln. Unlike discovery, it does not
     * skip bin or obj directories, so a project file found only under build output still counts.
     */
    fun hasBuild(projectRoot: Path): Boolean {
        return walkReadable(projectRoot).use { stream ->
            stream.asSequence().any { path ->
                Files.isRegularFile(path) && (path.fileName.toString().endsWith(".csproj") || path.fileName.toString().endsWith(".sln"))
            }
        }
    }

    fun discoverReferenceSources(
        projectRoot: Path,
        config: DotnetExternalConfig,
        missing: MutableList<String>,
    ): DiscoveryOutcome {
        // When no dotnet command can be resolved, no msbuild call is made and the outcome reports
        // the tool as inaccessible.
        val dotnetCmd = dotnetCliSupport.resolveDotnetCommand(config)
            ?: return DiscoveryOutcome(emptyList(), "msbuild-unavailable", authoritative = false, toolAccessible = false, fallbackUsed = false)
        val projects = walkReadable(projectRoot).use { stream ->
            stream.asSequence()
                .filter { path ->
                    Files.isRegularFile(path) && path.fileName.toString().endsWith(".csproj")
                }
                // Skip project files that sit inside build output directories below the project root.
                .filterNot { path ->
                    val normalized = "/" + projectRoot.relativize(path).toString().replace('\\', '/')
                    // The leading slash lets a top-level directory match too, so
                    // bin/Debug/App.csproj becomes /bin/Debug/App.csproj and is dropped. Any
                    // deeper directory named bin or obj is excluded the same way.
                    normalized.contains("/bin/") || normalized.contains("/obj/")
                }
                .sortedBy { it.toString() }
                .toList()
        }
        // A tree that has only .sln files ends here: the tool is reachable but there is nothing to
        // query.
        if (projects.isEmpty()) {
            return DiscoveryOutcome(emptyList(), "msbuild-no-projects", authoritative = false, toolAccessible = true, fallbackUsed = false)
        }
        // The set keeps insertion order and does not store a source equal to one already added,
        // for example the same assembly reached through a second framework query.
        val scopedSources = linkedSetOf<ExternalSource>()
        // Counts each project/framework query that exited non-zero or kept no assembly. Any
        // non-zero count marks the result partial.
        var failures = 0
        for (project in projects) {
            // A failed or unparsable framework query yields an empty list, which falls back to a
            // single query that sets no framework.
            val targetFrameworks = queryTargetFrameworks(dotnetCmd, projectRoot, project, missing)
            // A single null entry means "query without an explicit target framework".
            val frameworkQueries = if (targetFrameworks.isEmpty()) {
                listOf<String?>(null)
            } else {
                targetFrameworks
            }
            // A project targeting net6.0;net8.0 runs msbuild twice here, once with each
            // /p:TargetFramework value.
            for (targetFramework in frameworkQueries) {
                val command = buildList {
                    add(dotnetCmd)
                    add("msbuild")
                    add(project.toAbsolutePath().normalize().toString())
                    add("/nologo")
                    if (targetFramework != null) {
                        add("/p:TargetFramework=$targetFramework")
                    }
                    // ResolveReferences must run so that ReferencePath items are populated before
                    // -getItem prints them as JSON for parseReferencePaths.
                    add("/t:ResolveReferences")
                    add("-getItem:ReferencePath")
                }
                // The output is parsed even when the exit code is non-zero, so any assemblies it
                // lists are still kept.
                val result = commandRunner.run(command, projectRoot)
                // Only existing reference assemblies located outside the project tree are kept.
                val projectDlls = parseReferencePaths(result.outputLines)
                    .asSequence()
                    .map { it.toAbsolutePath().normalize() }
                    .filter { path ->
                        Files.isRegularFile(path) && !path.startsWith(projectRoot.toAbsolutePath().normalize())
                    }
                    .toList()
                val scopeSegments = scopeSegments(projectRoot, project, targetFramework)
                for (dll in projectDlls) {
                    scopedSources.add(
                        ExternalSource(
                            kind = "msbuild-ref-dll",
                            path = dll,
                            langFamily = ExternalLangFamily.DOTNET,
                            artifactKind = ExternalArtifactKind.MSBUILD_REF_DLL,
                            usage = ArtifactUsage.REFERENCE,
                            scopeSegments = scopeSegments,
                        )
                    )
                }
                // A project whose references all lie inside the project tree is also reported
                // here, as "empty", because the filter above removes them all.
                if (result.exitCode != 0 || projectDlls.isEmpty()) {
                    failures += 1
                    val suffix = targetFramework?.let { " targetFramework=$it" }.orEmpty()
                    val detail = if (result.exitCode != 0) "exit=${result.exitCode}" else "empty"
                    missing.add("msbuild.references: $detail project=${project.fileName}$suffix")
                }
            }
        }
        // Sorting by path makes the order stable across runs. The outcome is authoritative
        // whenever at least one assembly was found, even if some queries failed.
        return DiscoveryOutcome(
            sources = scopedSources.sortedBy { it.path.toString() },
            strategy = if (failures == 0) "msbuild-references" else "msbuild-references-partial",
            authoritative = scopedSources.isNotEmpty(),
            toolAccessible = true,
            fallbackUsed = failures > 0,
        )
    }

    /**
     * Asks for both properties in one msbuild call and reads them from the JSON Properties object.
     * The plural property wins: " net8.0; net6.0;;net8.0 " gives [net8.0, net6.0]. The singular
     * one is used only when the plural is blank, and an empty list means no framework is known.
     */
    private fun queryTargetFrameworks(
        dotnetCmd: String,
        projectRoot: Path,
        projectFile: Path,
        missing: MutableList<String>,
    ): List<String> {
        val result = commandRunner.run(
            listOf(
                dotnetCmd,
                "msbuild",
                projectFile.toAbsolutePath().normalize().toString(),
                "/nologo",
                "-getProperty:TargetFrameworks",
                "-getProperty:TargetFramework",
            ),
            projectRoot,
        )
        if (result.exitCode != 0) {
            missing.add("msbuild.frameworks: exit=${result.exitCode} project=${projectFile.fileName}")
            return emptyList()
        }
        // Output that is not valid JSON returns an empty list without adding anything to missing,
        // unlike the exit-code failure above.
        val root = runCatching {
            JsonSupport.mapper.readTree(result.outputLines.joinToString("\n"))
        }.getOrNull() ?: return emptyList()
        val properties = root.path("Properties")
        val targetFrameworks = properties.path("TargetFrameworks").asText().trim()
        if (targetFrameworks.isNotBlank()) {
            return targetFrameworks
                .split(';')
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
        }
        val singleTarget = properties.path("TargetFramework").asText().trim()
        return listOfNotNull(singleTarget.takeIf { it.isNotBlank() })
    }

    /**
     * Each ReferencePath item supplies FullPath metadata, with Identity as the fallback. Blank
     * entries, and strings that cannot form a Path, are skipped without notice. The linked set
     * removes duplicates and keeps the first-seen order.
     */
    private fun parseReferencePaths(outputLines: List<String>): List<Path> {
        val root = runCatching {
            JsonSupport.mapper.readTree(outputLines.joinToString("\n"))
        }.getOrNull() ?: return emptyList()
        val out = linkedSetOf<Path>()
        val items = root.path("Items").path("ReferencePath")
        for (item in items) {
            val fullPath = item.path("FullPath").asText().trim()
            val identity = item.path("Identity").asText().trim()
            val raw = if (fullPath.isNotBlank()) fullPath else identity
            if (raw.isBlank()) {
                continue
            }
            runCatching { Path.of(raw).toAbsolutePath().normalize() }.getOrNull()?.let(out::add)
        }
        return out.toList()
    }

    /**
     * The project name is the root-relative path with forward slashes, for example
     * src/App/App.csproj. It falls back to the bare file name when relativize throws or gives a
     * blank result.
     */
    private fun scopeSegments(projectRoot: Path, projectFile: Path, targetFramework: String?): List<ScopeSegment> {
        val path = runCatching {
            projectRoot.toAbsolutePath().normalize().relativize(projectFile.toAbsolutePath().normalize())
        }.getOrNull()
        val projectName = path?.toString()?.replace('\\', '/')?.takeIf { it.isNotBlank() } ?: projectFile.fileName.toString()
        val segments = mutableListOf(
            ScopeSegment(
                kind = BuildScopeKind.PROJECT,
                name = projectName,
                metadata = mapOf(
                    "buildTool" to "msbuild",
                    "projectFile" to projectFile.toAbsolutePath().normalize().toString(),
                ),
            )
        )
        // This segment is skipped for the query that sets no framework, so those sources carry two
        // segments instead of three.
        if (!targetFramework.isNullOrBlank()) {
            segments.add(
                ScopeSegment(
                    kind = BuildScopeKind.TARGET_FRAMEWORK,
                    name = targetFramework,
                    metadata = mapOf("buildTool" to "msbuild"),
                )
            )
        }
        // Every source gets the same constant configuration segment, named after the msbuild item
        // that was read.
        segments.add(
            ScopeSegment(
                kind = BuildScopeKind.CONFIGURATION,
                name = "ReferencePath",
                metadata = mapOf("buildTool" to "msbuild"),
            )
        )
        return segments
    }
}
