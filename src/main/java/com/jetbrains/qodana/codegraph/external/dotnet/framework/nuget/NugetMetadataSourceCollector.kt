/*
 * Finds project.assets.json files, both configured ones and any found by walking the project root,
 * and reads their packageFolders and per-target libraries. For each versioned library, it looks
 * for its runtime and compile DLLs under the known package roots. It returns the DLLs as heuristic
 * .NET sources, deduplicated and sorted, together with every package root it found. Configured
 * paths that do not exist and files that cannot be read are added as messages to the caller's list
 * rather than thrown.
 */
package com.jetbrains.qodana.codegraph.external.dotnet.framework.nuget

import com.fasterxml.jackson.databind.JsonNode
import com.jetbrains.qodana.codegraph.external.ArtifactUsage
import com.jetbrains.qodana.codegraph.external.DotnetExternalConfig
import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.JsonSupport
import com.jetbrains.qodana.codegraph.external.common.ScopeBindingMode
import com.jetbrains.qodana.codegraph.external.common.resolvePath
import com.jetbrains.qodana.codegraph.external.common.walkReadable
import kotlin.streams.asSequence
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Collects NuGet package roots and package DLL paths from project.assets.json files.
 */
class NugetMetadataSourceCollector {
    /**
     * The missing list is only appended to, with one message for each absent configured path or
     * unreadable folder or file.
     */
    fun discoverMetadataSources(
        projectRoot: Path,
        config: DotnetExternalConfig,
        missing: MutableList<String>,
    ): Pair<List<ExternalSource>, Set<Path>> {
        val out = LinkedHashSet<ExternalSource>()
        val assetsFiles = LinkedHashSet<Path>()
        for (configured in config.nugetAssetsFiles) {
            val abs = resolvePath(projectRoot, configured)
            // Relative configured entries are resolved against projectRoot before the check.
            if (Files.isRegularFile(abs)) assetsFiles.add(abs) else missing += "dotnet.assets: missing $abs"
        }
        // Discovered files join the configured ones in one set, so a file that is both configured
        // and found is read once. A folder that cannot be read is reported and skipped.
        walkReadable(projectRoot) { missing += "dotnet.assets: unreadable $it" }.use { stream ->
            stream.asSequence()
                .filter { Files.isRegularFile(it) && it.fileName.toString() == "project.assets.json" }
                .forEach { assetsFiles.add(it) }
        }

        val packageRoots = LinkedHashSet<Path>()
        for (configured in config.packageRoots) {
            val abs = resolvePath(projectRoot, configured)
            if (Files.isDirectory(abs)) packageRoots.add(abs) else missing += "dotnet.packageRoot: missing $abs"
        }
        for (assetsFile in assetsFiles) {
            // If a file cannot be read or parsed, the result is null, so the file is reported and
            // skipped.
            val doc = runCatching { JsonSupport.mapper.readTree(assetsFile.toFile()) }.getOrNull()
            if (doc == null) {
                missing += "dotnet.assets: unreadable $assetsFile"
                continue
            }
            // Roots grow while files are read. A file's libraries are matched against the
            // configured roots plus the folders from this and earlier assets files only. With file
            // A read before file B, A's DLLs are never looked for under B's packageFolders.
            doc.path("packageFolders").fields().asSequence().forEach { folder ->
                val root = Path.of(folder.key).toAbsolutePath().normalize()
                if (Files.isDirectory(root)) packageRoots.add(root)
            }
            val targets = doc.path("targets")
            // A file without a targets object still adds its package folders.
            if (!targets.isObject) continue
            for (target in targets.fields().asSequence()) {
                for (library in target.value.fields().asSequence()) {
                    val key = library.key
                    val name = key.substringBefore('/')
                    // A key such as "Foo/1.2.3" splits into "Foo" and "1.2.3". A key with no slash
                    // gets an empty version and is skipped.
                    val version = key.substringAfter('/', "")
                    if (version.isBlank()) continue
                    collectNugetDllPaths(packageRoots, name, version, library.value).forEach { dll ->
                        out += ExternalSource(
                            kind = "nuget-dll",
                            path = dll,
                            langFamily = ExternalLangFamily.DOTNET,
                            artifactKind = ExternalArtifactKind.NUGET_DLL,
                            usage = ArtifactUsage.HEURISTIC,
                            scopeBindingMode = ScopeBindingMode.FAMILY_HEURISTIC,
                        )
                    }
                }
            }
        }
        // Paths are made absolute and normalized before deduplication, so two spellings of the
        // same DLL collapse into one. Sorting by path string gives a stable order.
        return out.map { it.copy(path = it.path.toAbsolutePath().normalize()) }
            .distinctBy { it.kind to it.path }
            .sortedBy { it.path.toString() } to packageRoots
    }

    private fun collectNugetDllPaths(
        roots: Set<Path>,
        packageName: String,
        version: String,
        library: JsonNode,
    ): List<Path> {
        val out = LinkedHashSet<Path>()
        // A DLL listed in both runtime and compile is kept once by the set.
        for (bucket in listOf("runtime", "compile")) {
            val files = library.path(bucket)
            if (!files.isObject) continue
            files.fieldNames().asSequence()
                .filter { it.endsWith(".dll", ignoreCase = true) }
                .forEach { relative ->
                    roots.forEach { root ->
                        // Try both the package id as written and its lowercased form.
                        val direct = root.resolve(packageName).resolve(version).resolve(relative).normalize()
                        // Locale.US keeps the lowercasing independent of the default locale. When
                        // the id is already lowercase, both candidates are the same path, and the
                        // set stores it once.
                        val lower = root.resolve(packageName.lowercase(Locale.US)).resolve(version).resolve(relative).normalize()
                        if (Files.isRegularFile(direct)) out.add(direct)
                        if (Files.isRegularFile(lower)) out.add(lower)
                    }
                }
        }
        return out.toList()
    }
}
