/*
 * Finds Maven builds under a project root and turns their compile-scope dependencies into JVM
 * external sources. The resolver path picks a Maven launcher, runs dependency:build-classpath once
 * per POM (in parallel up to a configurable limit), reads each generated classpath file and tags
 * every kept jar with scope segments for its module. The local-repository path needs no Maven at
 * all: it reads dependency coordinates from POM text with regexes and looks for matching jars in
 * the local repository. Both paths add problems to the caller's missing list and take the
 * repository location from the same property-then-environment lookup.
 */
package com.jetbrains.qodana.codegraph.external.jvm.framework.maven

import com.jetbrains.qodana.codegraph.external.ArtifactUsage
import com.jetbrains.qodana.codegraph.external.BuildScopeKind
import com.jetbrains.qodana.codegraph.external.CommandRunner
import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.JvmExternalConfig
import com.jetbrains.qodana.codegraph.external.common.DiscoveryOutcome
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.ScopeSegment
import com.jetbrains.qodana.codegraph.external.common.isWithin
import com.jetbrains.qodana.codegraph.external.common.walkReadable
import com.jetbrains.qodana.codegraph.external.jvm.framework.jdk.JdkJvmSupport
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.io.path.absolute
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.pathString
import kotlin.streams.asSequence

internal class MavenJvmSourceProvider(
  private val commandRunner: CommandRunner,
  private val jdkSupport: JdkJvmSupport,
) {
  /**
   * Walks the whole tree on every call, so callers that also need the POM list should reuse
   * discoverPomFiles' result.
   */
  fun hasBuild(projectRoot: Path): Boolean = discoverPomFiles(projectRoot).isNotEmpty()

  fun discoverPomFiles(projectRoot: Path): List<Path> = findPomFiles(projectRoot)

  /**
   * Order of preference is the Unix wrapper run through sh, then the Windows wrapper through cmd
   * /c, then mvn when commandRunner reports it exists; null means no launcher was found.
   */
  fun resolveCommand(projectRoot: Path): List<String>? {
    val wrapper = projectRoot.resolve("mvnw")
    if (wrapper.isRegularFile()) return listOf("sh", wrapper.absolute().normalize().toString())
    val wrapperCmd = projectRoot.resolve("mvnw.cmd")
    if (wrapperCmd.isRegularFile()) return listOf("cmd", "/c", wrapperCmd.absolute().normalize().toString())
    return if (commandRunner.commandExists("mvn")) listOf("mvn") else null
  }

  fun discoverResolverSources(
    projectRoot: Path,
    config: JvmExternalConfig,
    missing: MutableList<String>,
    pomFiles: List<Path> = discoverPomFiles(projectRoot),
  ): DiscoveryOutcome {
    // The launcher is checked before the POM list, so with no launcher toolAccessible is false
    // even when there are no POMs.
    val mavenCommand = resolveCommand(projectRoot)
      ?: return DiscoveryOutcome(
      sources = emptyList(),
      strategy = "maven-resolver-unavailable",
      authoritative = false,
      toolAccessible = false,
      fallbackUsed = false,
    )
    if (pomFiles.isEmpty()) {
      return DiscoveryOutcome(
        sources = emptyList(),
        strategy = "maven-resolver-no-poms",
        authoritative = false,
        toolAccessible = true,
        fallbackUsed = false,
      )
    }

    val resolverResults = resolvePomSources(projectRoot, config, mavenCommand, pomFiles)

    val scopedSources = linkedSetOf<ExternalSource>()
    // Messages from failed POMs are still collected into missing, and sources from POMs that
    // succeeded are still kept.
    val failures = resolverResults.count { it.failed }
    resolverResults.forEach { resolution ->
      missing += resolution.missing
      scopedSources += resolution.sources
    }
    // authoritative is true only when every POM resolved and at least one jar was found. A
    // single failed POM marks the outcome as partial instead.
    return DiscoveryOutcome(
      sources = scopedSources.sortedBy { it.path.pathString },
      strategy = "maven-resolver",
      authoritative = failures == 0 && scopedSources.isNotEmpty(),
      toolAccessible = true,
      fallbackUsed = failures > 0,
    )
  }

  private fun resolvePomSources(
    projectRoot: Path,
    config: JvmExternalConfig,
    mavenCommand: List<String>,
    pomFiles: List<Path>,
  ): List<PomResolution> {
    // For example, 3 POMs with the default limit of 8 use 3 threads, while a single POM runs on
    // the calling thread with no pool.
    val parallelism = minOf(pomFiles.size, resolverParallelism())
    if (parallelism <= 1) {
      return pomFiles.map { pomFile -> resolvePomSource(projectRoot, config, mavenCommand, pomFile) }
    }
    val executor = Executors.newFixedThreadPool(parallelism)
    try {
      // invokeAll blocks until every task ends and keeps input order; get() rethrows any exception
      // from a task wrapped in ExecutionException.
      return executor.invokeAll(pomFiles.map { pomFile -> Callable { resolvePomSource(projectRoot, config, mavenCommand, pomFile) } })
        .map { it.get() }
    }
    finally {
      // Tasks are already finished here, so shutdown and the bounded wait only release the pool
      // threads.
      executor.shutdown()
      executor.awaitTermination(1, TimeUnit.MINUTES)
    }
  }

  private fun resolvePomSource(
    projectRoot: Path,
    config: JvmExternalConfig,
    mavenCommand: List<String>,
    pomFile: Path,
  ): PomResolution {
    // Each POM gets its own temp file so parallel runs never write the same output; the finally
    // block deletes it.
    val classpathFile = Files.createTempFile("codegraph-external-maven-classpath", ".txt")
    try {
      // Absolute artifact names make every classpath entry a full path, and mdep.outputFile sends
      // the classpath to the temp file rather than to the quiet console output.
      val command = mavenCommand + localRepoCommandArgs() + listOf(
        "-q",
        "-f", pomFile.absolute().normalize().toString(),
        "-DskipTests",
        "-DincludeScope=compile",
        "-DoutputAbsoluteArtifactFilename=true",
        "-Dmdep.outputFile=${classpathFile.absolute().normalize()}",
        "dependency:build-classpath",
      )
      val result = commandRunner.run(command, workingDirectory = projectRoot, environment = jdkSupport.buildEnvironment(config))
      // A non-zero exit records only the exit code and the POM's file name; Maven's output is not
      // kept.
      if (result.exitCode != 0) {
        return PomResolution(
          sources = emptyList(),
          missing = listOf("maven.resolver: exit=${result.exitCode} pom=${pomFile.fileName}"),
          failed = true,
        )
      }
      // Computed once per POM, so every jar from this module shares the same segments.
      val moduleSegments = scopeSegments(projectRoot, pomFile)
      val sources = readClasspathFile(classpathFile)
        .filter { shouldIncludeResolvedJar(projectRoot, it) }
        .map { jar ->
          ExternalSource(
            kind = "maven-resolver-jar",
            path = jar,
            langFamily = ExternalLangFamily.JVM,
            artifactKind = ExternalArtifactKind.MAVEN_RESOLVER_JAR,
            usage = ArtifactUsage.COMPILE,
            scopeSegments = moduleSegments,
          )
        }
      return PomResolution(sources = sources, missing = emptyList(), failed = false)
    }
    finally {
      classpathFile.deleteIfExists()
    }
  }

  fun discoverLocalRepoJars(
    projectRoot: Path,
    missing: MutableList<String>,
    pomFiles: List<Path> = discoverPomFiles(projectRoot),
  ): List<Path> {
    // No POMs means no Maven build, so nothing is reported as missing.
    if (pomFiles.isEmpty()) return emptyList()
    val m2Root = resolveLocalRepository()
    if (!Files.isDirectory(m2Root)) {
      missing += "maven: $m2Root not found"
      return emptyList()
    }
    val out = linkedSetOf<Path>()
    for (pom in pomFiles) {
      for ((group, artifact, version) in parsePomCoordinates(pom)) {
        if (group.isBlank() || artifact.isBlank() || version.isBlank()) continue
        // For example, com.example:lib:1.0 maps to <repo>/com/example/lib/1.0/lib-1.0.jar; only
        // that plain jar name is checked.
        val jar = m2Root
          .resolve(group.replace('.', '/'))
          .resolve(artifact)
          .resolve(version)
          .resolve("$artifact-$version.jar")
        if (jar.isRegularFile()) out.add(jar)
      }
    }
    return out.sortedBy { it.pathString }
  }

  // System property first, then environment, then the default ~/.m2/repository.
  private fun resolveLocalRepository(): Path {
    val configured = System.getProperty("maven.repo.local")
      ?.takeIf { it.isNotBlank() }
      ?: System.getenv("MAVEN_REPO_LOCAL")?.takeIf { it.isNotBlank() }
    // A relative configured path is resolved against the process working directory.
    return configured?.let { Path.of(it).absolute().normalize() }
      ?: Path.of(System.getProperty("user.home"), ".m2", "repository")
  }

  private fun localRepoCommandArgs(): List<String> {
    val configured = System.getProperty("maven.repo.local")
      ?.takeIf { it.isNotBlank() }
      ?: System.getenv("MAVEN_REPO_LOCAL")?.takeIf { it.isNotBlank() }
      ?: return emptyList()
    // The raw value is passed on so Maven uses the same repository this class scans; with nothing
    // configured Maven keeps its own default.
    return listOf("-Dmaven.repo.local=$configured")
  }

  // Jars inside the project are skipped when they live in build output directories.
  private fun shouldIncludeResolvedJar(projectRoot: Path, candidate: Path): Boolean {
    if (!candidate.isRegularFile()) return false
    if (!isWithin(projectRoot, candidate)) return true
    // If relativize fails, the jar is treated as outside the project and kept.
    val relative = runCatching {
      projectRoot.absolute().normalize().relativize(candidate.absolute().normalize())
    }.getOrNull() ?: return true
    // The leading slash lets a top-level directory match, e.g. target/lib.jar becomes
    // /target/lib.jar; backslashes are turned into slashes for Windows paths.
    val normalized = "/" + relative.pathString.replace('\\', '/')
    // A build or target directory at any depth matches, e.g. target/lib.jar and app/target/lib.jar
    // are excluded. Jars outside the project are always kept.
    return !normalized.contains("/build/") && !normalized.contains("/target/")
  }

  private fun scopeSegments(projectRoot: Path, pomFile: Path): List<ScopeSegment> {
    // For root/app/pom.xml the name is "app"; a root POM yields an empty path, replaced by the
    // project directory name or "root".
    val moduleDir = pomFile.parent?.absolute()?.normalize() ?: projectRoot
    val relativeDir = runCatching {
      projectRoot.absolute().normalize().relativize(moduleDir)
    }.getOrNull()?.pathString?.replace('\\', '/').orEmpty().ifBlank {
      projectRoot.fileName?.pathString.orEmpty().ifBlank { "root" }
    }
    // The configuration name matches the includeScope=compile argument passed to Maven.
    return listOf(
      ScopeSegment(BuildScopeKind.PROJECT, relativeDir, mapOf("buildTool" to "maven", "pomPath" to pomFile.absolute().normalize().pathString)),
      ScopeSegment(BuildScopeKind.SOURCE_SET, "main", mapOf("buildTool" to "maven")),
      ScopeSegment(BuildScopeKind.CONFIGURATION, "compileClasspath", mapOf("buildTool" to "maven")),
    )
  }

  private fun findPomFiles(projectRoot: Path): List<Path> {
    // use closes the walk stream once the list is built.
    return walkReadable(projectRoot).use { stream ->
      stream
        .asSequence()
        .filter { it.isRegularFile() && it.name == "pom.xml" }
        .filterNot { file ->
          projectRoot.relativize(file).any { segment ->
            segment.name in setOf("build", "out", "classes") || segment.name.startsWith(".")
          }
        }
        .sortedBy { it.pathString }
        .toList()
    }
  }

  private fun parsePomCoordinates(pomFile: Path): List<Triple<String, String, String>> {
    val text = runCatching { Files.readString(pomFile) }.getOrNull() ?: return emptyList()
    val properties = linkedMapOf<String, String>()
    // Properties from every properties block are merged, and a later duplicate overwrites an
    // earlier one; the backreference requires matching open and close tag names.
    Regex("<properties>([\\s\\S]*?)</properties>").findAll(text).forEach { match ->
      val body = match.groupValues[1]
      Regex("<([a-zA-Z0-9_.-]+)>(.*?)</\\1>").findAll(body).forEach { p ->
        properties[p.groupValues[1]] = p.groupValues[2].trim()
      }
    }
    val out = mutableListOf<Triple<String, String, String>>()
    // Any dependency block in the text matches, including ones inside dependencyManagement or
    // plugin sections.
    Regex("<dependency>([\\s\\S]*?)</dependency>").findAll(text).forEach { dependencyMatch ->
      val block = dependencyMatch.groupValues[1]
      val scope = Regex("<scope>(.*?)</scope>").find(block)?.groupValues?.get(1)?.trim().orEmpty()
      // A dependency with no scope element counts as compile and is kept.
      if (scope == "test" || scope == "provided" || scope == "import") return@forEach
      val groupId = Regex("<groupId>(.*?)</groupId>").find(block)?.groupValues?.get(1)?.trim().orEmpty()
      val artifactId = Regex("<artifactId>(.*?)</artifactId>").find(block)?.groupValues?.get(1)?.trim().orEmpty()
      val rawVersion = Regex("<version>(.*?)</version>").find(block)?.groupValues?.get(1)?.trim().orEmpty()
      val version = resolveMavenProperty(rawVersion, properties)
      // Dependencies whose version is inherited, managed elsewhere or an unknown property end up
      // blank and are dropped.
      if (groupId.isBlank() || artifactId.isBlank() || version.isBlank()) return@forEach
      out += Triple(groupId, artifactId, version)
    }
    return out.distinct()
  }

  private fun resolveMavenProperty(raw: String, properties: Map<String, String>): String {
    // Only a value that is one whole placeholder is replaced: "${lib.version}" with
    // lib.version=1.0 gives "1.0", an unknown key gives "", and "${a}-x" is returned as written.
    if (raw.startsWith("\${") && raw.endsWith('}')) {
      val key = raw.removePrefix("\${").removeSuffix("}")
      return properties[key].orEmpty()
    }
    return raw
  }

  private fun readClasspathFile(file: Path): List<Path> {
    if (!file.isRegularFile()) return emptyList()
    // The platform separator (":" on Unix, ";" on Windows) matches how the classpath file was
    // written on the same machine.
    val separator = System.getProperty("path.separator")
    val out = linkedSetOf<Path>()
    // A read failure gives an empty list, and every line is split, so multi-line output is
    // handled.
    runCatching { file.toFile().readLines() }
      .getOrDefault(emptyList())
      .flatMap { line -> line.split(separator).map { it.trim() }.filter { it.isNotBlank() } }
      .forEach { token ->
        val candidate = Path.of(token).absolute().normalize()
        // Entries that are not existing files are dropped; the linked set removes repeats while
        // keeping first-seen order.
        if (Files.isRegularFile(candidate)) out.add(candidate)
      }
    return out.toList()
  }

  private fun resolverParallelism(): Int {
    // Each key checks the system property, then an environment variable with dots replaced and
    // uppercased, e.g. CODEGRAPH_EXTERNAL_MAVEN_PARALLELISM. The first value found wins, so a
    // non-numeric or non-positive one falls back to the default without trying the legacy key.
    val configured = sequenceOf(
      MAVEN_RESOLVER_PARALLELISM_PROPERTY,
      LEGACY_MAVEN_RESOLVER_PARALLELISM_PROPERTY,
    )
      .mapNotNull { key ->
        System.getProperty(key) ?: System.getenv(key.replace('.', '_').uppercase())
      }
      .firstOrNull()
      ?.toIntOrNull()
      ?.takeIf { it > 0 }
    // Default is the core count capped at 8.
    return configured
      ?: minOf(Runtime.getRuntime().availableProcessors().coerceAtLeast(1), DEFAULT_MAVEN_RESOLVER_PARALLELISM)
  }

  /**
   * Per-POM outcome; failed marks a non-zero Maven exit, which discoverResolverSources counts
   * against authoritative.
   */
  private data class PomResolution(
    val sources: List<ExternalSource>,
    val missing: List<String>,
    val failed: Boolean,
  )

  companion object {
    private const val DEFAULT_MAVEN_RESOLVER_PARALLELISM = 8
    private const val MAVEN_RESOLVER_PARALLELISM_PROPERTY = "com.jetbrains.qodana.codegraph.external.maven.parallelism"
    private const val LEGACY_MAVEN_RESOLVER_PARALLELISM_PROPERTY = "codegraph.external.maven.parallelism"
  }
}
