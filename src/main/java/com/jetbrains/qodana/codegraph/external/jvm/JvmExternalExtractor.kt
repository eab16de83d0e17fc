/*
 * Finds the external JVM dependency sources for a project, using Gradle tooling, the Maven
 * resolver or heuristic metadata, and passes ingestion to JvmArchiveIngestor. The Gradle provider,
 * the Maven provider and the metadata collector share one JdkJvmSupport. The providers also share
 * the injected CommandRunner. discover always probes both build tools and collects metadata first,
 * and only then branches on the requested strategy. A tool result that is used is merged with the
 * metadata's base sources. When no tool result is used, the heuristic sources are returned
 * unchanged, marked as non-authoritative.
 */
package com.jetbrains.qodana.codegraph.external.jvm

import com.jetbrains.qodana.codegraph.external.CommandRunner
import com.jetbrains.qodana.codegraph.external.ExternalSourceStrategy
import com.jetbrains.qodana.codegraph.external.JvmExternalConfig
import com.jetbrains.qodana.codegraph.external.common.DiscoveryOutcome
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.jvm.discovery.IdeaJvmSourceProvider
import com.jetbrains.qodana.codegraph.external.jvm.discovery.JvmMetadataSourceCollector
import com.jetbrains.qodana.codegraph.external.jvm.framework.gradle.GradleJvmSourceProvider
import com.jetbrains.qodana.codegraph.external.jvm.framework.jdk.JdkJvmSupport
import com.jetbrains.qodana.codegraph.external.jvm.framework.maven.MavenJvmSourceProvider
import com.jetbrains.qodana.codegraph.external.jvm.ingest.JvmArchiveIngestor
import com.jetbrains.qodana.codegraph.external.snapshot.ExternalSourceSupport
import java.nio.file.Path

internal class JvmExternalExtractor(commandRunner: CommandRunner) {
    private val jdkSupport = JdkJvmSupport()
    private val gradleProvider = GradleJvmSourceProvider(commandRunner, jdkSupport)
    private val mavenProvider = MavenJvmSourceProvider(commandRunner, jdkSupport)
    private val metadataCollector = JvmMetadataSourceCollector(
        gradleProvider = gradleProvider,
        mavenProvider = mavenProvider,
        jdkSupport = jdkSupport,
        ideaProvider = IdeaJvmSourceProvider(),
    )
    private val archiveIngestor = JvmArchiveIngestor()

    fun discover(
        projectRoot: Path,
        strategy: ExternalSourceStrategy,
        config: JvmExternalConfig,
        missing: MutableList<String>
    ): DiscoveryOutcome {
        // These probes, the POM scan and the metadata collection run for every strategy, including
        // the ones that never call a build tool.
        val gradleAccessible = gradleProvider.resolveCommand(projectRoot) != null
        val gradleBuildFilePresent = gradleProvider.hasBuild(projectRoot)
        val mavenAccessible = mavenProvider.resolveCommand(projectRoot) != null
        // The POM list is found once and given to both the metadata collector and the Maven
        // resolver, so both work from the same files.
        val poms = mavenProvider.discoverPomFiles(projectRoot)
        val mavenBuildFilePresent = poms.isNotEmpty()
        val metadata = metadataCollector.discoverMetadata(projectRoot, config, poms)
        val heuristicSources = metadata.heuristicSources
        // missing gathers problems across the whole call: heuristic gaps are added here, and the
        // tool discovery calls below may add more.
        missing += metadata.heuristicMissing

        // The strategy string in each result names the path taken, for example "auto-maven" or
        // "maven-resolver-fallback".
        return when (strategy) {
            ExternalSourceStrategy.GRADLE_TOOLING -> {
                    val gradleOutcome =
                        gradleProvider.discoverToolingSources(projectRoot, config, missing)
                    // An explicit Gradle request accepts any non-empty result, even one whose
                    // fallbackUsed is true.
                    if (gradleOutcome.sources.isNotEmpty()) {
                        gradleOutcome.copy(
                            sources = ExternalSourceSupport.mergeSources(
                                metadata.baseSources,
                                gradleOutcome.sources,
                            ),
                        )
                    } else {
                        // toolAccessible tells whether a Gradle command resolved, not whether
                        // tooling discovery produced anything.
                        DiscoveryOutcome(
                            sources = heuristicSources,
                            strategy = "gradle-tooling-fallback",
                            authoritative = false,
                            toolAccessible = gradleAccessible,
                            fallbackUsed = true,
                        )
                    }
            }
            ExternalSourceStrategy.MAVEN_RESOLVER -> {
                    val mavenOutcome =
                        mavenProvider.discoverResolverSources(projectRoot, config, missing, poms)
                    // Maven is accepted when it is authoritative even with zero sources; in that
                    // case the merge yields only metadata.baseSources.
                    if (mavenOutcome.authoritative || mavenOutcome.sources.isNotEmpty()) {
                        mavenOutcome.copy(
                            sources = ExternalSourceSupport.mergeSources(
                                metadata.baseSources,
                                mavenOutcome.sources,
                            ),
                        )
                    } else {
                        DiscoveryOutcome(
                            sources = heuristicSources,
                            strategy = "maven-resolver-fallback",
                            authoritative = false,
                            toolAccessible = mavenAccessible,
                            fallbackUsed = true,
                        )
                    }
            }
            ExternalSourceStrategy.AUTO -> {
                // AUTO tries Gradle only when a Gradle build is present and a Gradle command
                // resolves; otherwise it goes on to the Maven check.
                if (gradleBuildFilePresent && gradleAccessible) {
                    val gradleOutcome = gradleProvider.discoverToolingSources(projectRoot, config, missing)
                    // Unlike the explicit Gradle branch, a non-empty Gradle result is rejected
                    // here when it already used its own fallback. The code then moves on to Maven.
                    if (gradleOutcome.sources.isNotEmpty() && !gradleOutcome.fallbackUsed) {
                        gradleOutcome.copy(
                            sources = ExternalSourceSupport.mergeSources(
                                metadata.baseSources,
                                gradleOutcome.sources,
                            ),
                            strategy = "auto-gradle",
                        )
                    } else {
                        // Maven is tried after Gradle only if POMs exist and a Maven command
                        // resolves; a project with only Gradle drops to the heuristic.
                        if (mavenBuildFilePresent && mavenAccessible) {
                            val mavenFallback = mavenProvider.discoverResolverSources(projectRoot, config, missing, poms)
                            if (mavenFallback.authoritative || mavenFallback.sources.isNotEmpty()) {
                                mavenFallback.copy(
                                    sources = ExternalSourceSupport.mergeSources(
                                        metadata.baseSources,
                                        mavenFallback.sources,
                                    ),
                                    strategy = "auto-maven",
                                )
                            } else DiscoveryOutcome(
                                sources = heuristicSources,
                                strategy = "auto-heuristic",
                                authoritative = false,
                                toolAccessible = true,
                                fallbackUsed = true,
                            )
                        } else {
                            // toolAccessible is true because Gradle was run.
                            DiscoveryOutcome(
                                sources = heuristicSources,
                                strategy = "auto-heuristic",
                                authoritative = false,
                                toolAccessible = true,
                                fallbackUsed = true,
                            )
                        }
                    }
                } else if (mavenBuildFilePresent && mavenAccessible) {
                    // This is reached only when Gradle was not usable. It applies the same
                    // acceptance rule as the explicit Maven branch, but labels the result
                    // auto-maven.
                    val mavenOutcome = mavenProvider.discoverResolverSources(projectRoot, config, missing, poms)
                    if (mavenOutcome.authoritative || mavenOutcome.sources.isNotEmpty()) {
                        mavenOutcome.copy(
                            sources = ExternalSourceSupport.mergeSources(
                                metadata.baseSources,
                                mavenOutcome.sources,
                            ),
                            strategy = "auto-maven",
                        )
                    } else {
                        // toolAccessible is true because reaching this point required a Maven
                        // command to resolve.
                        DiscoveryOutcome(
                            sources = heuristicSources,
                            strategy = "auto-maven-fallback",
                            authoritative = false,
                            toolAccessible = true,
                            fallbackUsed = true,
                        )
                    }
                } else {
                    // fallbackUsed is false because no build tool was tried, so the heuristic is
                    // the first choice rather than a fallback; toolAccessible only reports
                    // whether a command is available.
                    DiscoveryOutcome(
                        sources = heuristicSources,
                        strategy = "auto-heuristic",
                        authoritative = false,
                        toolAccessible = gradleAccessible || mavenAccessible,
                        fallbackUsed = false,
                    )
                }
            }

            // These strategies return the heuristic sources without running any tool. That
            // includes MSBUILD_REFERENCES, which names no JVM tool.
            ExternalSourceStrategy.HEURISTIC,
            ExternalSourceStrategy.METADATA_WITH_OVERRIDES,
            ExternalSourceStrategy.MSBUILD_REFERENCES -> DiscoveryOutcome(
                sources = heuristicSources,
                strategy = "heuristic",
                authoritative = false,
                toolAccessible = gradleAccessible || mavenAccessible,
                fallbackUsed = false,
            )
        }
    }

    fun ingest(
        sources: List<ExternalSource>,
        universe: MutableUniverse,
        missing: MutableList<String>,
        config: JvmExternalConfig,
    ) {
        // The sources are normally the ones discover returned. The same missing list can collect
        // ingestion problems as well.
        archiveIngestor.ingest(sources, universe, missing, config)
    }
}
