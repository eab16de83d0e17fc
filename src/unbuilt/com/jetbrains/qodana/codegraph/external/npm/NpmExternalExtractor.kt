/*
 * Discovers npm-family external sources and ingests their TypeScript declaration files into a
 * shared mutable universe. `discover` wraps the discovered sources in a heuristic,
 * non-authoritative outcome. `ingest` first keeps only NPM sources and merges duplicates by
 * normalized path. It then reads each package's `package.json` name to build a map from package
 * names, and `@types` companion specifiers, to entrypoints. One ingestor shares that map across
 * every source, and per-file failures go to `missing` instead of aborting the batch.
 */
package com.jetbrains.qodana.codegraph.external.npm

import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.ExternalSourceStrategy
import com.jetbrains.qodana.codegraph.external.NpmExternalConfig
import com.jetbrains.qodana.codegraph.external.common.DiscoveryOutcome
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.JsonSupport
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.common.npmPackageDirectory
import com.jetbrains.qodana.codegraph.external.npm.discovery.NpmSourceDiscovery
import com.jetbrains.qodana.codegraph.external.npm.ingest.TsDeclarationIngestor

import java.nio.file.Path

/**
 * External extractor for the npm-family ecosystem: discovery delegates to
 * [NpmSourceDiscovery] and ingestion to [TsDeclarationIngestor] (`.d.ts`
 * declaration surfaces).
 */
class NpmExternalExtractor {

  private val discovery = NpmSourceDiscovery()

  fun discover(
    projectRoot: Path,
    strategy: ExternalSourceStrategy,
    config: NpmExternalConfig,
    missing: MutableList<String>,
  ): DiscoveryOutcome = DiscoveryOutcome(
    sources = discovery.discoverSources(projectRoot, config, missing),
    strategy = "npm-heuristic",
    authoritative = false,
    toolAccessible = true,
    fallbackUsed = false,
  )

  fun ingest(sources: List<ExternalSource>, universe: MutableUniverse, missing: MutableList<String>) {
    // Merging comes first, so each normalized path is ingested once and contributes one map entry.
    val npmSources = mergeNpmSourceMetadata(sources.filter { it.langFamily == ExternalLangFamily.NPM })
    if (npmSources.isEmpty()) return
    val packageEntries = npmSources.mapNotNull { source ->
      val packageDir = source.path.npmPackageDirectory() ?: return@mapNotNull null
      // A missing or unreadable `package.json`, or a blank name, drops that source from the map,
      // though it is still ingested below.
      val packageName = runCatching {
        JsonSupport.mapper.readTree(packageDir.resolve("package.json").toFile())?.path("name")?.asText()
      }.getOrNull()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
      // When the source has no recorded entrypoint, the source file itself serves as the
      // entrypoint.
      packageName to (source.npmPackageEntrypoint ?: source.path).toAbsolutePath().normalize()
    }
    // Maps each package name, plus the companion import specifier of every `@types/...`
    // package, to the entrypoint files that declare it.
    val packageEntrypoints = LinkedHashMap<String, MutableList<Path>>()
    // Non-`@types` packages are added first, so a package's own entrypoints precede entrypoints
    // contributed by its `@types` companion in the same list.
    packageEntries.filterNot { it.first.startsWith("@types/") }.forEach { (packageName, entrypoint) ->
      packageEntrypoints.getOrPut(packageName) { mutableListOf() }.addIfAbsent(entrypoint)
    }
    packageEntries.filter { it.first.startsWith("@types/") }.forEach { (scopedPackageName, entrypoint) ->
      packageEntrypoints.getOrPut(scopedPackageName) { mutableListOf() }.addIfAbsent(entrypoint)
      companionImportSpecifier(scopedPackageName)?.let { companionSpecifier ->
        packageEntrypoints.getOrPut(companionSpecifier) { mutableListOf() }.addIfAbsent(entrypoint)
      }
    }
    val ingestor = TsDeclarationIngestor(universe, packageEntrypoints)
    npmSources.forEach { source ->
      try {
        ingestor.ingestFile(source)
      }
      catch (throwable: Throwable) {
        // The failure is recorded with the path and exception type, and the loop moves on to the
        // next source.
        missing += "npm-dts: ${source.path} (${throwable::class.simpleName}: ${throwable.message})"
      }
    }
    // Import-backed parent references are resolved only after every file in this batch
    // has been ingested.
    ingestor.resolveImportedParents()
  }

  private fun companionImportSpecifier(packageName: String): String? {
    if (!packageName.startsWith("@types/")) return null
    val companionName = packageName.removePrefix("@types/")
    // A double underscore encodes a scope, so `@types/babel__core` maps to `@babel/core`, while
    // `@types/node` maps to `node`.
    return if (companionName.contains("__")) {
      "@" + companionName.replace("__", "/")
    }
    else {
      companionName
    }
  }

  private fun MutableList<Path>.addIfAbsent(path: Path) {
    // Linear membership check; it keeps insertion order and suits the short per-package lists.
    if (path !in this) {
      add(path)
    }
  }

  private fun mergeNpmSourceMetadata(sources: List<ExternalSource>): List<ExternalSource> {
    val merged = linkedMapOf<Path, ExternalSource>()
    sources.forEach { source ->
      val path = source.path.toAbsolutePath().normalize()
      val previous = merged[path]
      // The first source seen for a path keeps all its fields; later duplicates only widen
      // reachability and export names.
      merged[path] = if (previous == null) {
        source
      }
      else {
        previous.copy(
          npmPackageExportReachable = previous.npmPackageExportReachable || source.npmPackageExportReachable,
          npmPackagePublicExportNames = mergePublicExportNames(previous, source),
        )
      }
    }
    return merged.values.toList()
  }

  private fun mergePublicExportNames(first: ExternalSource, second: ExternalSource): Set<String>? {
    // If neither source is reachable, or any reachable one has null names, the result is null.
    // Otherwise it is the union, e.g. reachable {a} plus unreachable {b} gives {a}.
    val reachableSources = listOf(first, second).filter { it.npmPackageExportReachable }
    if (reachableSources.isEmpty()) return null
    if (reachableSources.any { it.npmPackagePublicExportNames == null }) return null
    return buildSet {
      reachableSources.forEach { source ->
        addAll(source.npmPackagePublicExportNames.orEmpty())
      }
    }
  }
}
