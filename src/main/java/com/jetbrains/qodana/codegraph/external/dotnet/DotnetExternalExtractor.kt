/*
 * Finds .NET dependency sources for a project and loads their symbols into a shared universe.
 * `discover` always builds heuristic sources from NuGet metadata and SDK references. Depending on
 * the strategy and on whether a dotnet command and a build are present, it returns those sources
 * or MSBuild reference sources, or a merge of the two. `ingest` streams `dotnet-symbol-dump`
 * output for the chosen DLLs line by line into the ingestor. Both methods report problems by
 * appending text to the caller's `missing` list instead of throwing.
 */
package com.jetbrains.qodana.codegraph.external.dotnet

import com.jetbrains.qodana.codegraph.external.CommandRunner
import com.jetbrains.qodana.codegraph.external.DotnetExternalConfig
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.ExternalSourceStrategy
import com.jetbrains.qodana.codegraph.external.common.ArtifactKey
import com.jetbrains.qodana.codegraph.external.common.DiscoveryOutcome
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.common.ScopeBindingMode
import com.jetbrains.qodana.codegraph.external.dotnet.framework.msbuild.MsbuildReferenceSourceProvider
import com.jetbrains.qodana.codegraph.external.dotnet.framework.nuget.NugetMetadataSourceCollector
import com.jetbrains.qodana.codegraph.external.dotnet.framework.sdk.DotnetCliSupport
import com.jetbrains.qodana.codegraph.external.dotnet.framework.sdk.DotnetSdkReferenceProvider
import com.jetbrains.qodana.codegraph.external.dotnet.ingest.DotnetNdjsonIngestor
import com.jetbrains.qodana.codegraph.external.dotnet.ingest.DotnetSymbolDumpRunner
import com.jetbrains.qodana.codegraph.external.snapshot.ExternalSourceSupport
import java.nio.file.Path

/**
 * .NET-specific external dependency provider coordinator.
 *
 * It first attempts one batched `dotnet-symbol-dump` process for all selected
 * assemblies and then falls back to isolated per-DLL execution when the batch
 * exits with a non-zero code.
 */
internal class DotnetExternalExtractor(commandRunner: CommandRunner) {
  /**
   * One CLI helper is passed to both the MSBuild and the SDK providers, so they share one way of
   * resolving the dotnet command.
   */
  private val dotnetCliSupport = DotnetCliSupport(commandRunner)
  private val msbuildProvider = MsbuildReferenceSourceProvider(commandRunner, dotnetCliSupport)
  private val nugetCollector = NugetMetadataSourceCollector()
  private val sdkProvider = DotnetSdkReferenceProvider(dotnetCliSupport)
  private val symbolDumpRunner = DotnetSymbolDumpRunner(commandRunner)
  private val ndjsonIngestor = DotnetNdjsonIngestor()

  fun discover(
    projectRoot: Path,
    strategy: ExternalSourceStrategy,
    config: DotnetExternalConfig,
    missing: MutableList<String>,
  ): DiscoveryOutcome {
    // Both values are computed before the strategy is checked, so NuGet and SDK problems reach
    // `missing` whatever strategy is chosen, even when MSBuild results replace them.
    val dotnetAccessible = dotnetCliSupport.resolveDotnetCommand(config) != null
    val heuristicSources = discoverMetadataSources(projectRoot, config, missing)
    return when (strategy) {
      // Strategies meant for other build tools also land here and get only the heuristic sources,
      // with no fallback flag.
      ExternalSourceStrategy.HEURISTIC,
      ExternalSourceStrategy.METADATA_WITH_OVERRIDES,
      ExternalSourceStrategy.MAVEN_RESOLVER,
      ExternalSourceStrategy.GRADLE_TOOLING,
        -> DiscoveryOutcome(heuristicSources, "heuristic", false, toolAccessible = dotnetAccessible)

      // Unlike AUTO, this branch calls MSBuild without first checking that dotnet resolved or that
      // a build exists.
      ExternalSourceStrategy.MSBUILD_REFERENCES -> {
        val msbuildOutcome = msbuildProvider.discoverReferenceSources(projectRoot, config, missing)
        // An empty MSBuild result means the heuristic sources are returned instead, in an
        // outcome that is not authoritative.
        if (msbuildOutcome.sources.isNotEmpty()) {
          msbuildOutcome
        } else {
          DiscoveryOutcome(
            sources = heuristicSources,
            strategy = "msbuild-fallback",
            fallbackUsed = false,
            toolAccessible = dotnetAccessible,
            authoritative = false,
          )
        }
      }

      ExternalSourceStrategy.AUTO -> {
        // Without a usable dotnet command or a build, MSBuild is not tried; this outcome still
        // reports whether the command resolved.
        if (!dotnetAccessible || !msbuildProvider.hasBuild(projectRoot)) {
          DiscoveryOutcome(
            sources = heuristicSources,
            strategy = "auto-heuristic",
            fallbackUsed = false,
            toolAccessible = dotnetAccessible,
            authoritative = false,
          )
        } else {
          val msbuildOutcome = msbuildProvider.discoverReferenceSources(projectRoot, config, missing)
          if (msbuildOutcome.sources.isEmpty()) {
            DiscoveryOutcome(
              sources = heuristicSources,
              strategy = "auto-msbuild-fallback",
              fallbackUsed = false,
              toolAccessible = true,
              authoritative = false,
            )
          } else if (msbuildOutcome.fallbackUsed) {
            // MSBuild only returned a partial result, so merge in the heuristic sources.
            DiscoveryOutcome(
              sources = ExternalSourceSupport.mergeSources(msbuildOutcome.sources, heuristicSources),
              strategy = "auto-msbuild-partial",
              fallbackUsed = true,
              toolAccessible = true,
              authoritative = false,
            )
          } else {
            // A full MSBuild result keeps its own flags and sources; only the strategy label
            // changes.
            msbuildOutcome.copy(strategy = "auto-msbuild")
          }
        }
      }
    }
  }

  fun ingest(
    projectRoot: Path,
    sources: List<ExternalSource>,
    config: DotnetExternalConfig,
    universe: MutableUniverse,
    missing: MutableList<String>,
  ) {
    // Duplicates are found by absolute, normalized path and the first one is kept; for example,
    // "lib/a.dll" and "./lib/a.dll" under the same root become one entry.
    val selectedSources = sources
      .filter { it.langFamily == ExternalLangFamily.DOTNET }
      .distinctBy { it.path.toAbsolutePath().normalize() }
    // These paths are passed to the tool as given, not normalized.
    val selectedDlls = selectedSources.map { it.path }.distinct()
    // This returns before the dotnet check, so an empty selection adds nothing to `missing`.
    if (selectedDlls.isEmpty()) return

    // The map is keyed by normalized absolute path, so output lines must match that form to reach
    // their artifact.
    val artifactByDll = selectedSources.associate { source ->
      source.path.toAbsolutePath().normalize() to ArtifactKey(source.langFamily, source.path.toAbsolutePath().normalize())
    }
    val dotnet = dotnetCliSupport.resolveDotnetCommand(config)
    if (dotnet == null) {
      missing += "dotnet: command not found for metadata extraction"
      return
    }
    val toolDir = symbolDumpRunner.resolveToolDir(projectRoot, config)
    if (toolDir == null) {
      missing += "dotnet-symbol-dump: embedded tool resources missing"
      return
    }

    // With exactly one artifact, that artifact is the default for any line; with two or more,
    // there is no default and the value is null.
    val fallbackArtifactKey = artifactByDll.values.singleOrNull()
    val batchResult = symbolDumpRunner.runStreaming(projectRoot, dotnet, toolDir, selectedDlls) { line ->
      ndjsonIngestor.ingestLine(line, artifactByDll, fallbackArtifactKey, universe)
    }
    // An exception in the batch stops all ingestion here; the per-DLL retry runs only after a
    // non-zero exit code.
    batchResult.throwable?.let { error ->
      missing += "dotnet-symbol-dump: ${error::class.simpleName ?: "error"}"
      return
    }
    if (batchResult.exitCode == 0) return

    // With one DLL, a retry would repeat the same command, so the exit code is recorded instead.
    if (selectedDlls.size == 1) {
      missing += "dotnet-symbol-dump: exit=${batchResult.exitCode} dll=${selectedDlls.single().fileName}"
      return
    }

    // Each retry streams into the same universe. Any lines the failed batch already ingested for
    // that DLL are sent to the ingestor again.
    selectedDlls.forEach { dllPath ->
      val result = symbolDumpRunner.runStreaming(projectRoot, dotnet, toolDir, listOf(dllPath)) { line ->
        ndjsonIngestor.ingestLine(line, artifactByDll, fallbackArtifactKey, universe)
      }
      result.throwable?.let { error ->
        missing += "dotnet-symbol-dump: ${error::class.simpleName ?: "error"} dll=${dllPath.fileName}"
        // This skips only the current DLL; the remaining DLLs are still run.
        return@forEach
      }
      if (result.exitCode != 0) {
        missing += "dotnet-symbol-dump: exit=${result.exitCode} dll=${dllPath.fileName}"
      }
    }
  }

  private fun discoverMetadataSources(
    projectRoot: Path,
    config: DotnetExternalConfig,
    missing: MutableList<String>,
  ): List<ExternalSource> {
    // Only the first component of the collector's result, its sources, is used here.
    val (nugetSources) = nugetCollector.discoverMetadataSources(projectRoot, config, missing)
    val sdkSources = sdkProvider.discoverSdkSources(config, missing)
    // All metadata sources are bound with the family heuristic scope mode.
    return (nugetSources + sdkSources)
      .map { source ->
        if (source.scopeBindingMode == ScopeBindingMode.FAMILY_HEURISTIC) {
          source
        } else {
          source.copy(scopeBindingMode = ScopeBindingMode.FAMILY_HEURISTIC)
        }
      }
      .distinctBy { it.kind to it.path }
      .sortedBy { it.path.toString() }
  }
}
