/*
 * Gathers the library jars and JDK artifacts a JVM project depends on, from explicit configuration
 * and from build-tool and IDE providers, and returns them as two source lists plus the messages
 * for inputs that could not be found. The JDK, classpath and IDEA artifacts form a base set, which
 * is rendered twice: once bound FAMILY_HEURISTIC and merged with Maven and Gradle jars, and once
 * bound FAMILY_SHARED on its own. Providers report absent inputs by appending text to mutable
 * lists passed in. Both result lists end up absolute, deduplicated and sorted by path.
 */
package com.jetbrains.qodana.codegraph.external.jvm.discovery

import com.jetbrains.qodana.codegraph.external.ArtifactUsage
import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.JvmExternalConfig
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.ScopeBindingMode
import com.jetbrains.qodana.codegraph.external.common.resolvePath
import com.jetbrains.qodana.codegraph.external.jvm.framework.gradle.GradleJvmSourceProvider
import com.jetbrains.qodana.codegraph.external.jvm.framework.jdk.JdkJvmSupport
import com.jetbrains.qodana.codegraph.external.jvm.framework.jdk.JdkSourceArtifact
import com.jetbrains.qodana.codegraph.external.jvm.framework.maven.MavenJvmSourceProvider
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension

internal class JvmMetadataSourceCollector(
    private val gradleProvider: GradleJvmSourceProvider,
    private val mavenProvider: MavenJvmSourceProvider,
    private val jdkSupport: JdkJvmSupport,
    private val ideaProvider: IdeaJvmSourceProvider,
) {
  /**
   * When mavenPomFiles is omitted the default runs pom discovery under projectRoot at call time;
   * callers that already hold the list can pass it so discovery is not run again here.
   */
  fun discoverMetadata(
      projectRoot: Path,
      config: JvmExternalConfig,
      mavenPomFiles: List<Path> = mavenProvider.discoverPomFiles(projectRoot),
  ): JvmMetadataDiscovery {
    val baseMissing = mutableListOf<String>()
    val heuristicExtraMissing = mutableListOf<String>()
    val baseArtifacts = discoverBaseArtifacts(projectRoot, config, baseMissing)
    val heuristicExtras =
        discoverHeuristicExtraSources(projectRoot, heuristicExtraMissing, mavenPomFiles)

    // Base and heuristic-extra messages are kept apart while collecting and joined base-first into
    // heuristicMissing; baseSources carries no message list of its own.
    return JvmMetadataDiscovery(
        heuristicSources =
            normalizeSources(
                renderBaseSources(baseArtifacts, ScopeBindingMode.FAMILY_HEURISTIC) + heuristicExtras),
        baseSources =
            normalizeSources(renderBaseSources(baseArtifacts, ScopeBindingMode.FAMILY_SHARED)),
        heuristicMissing = baseMissing + heuristicExtraMissing,
    )
  }

  /**
   * Splits each line on the platform path separator (':' on Unix, ';' on Windows), so
   * "a.jar:lib/b.jar" yields two candidates; a read failure yields an empty list and adds no
   * missing message.
   */
  private fun parseClasspathFile(file: Path): List<Path> {
    val out = linkedSetOf<Path>()
    val pathSeparator = System.getProperty("path.separator")
    val lines = runCatching { file.toFile().readLines() }.getOrDefault(emptyList())
    for (line in lines) {
      for (token in
          line.split(pathSeparator)
              .map { it.trim() }
              .filter { it.isNotBlank() }) {
        // Relative entries resolve against the listing file's own folder, falling back to "." when
        // the file has no parent.
        val candidate = resolvePath(file.parent ?: Path.of("."), Path.of(token))
        if (Files.isRegularFile(candidate)) {
          out.add(candidate)
        }
      }
    }
    return out.toList()
  }

  private fun discoverBaseArtifacts(
      projectRoot: Path,
      config: JvmExternalConfig,
      missing: MutableList<String>,
  ): List<BaseArtifact> {
    // A linked set drops repeated artifacts while keeping discovery order: JDK first, then
    // configured jars, classpath-file entries and IDEA libraries.
    val out = linkedSetOf<BaseArtifact>()
    for (artifact in jdkSupport.discoverJdkArtifacts(config, missing)) {
      out.add(artifact.toBaseArtifact())
    }
    for (jar in config.classpathJars) {
      val resolved = resolvePath(projectRoot, jar)
      if (Files.isRegularFile(resolved)) {
        out.add(
            BaseArtifact(
                kind = "classpath-jar",
                path = resolved,
                artifactKind = ExternalArtifactKind.CLASSPATH_JAR,
                usage = ArtifactUsage.COMPILE,
            ))
      } else {
        // A configured jar that is not a regular file is reported, not thrown, so discovery
        // continues with the remaining inputs.
        missing.add("classpath.jar: missing $resolved")
      }
    }
    for (classpathFile in config.classpathFiles) {
      val resolved = resolvePath(projectRoot, classpathFile)
      if (!Files.isRegularFile(resolved)) {
        missing.add("classpath.file: missing $resolved")
        continue
      }
      for (entry in parseClasspathFile(resolved)) {
        // Entries are already known to be regular files; this keeps only a case-insensitive ".jar"
        // extension, so "A.JAR" is kept while "x.zip" is dropped without a message.
        if (Files.isRegularFile(entry) && entry.extension.equals("jar", ignoreCase = true)) {
          out.add(
              BaseArtifact(
                  kind = "classpath-jar",
                  path = entry,
                  artifactKind = ExternalArtifactKind.CLASSPATH_JAR,
                  usage = ArtifactUsage.COMPILE,
              ))
        }
      }
    }
    // IDEA library jars are added as returned, without another existence or extension check here.
    for (jar in ideaProvider.discoverProjectLibraryJars(projectRoot, missing)) {
      out.add(
          BaseArtifact(
              kind = "classpath-jar",
              path = jar,
              artifactKind = ExternalArtifactKind.CLASSPATH_JAR,
              usage = ArtifactUsage.COMPILE,
          ))
    }
    return out.toList()
  }

  private fun discoverHeuristicExtraSources(
      projectRoot: Path,
      missing: MutableList<String>,
      mavenPomFiles: List<Path>,
  ): List<ExternalSource> {
    val out = linkedSetOf<ExternalSource>()
    // Maven and Gradle results share one missing list and are all marked HEURISTIC and
    // FAMILY_HEURISTIC.
    for (jar in mavenProvider.discoverLocalRepoJars(projectRoot, missing, mavenPomFiles)) {
      out.add(
          ExternalSource(
              kind = "maven-jar",
              path = jar,
              langFamily = ExternalLangFamily.JVM,
              artifactKind = ExternalArtifactKind.MAVEN_LOCAL_JAR,
              usage = ArtifactUsage.HEURISTIC,
              scopeBindingMode = ScopeBindingMode.FAMILY_HEURISTIC,
          ))
    }
    for (jar in gradleProvider.discoverLockJars(projectRoot, missing)) {
      out.add(
          ExternalSource(
              kind = "gradle-jar",
              path = jar,
              langFamily = ExternalLangFamily.JVM,
              artifactKind = ExternalArtifactKind.GRADLE_LOCK_JAR,
              usage = ArtifactUsage.HEURISTIC,
              scopeBindingMode = ScopeBindingMode.FAMILY_HEURISTIC,
          ))
    }
    return out.toList()
  }

  // SDK references keep their usage; other artifacts take it from the binding mode.
  private fun renderBaseSources(
      baseArtifacts: List<BaseArtifact>,
      bindingMode: ScopeBindingMode,
  ): List<ExternalSource> =
      baseArtifacts.map { artifact ->
        ExternalSource(
            kind = artifact.kind,
            path = artifact.path,
            langFamily = ExternalLangFamily.JVM,
            artifactKind = artifact.artifactKind,
            usage =
                when {
                  // The SDK check comes first, so JDK artifacts stay SDK_REFERENCE in both modes;
                  // a classpath jar becomes COMPILE under FAMILY_SHARED and HEURISTIC under
                  // FAMILY_HEURISTIC.
                  artifact.usage == ArtifactUsage.SDK_REFERENCE -> ArtifactUsage.SDK_REFERENCE
                  bindingMode == ScopeBindingMode.FAMILY_SHARED -> ArtifactUsage.COMPILE
                  else -> ArtifactUsage.HEURISTIC
                },
            scopeBindingMode = bindingMode,
        )
      }

  /**
   * Paths become absolute against the working directory and normalized, so "libs/../libs/a.jar"
   * and "libs/a.jar" collapse; the first entry per kind and path wins, which favours base entries
   * over extras, while one path under two kinds stays twice.
   */
  private fun normalizeSources(sources: List<ExternalSource>): List<ExternalSource> =
      sources
          .map { source -> source.copy(path = source.path.toAbsolutePath().normalize()) }
          .distinctBy { it.kind to it.path }
          .sortedBy { it.path.toString() }

  /**
   * Each JDK artifact is tagged SDK_REFERENCE here, which is the value renderBaseSources checks to
   * keep its usage unchanged.
   */
  private fun JdkSourceArtifact.toBaseArtifact(): BaseArtifact =
      BaseArtifact(
          kind = kind,
          path = path,
          artifactKind = artifactKind,
          usage = ArtifactUsage.SDK_REFERENCE,
      )
}
