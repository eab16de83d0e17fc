package com.jetbrains.qodana.codegraph.external.cache

import com.jetbrains.qodana.codegraph.external.ExternalSymbolsConfig
import com.jetbrains.qodana.codegraph.external.common.JsonSupport
import com.jetbrains.qodana.codegraph.external.common.StableHashService
import com.jetbrains.qodana.codegraph.external.common.fileFingerprint
import com.jetbrains.qodana.codegraph.external.common.normalizeConfiguredPath
import com.jetbrains.qodana.codegraph.external.common.portablePathIdentity
import java.nio.file.Path

/**
 * Hashes everything that decides an extraction's result into one fingerprint: the cache version,
 * the strategy, the JVM and .NET settings with the content of each configured file, and every
 * build descriptor under the project root. Equal inputs give equal fingerprints.
 */
class ManifestFingerprintService(
    private val version: Int,
    private val descriptorCollector: BuildDescriptorCollector = BuildDescriptorCollector(),
) {
    fun build(projectRoot: Path, config: ExternalSymbolsConfig): String {
        val manifest = ExternalManifest(
            cacheVersion = version,
            sourceStrategy = config.sourceStrategy.name,
            jvm = JvmManifestInputs(
                jdkHome = config.jvm.jdkHome?.let { normalizeConfiguredPath(projectRoot, it).toString() }.orEmpty(),
                javaVersion = config.jvm.javaVersion.orEmpty(),
                classpathJars = config.jvm.classpathJars.map { fileInput(projectRoot, it) },
                classpathFiles = config.jvm.classpathFiles.map { fileInput(projectRoot, it) },
                includeJdkApis = config.jvm.includeJdkApis,
                enableAccessorPropertySynthesis = config.jvm.enableAccessorPropertySynthesis,
            ),
            dotnet = DotnetManifestInputs(
                includeSdkRefs = config.dotnet.includeSdkRefs,
                dotnetVersion = config.dotnet.dotnetVersion.orEmpty(),
                symbolDumpDir = config.dotnet.dotnetSymbolDumpProjectDir
                    ?.let { normalizeConfiguredPath(projectRoot, it).toString() }.orEmpty(),
                nugetAssetsFiles = config.dotnet.nugetAssetsFiles.map { fileInput(projectRoot, it) },
                packageRoots = config.dotnet.packageRoots.map { normalizeConfiguredPath(projectRoot, it).toString() },
            ),
            // One entry per descriptor and framework; descriptors are hashed as text, so line
            // endings do not change the fingerprint.
            descriptors = descriptorCollector.collect(projectRoot).flatMap { descriptor ->
                val fingerprint = runCatching { StableHashService.hashTextFileContent64String(descriptor.path) }.getOrDefault("0")
                descriptor.frameworks.map { framework ->
                    ManifestDescriptorInput(portablePathIdentity(projectRoot, descriptor.path), framework, fingerprint)
                }
            },
        )
        return StableHashService.hash64String(JsonSupport.deterministicMapper.writeValueAsString(manifest))
    }

    // A missing file keeps its entry, with fingerprint "0".
    private fun fileInput(projectRoot: Path, path: Path): ManifestFileInput {
        val normalized = normalizeConfiguredPath(projectRoot, path)
        return ManifestFileInput(normalized.toString(), fileFingerprint(projectRoot, normalized))
    }
}
