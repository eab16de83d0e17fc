/*
 * Builds one ExternalIndexingResult for a project root, either by reusing a cached result or by
 * running JVM and then .NET discovery and ingestion. Both extractors feed one shared
 * MutableUniverse and one shared missing-source list, and only afterwards is the universe frozen
 * and turned into a snapshot. All counts, including the per-family ones, are read from the frozen
 * maps, with members attributed through their owner type. The cache file is written only after a
 * fresh result is fully built, and the metadata file is rewritten on both the hit path and the
 * miss path.
 */
package com.jetbrains.qodana.codegraph.external

import com.jetbrains.qodana.codegraph.external.cache.ExternalCacheService
import com.jetbrains.qodana.codegraph.external.cache.ManifestFingerprintService
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.common.StableHashService
import com.jetbrains.qodana.codegraph.external.common.elapsedMs
import com.jetbrains.qodana.codegraph.external.common.fileFingerprint
import com.jetbrains.qodana.codegraph.external.dotnet.DotnetExternalExtractor
import com.jetbrains.qodana.codegraph.external.jvm.JvmExternalExtractor
import com.jetbrains.qodana.codegraph.external.snapshot.ExternalSnapshotAssembler
import com.jetbrains.qodana.codegraph.external.snapshot.ExternalSourceSupport
import com.jetbrains.qodana.codegraph.external.snapshot.writeSnapshotMetadata
import java.nio.file.Path

/**
 * High-level orchestrator for the external dependency pipeline.
 *
 * ### Extraction pipeline for one `extract(projectRoot, config)` call
 * 1. exits early when `config.enabled` is false, returning [disabledResult],
 * 2. normalizes `projectRoot` and builds the deterministic [ManifestFingerprintService] result,
 * 3. derives the cache key and path via [ExternalCacheService], loading cached bundles when enabled,
 * 4. otherwise runs JVM/.NET discovery strategies, aggregates discovered artifacts and issues,
 * 5. freezes one canonical [ExternalUniverse] through [MutableUniverse.freeze],
 * 6. assembles the external-only [com.jetbrains.qodana.codegraph.external.ExternalSnapshot],
 * 7. persists fresh results back to cache and optional snapshot metadata when requested.
 *
 * The final [ExternalIndexingResult] contains snapshot payload plus external-only counts,
 * strategy/authority metadata and cache state.
 */
class ExternalArtifactExtractor(
    private val commandRunner: CommandRunner = SystemCommandRunner(),
) {
    /**
     * Both services are built with the same EXTERNAL_CACHE_VERSION, so changing that constant
     * affects cache file handling and the manifest fingerprint together.
     */
    private val cacheService = ExternalCacheService(EXTERNAL_CACHE_VERSION)
    private val manifestFingerprintService = ManifestFingerprintService(version = EXTERNAL_CACHE_VERSION)
    private val snapshotAssembler = ExternalSnapshotAssembler()
    /**
     * Both extractors share the injected commandRunner, so a runner passed to the constructor
     * reaches JVM and .NET discovery alike.
     */
    private val jvmExtractor = JvmExternalExtractor(commandRunner)
    private val dotnetExtractor = DotnetExternalExtractor(commandRunner)

    fun extract(projectRoot: Path, config: ExternalSymbolsConfig): ExternalIndexingResult {
        if (!config.enabled) {
            return disabledResult()
        }

        // Normalizing first makes e.g. `proj/../proj` and the absolute `proj` path the same root,
        // and that root feeds the fingerprint, the cache file path and every source fingerprint
        // below.
        val normalizedRoot = projectRoot.toAbsolutePath().normalize()
        val manifestFingerprint = manifestFingerprintService.build(normalizedRoot, config)
        // The "EXTERNAL-CACHE|" prefix keeps this hash input apart from the "ES|" inputs used for
        // source ids further down.
        val cacheKey = StableHashService.hash64String("EXTERNAL-CACHE|$manifestFingerprint")
        val cacheFile = cacheService.resolveCacheFile(normalizedRoot, config.cacheDir, cacheKey)
        // The timer starts before the cacheEnabled check, so cacheLookupMs is still measured, and
        // near zero, when caching is off.
        val cacheLookupStart = System.nanoTime()

        if (config.cacheEnabled) {
            val cached = cacheService.load(cacheFile)
            if (cached != null) {
                val metadataPath = config.metadataPath
                if (metadataPath != null) {
                    // The metadata file is rewritten from the cached snapshot, so it matches the
                    // returned result even when no discovery runs.
                    writeSnapshotMetadata(metadataPath, cached.result.snapshot)
                }
                // The copy keeps the cached counts and snapshot but replaces the key, the
                // fingerprint and the timings with this call's values, and zeroes discovery and
                // ingest time.
                return cached.result.copy(
                    cacheHit = true,
                    cacheKey = cacheKey,
                    manifestFingerprint = manifestFingerprint,
                    cacheLookupMs = elapsedMs(cacheLookupStart),
                    discoveryMs = 0L,
                    storeIngestMs = 0L,
                )
            }
        }

        val cacheLookupMs = elapsedMs(cacheLookupStart)
        // Every discover and ingest call below appends to this list, and duplicates are allowed
        // here because they are removed and sorted when the result is built.
        val missing = mutableListOf<String>()
        val universe = MutableUniverse()
        val discoveryStart = System.nanoTime()
        // Both discoveries run before either ingest, and the two ingests write into the same
        // universe.
        val jvm = jvmExtractor.discover(normalizedRoot, config.sourceStrategy, config.jvm, missing)
        val dotnet = dotnetExtractor.discover(normalizedRoot, config.sourceStrategy, config.dotnet, missing)

        jvmExtractor.ingest(jvm.sources, universe, missing, config.jvm)
        dotnetExtractor.ingest(normalizedRoot, dotnet.sources, config.dotnet, universe, missing)

        val discoveredSources: List<ExternalSource> = jvm.sources + dotnet.sources
        // A source found twice with the same kind and normalized path, for example once relative
        // and once absolute, is kept once, as its first occurrence with JVM before .NET.
        val allSources = discoveredSources.distinctBy { it.kind to it.path.toAbsolutePath().normalize().toString() }

        val externalSources = allSources.map { source ->
            val normalizedPath = source.path.toAbsolutePath().normalize()
            // The id depends only on the kind and the normalized path, so the same source gets the
            // same id on every run.
            val sourceId = StableHashService.hash64("ES|${source.kind}|$normalizedPath")
            ExternalSourceMeta(
                id = sourceId,
                sourceKind = source.kind,
                sourcePath = normalizedPath.toString(),
                fingerprint = fileFingerprint(normalizedRoot, normalizedPath),
            )
        }

        val frozen = universe.freeze(externalSources)
        // The assembler receives the raw discoveredSources, which may contain duplicates,
        // alongside the deduplicated sourceMeta.
        val snapshot = snapshotAssembler.freezeSnapshot(
            projectRoot = normalizedRoot,
            universe = universe,
            frozenUniverse = frozen,
            sources = discoveredSources,
            sourceMeta = externalSources,
        )

        // A type with a langFamily other than JVM or DOTNET still counts in typeCount but in
        // neither of these two counts.
        val jvmTypeCount = frozen.typesById.values.count { it.langFamily == ExternalLangFamily.JVM }
        val dotnetTypeCount = frozen.typesById.values.count { it.langFamily == ExternalLangFamily.DOTNET }
        // Members are attributed to the language family of their owner type.
        val methodCountsByFamily = frozen.methodsById.values
            .groupingBy { frozen.typesById[it.first.ownerTypeId]?.langFamily }
            .eachCount()
        // As with methods, a field whose ownerTypeId has no entry in typesById is grouped under
        // the null key, so it counts in fieldCount but in neither family count.
        val fieldCountsByFamily = frozen.fieldsById.values
            .groupingBy { frozen.typesById[it.first.ownerTypeId]?.langFamily }
            .eachCount()
        val propertyCountsByFamily = frozen.propertiesById.values
            .groupingBy { frozen.typesById[it.first.ownerTypeId]?.langFamily }
            .eachCount()
        // This span covers discovery, ingestion, freezing, snapshot assembly and counting, not
        // just discovery.
        val discoveryMs = elapsedMs(discoveryStart)

        // The family fingerprints are computed from each family's own sources before
        // deduplication, and storeIngestMs is always 0 on this path.
        val result = ExternalIndexingResult(
            snapshot = snapshot,

            universe = frozen,
            typeCount = frozen.typesById.size,
            methodCount = frozen.methodsById.size,
            fieldCount = frozen.fieldsById.size,
            propertyCount = frozen.propertiesById.size,
            jvmTypeCount = jvmTypeCount,
            dotnetTypeCount = dotnetTypeCount,
            jvmMethodCount = methodCountsByFamily[ExternalLangFamily.JVM] ?: 0,
            dotnetMethodCount = methodCountsByFamily[ExternalLangFamily.DOTNET] ?: 0,
            jvmFieldCount = fieldCountsByFamily[ExternalLangFamily.JVM] ?: 0,
            dotnetFieldCount = fieldCountsByFamily[ExternalLangFamily.DOTNET] ?: 0,
            jvmPropertyCount = propertyCountsByFamily[ExternalLangFamily.JVM] ?: 0,
            dotnetPropertyCount = propertyCountsByFamily[ExternalLangFamily.DOTNET] ?: 0,
            missingSources = missing.distinct().sorted(),
            jvmFingerprint = ExternalSourceSupport.sourceFingerprint(normalizedRoot, jvm.sources),
            dotnetFingerprint = ExternalSourceSupport.sourceFingerprint(normalizedRoot, dotnet.sources),
            jvmStrategy = jvm.strategy,
            dotnetStrategy = dotnet.strategy,
            jvmAuthoritative = jvm.authoritative,
            dotnetAuthoritative = dotnet.authoritative,
            jvmToolAccessible = jvm.toolAccessible,
            dotnetToolAccessible = dotnet.toolAccessible,
            jvmFallbackUsed = jvm.fallbackUsed,
            dotnetFallbackUsed = dotnet.fallbackUsed,
            partialSuccessAccepted = true,
            cacheHit = false,
            cacheKey = cacheKey,
            manifestFingerprint = manifestFingerprint,
            jvmDiscoveryOutcome = ExternalSourceSupport.discoveryOutcomeSummary(jvm),
            dotnetDiscoveryOutcome = ExternalSourceSupport.discoveryOutcomeSummary(dotnet),
            cacheLookupMs = cacheLookupMs,
            discoveryMs = discoveryMs,
            storeIngestMs = 0L,
        )

        if (config.cacheEnabled) {
            // The stored result carries cacheHit false, and the hit path above overrides it with
            // true when loading.
            cacheService.write(cacheFile, result)
        }
        val metadataPath = config.metadataPath
        if (metadataPath != null) {
            writeSnapshotMetadata(metadataPath, snapshot)
        }
        return result
    }

    /**
     * No fingerprint or cache work is done here, so the key and fingerprints are empty strings and
     * both strategies and outcomes read "disabled".
     */
    private fun disabledResult(): ExternalIndexingResult {
        return ExternalIndexingResult(
            snapshot = ExternalSnapshot.empty(),
            universe = ExternalUniverse(
                emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyList()
            ),
            typeCount = 0,
            methodCount = 0,
            fieldCount = 0,
            propertyCount = 0,
            jvmTypeCount = 0,
            dotnetTypeCount = 0,
            jvmMethodCount = 0,
            dotnetMethodCount = 0,
            jvmFieldCount = 0,
            dotnetFieldCount = 0,
            jvmPropertyCount = 0,
            dotnetPropertyCount = 0,
            missingSources = emptyList(),
            jvmFingerprint = "",
            dotnetFingerprint = "",
            jvmStrategy = "disabled",
            dotnetStrategy = "disabled",
            jvmAuthoritative = false,
            dotnetAuthoritative = false,
            jvmToolAccessible = false,
            dotnetToolAccessible = false,
            jvmFallbackUsed = false,
            dotnetFallbackUsed = false,
            partialSuccessAccepted = true,
            cacheHit = false,
            cacheKey = "",
            manifestFingerprint = "",
            jvmDiscoveryOutcome = "disabled",
            dotnetDiscoveryOutcome = "disabled",
            cacheLookupMs = 0L,
            discoveryMs = 0L,
            storeIngestMs = 0L,
        )
    }

    companion object {
        /**
         * This single value feeds both the cache service and the manifest fingerprint service.
         */
        private const val EXTERNAL_CACHE_VERSION = 6
    }
}
