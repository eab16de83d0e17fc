/*
 * Finds the external JVM dependency jars of a Gradle project in one of two ways. The first runs
 * Gradle with a temporary init script that prints each resolved classpath jar, tagged with its
 * project, source set and configuration. The second reads dependency lock files and looks up their
 * coordinates in the Gradle user cache. discoverToolingSources gets a command from resolveCommand,
 * runs it through the CommandRunner with an environment from JdkJvmSupport, then parses and
 * filters the printed lines into ExternalSource entries. Problems are reported by appending text
 * to the caller's missing list rather than by throwing.
 */
package com.jetbrains.qodana.codegraph.external.jvm.framework.gradle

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
import kotlin.io.path.extension

internal class GradleJvmSourceProvider(
    private val commandRunner: CommandRunner,
    private val jdkSupport: JdkJvmSupport,
) {
    /**
     * Only the project root is checked, so a build whose scripts all sit in subdirectories is not
     * detected.
     */
    fun hasBuild(projectRoot: Path): Boolean =
        Files.isRegularFile(projectRoot.resolve("build.gradle")) ||
            Files.isRegularFile(projectRoot.resolve("build.gradle.kts")) ||
            Files.isRegularFile(projectRoot.resolve("settings.gradle")) ||
            Files.isRegularFile(projectRoot.resolve("settings.gradle.kts"))

    /**
     * A wrapper in the root takes priority over an installed gradle. The result is null when
     * neither is found, and callers treat null as "tool unavailable".
     */
    fun resolveCommand(projectRoot: Path): List<String>? {
        val wrapper = projectRoot.resolve("gradlew")
        // Running the wrapper through sh means the script does not need its executable bit set.
        if (Files.isRegularFile(wrapper)) return listOf("sh", wrapper.toAbsolutePath().normalize().toString())
        val wrapperBat = projectRoot.resolve("gradlew.bat")
        if (Files.isRegularFile(wrapperBat)) return listOf("cmd", "/c", wrapperBat.toAbsolutePath().normalize().toString())
        return if (commandRunner.commandExists("gradle")) listOf("gradle") else null
    }

    fun discoverToolingSources(projectRoot: Path, config: JvmExternalConfig, missing: MutableList<String>): DiscoveryOutcome {
        // Without a command nothing is run, and the outcome reports toolAccessible false with no
        // sources.
        val gradleCommand = resolveCommand(projectRoot) ?: return DiscoveryOutcome(
            sources = emptyList(),
            strategy = "gradle-tooling-unavailable",
            authoritative = false,
            toolAccessible = false,
            fallbackUsed = false,
        )
        // The init script lives in a temp file that the finally block deletes, even when writing
        // or running throws.
        val initScript = Files.createTempFile("codegraph-external-gradle-classpath", ".gradle")
        return try {
            Files.writeString(initScript, classpathInitScript())
            val result = commandRunner.run(
                command = gradleCommand + listOf("-q", "--no-daemon", "--init-script", initScript.toString(), "codegraphExternalPrintCompileClasspath"),
                workingDirectory = projectRoot,
                environment = jdkSupport.buildEnvironment(config),
            )
            // Output lines without one of the two markers, such as Gradle's own messages, are
            // dropped by parseScopeLine.
            val parsed = result.outputLines
                .asSequence()
                .mapNotNull { line -> parseScopeLine(projectRoot, line) }
                .filter { shouldIncludeResolvedJar(projectRoot, it.second) }
                .toList()
            // A nonzero exit does not discard jars already printed; it only marks the outcome as
            // partial and records the exit code.
            val failed = result.exitCode != 0
            if (failed) {
                missing.add("gradle.tooling: exit=${result.exitCode}")
            }
            val authoritativeSources = parsed.map { (scopeSegments, jarPath) ->
                ExternalSource(
                    kind = "gradle-tooling-jar",
                    path = jarPath,
                    langFamily = ExternalLangFamily.JVM,
                    artifactKind = ExternalArtifactKind.GRADLE_TOOLING_JAR,
                    usage = ArtifactUsage.COMPILE,
                    scopeSegments = scopeSegments,
                )
            }
            // Example: exit 1 with two parsed jars gives strategy gradle-tooling-partial,
            // authoritative true and fallbackUsed true, while exit 0 with no jars gives
            // authoritative false.
            DiscoveryOutcome(
                sources = authoritativeSources,
                strategy = if (result.exitCode == 0) "gradle-tooling" else "gradle-tooling-partial",
                authoritative = authoritativeSources.isNotEmpty(),
                toolAccessible = true,
                fallbackUsed = failed,
            )
        } finally {
            Files.deleteIfExists(initScript)
        }
    }

    fun discoverLockJars(projectRoot: Path, missing: MutableList<String>): List<Path> {
        // Every file under the root whose name ends in .lockfile is collected, including those of
        // nested modules.
        val lockFiles = walkReadable(projectRoot).use { stream ->
            stream.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".lockfile") }.toList()
        }
        if (lockFiles.isEmpty()) return emptyList()

        val gradleHome = resolveGradleUserHome()
        // The cache stores each module under group/artifact/version directories, which the lookup
        // below relies on.
        val gradleCache = gradleHome.resolve("caches").resolve("modules-2").resolve("files-2.1")
        if (!Files.isDirectory(gradleCache)) {
            missing.add("gradle: $gradleCache not found")
            return emptyList()
        }

        // A linked set drops jars named by several lock files, and the final sort by path string
        // gives a stable order.
        val out = linkedSetOf<Path>()
        lockFiles.forEach { lockFile ->
            // Unreadable lock files are skipped
            runCatching { lockFile.toFile().readLines() }.getOrDefault(emptyList()).forEach { line ->
                val trimmed = line.trim()
                if (trimmed.isBlank() || trimmed.startsWith("#")) return@forEach
                // Example: "com.google.guava:guava:32.1.3-jre=compileClasspath" gives group
                // com.google.guava, artifact guava and version 32.1.3-jre. Those map to
                // files-2.1/com.google.guava/guava/32.1.3-jre.
                val coordPart = trimmed.substringBefore('=').trim()
                val tokens = coordPart.split(':')
                // Lines with fewer than three colon-separated fields are not coordinates and are
                // skipped.
                if (tokens.size < 3) return@forEach
                val group = tokens[0]
                val artifact = tokens[1]
                val version = tokens[2]
                val baseDir = gradleCache.resolve(group).resolve(artifact).resolve(version)
                if (!Files.isDirectory(baseDir)) return@forEach
                // The walk descends into the per-file hash directories the cache keeps under each
                // version.
                Files.walk(baseDir).use { stream ->
                    stream.filter { Files.isRegularFile(it) && it.extension.equals("jar", ignoreCase = true) }
                        .filter {
                            val file = it.fileName.toString()
                            // The prefix test also admits classifier jars such as
                            // guava-32.1.3-jre-sources.jar.
                            file == "$artifact-$version.jar" || file.startsWith("$artifact-$version")
                        }
                        .forEach { out.add(it) }
                }
            }
        }
        return out.sortedBy { it.toString() }
    }

    private fun resolveGradleUserHome(): Path {
        // The gradle.user.home system property wins over GRADLE_USER_HOME, and ~/.gradle is used
        // when both are blank or unset.
        val configured = System.getProperty("gradle.user.home")?.takeIf { it.isNotBlank() }
            ?: System.getenv("GRADLE_USER_HOME")?.takeIf { it.isNotBlank() }
        if (configured != null) return Path.of(configured).toAbsolutePath().normalize()
        return Path.of(System.getProperty("user.home")).resolve(".gradle").toAbsolutePath().normalize()
    }

    // Parses lines printed by the init script: SCOPE|projectPath|sourceSet|configuration|jar or JAR|jar
    private fun parseScopeLine(projectRoot: Path, line: String): Pair<List<ScopeSegment>, Path>? {
        return when {
            line.startsWith("CODEGRAPH_EXTERNAL_SCOPE|") -> {
                val payload = line.substringAfter("CODEGRAPH_EXTERNAL_SCOPE|")
                // The limit of 4 keeps any '|' inside the jar path as part of the last field.
                val fields = payload.split('|', limit = 4)
                if (fields.size != 4) null else {
                    // A path that cannot be parsed drops the whole line instead of failing the
                    // run.
                    val path = runCatching { Path.of(fields[3].trim()).toAbsolutePath().normalize() }.getOrNull()
                        ?: return null
                    scopeSegments(projectRoot, fields[0].trim(), fields[1].trim(), fields[2].trim()) to path
                }
            }
            line.startsWith("CODEGRAPH_EXTERNAL_JAR|") -> {
                val path = runCatching {
                    Path.of(line.substringAfter("CODEGRAPH_EXTERNAL_JAR|").trim()).toAbsolutePath().normalize()
                }.getOrNull() ?: return null
                // JAR lines carry no scope, so they are assigned the root project, main source set
                // and compileClasspath.
                scopeSegments(projectRoot, ":", "main", "compileClasspath") to path
            }
            else -> null
        }
    }

    private fun scopeSegments(
        projectRoot: Path,
        projectPath: String,
        sourceSet: String,
        configuration: String,
    ): List<ScopeSegment> {
        val projectName = when {
            // The root project is named after the root directory, or ":" when it has no file name.
            // Example: ":app:core" becomes "app/core".
            projectPath == ":" || projectPath.isBlank() -> projectRoot.fileName?.toString().orEmpty().ifBlank { ":" }
            else -> projectPath.trimStart(':').replace(':', '/')
        }
        return listOf(
            ScopeSegment(
                kind = BuildScopeKind.PROJECT,
                name = projectName,
                metadata = mapOf("buildTool" to "gradle", "projectPath" to projectPath.ifBlank { ":" }),
            ),
            ScopeSegment(
                kind = BuildScopeKind.SOURCE_SET,
                name = sourceSet.ifBlank { "main" },
                metadata = mapOf("buildTool" to "gradle"),
            ),
            ScopeSegment(
                kind = BuildScopeKind.CONFIGURATION,
                name = configuration.ifBlank { "compileClasspath" },
                metadata = mapOf("buildTool" to "gradle"),
            ),
        )
    }

    /**
     * Jars outside the project root are always kept. Inside the root, only those under a build or
     * target directory are rejected, which keeps the project's own outputs out.
     */
    private fun shouldIncludeResolvedJar(projectRoot: Path, candidate: Path): Boolean {
        if (!Files.isRegularFile(candidate)) return false
        // A missing file is rejected before this, so stale paths printed by Gradle never become
        // sources.
        if (!isWithin(projectRoot, candidate)) return true

        val relative = runCatching {
            projectRoot.toAbsolutePath().normalize().relativize(candidate.toAbsolutePath().normalize())
        }.getOrNull() ?: return true
        // The leading slash lets a top-level directory match too: root/build/libs/a.jar becomes
        // "/build/libs/a.jar" and is excluded. Backslashes are turned into slashes so Windows
        // paths match the same way.
        val normalized = "/" + relative.toString().replace('\\', '/')
        return !normalized.contains("/build/") && !normalized.contains("/target/")
    }

    /**
     * Groovy script that registers the task on every project. It prints one SCOPE line per
     * distinct project, source set, configuration and absolute path, and only for existing .jar
     * files. Resolution errors are swallowed per configuration, so one broken configuration does
     * not stop the others. Projects without a sourceSets extension fall back to compileClasspath
     * and runtimeClasspath under "main".
     */
    private fun classpathInitScript(): String = """
allprojects { proj ->
  tasks.register("codegraphExternalPrintCompileClasspath") {
    doLast {
      def seen = new LinkedHashSet<String>()
      def emitJar = { String projectPath, String sourceSetName, String configName, Object fileObj ->
        if (fileObj == null) return
        def file = fileObj instanceof File ? fileObj : new File(fileObj.toString())
        def key = [projectPath ?: ":", sourceSetName ?: "main", configName ?: "compileClasspath", file.absolutePath].join("|")
        if (file.exists() && file.name.toLowerCase().endsWith(".jar") && seen.add(key)) {
          println("CODEGRAPH_EXTERNAL_SCOPE|" + (projectPath ?: ":") + "|" + (sourceSetName ?: "main") + "|" + (configName ?: "compileClasspath") + "|" + file.absolutePath)
        }
      }
      def visitConfig = { String projectPath, String sourceSetName, cfg ->
        if (cfg == null || !cfg.canBeResolved) return
        try {
          cfg.resolve().each { file -> emitJar(projectPath, sourceSetName, cfg.name, file) }
        } catch (Throwable ignored) {
        }
      }
      def sourceSets = proj.extensions.findByName("sourceSets")
      if (sourceSets != null) {
        sourceSets.each { ss ->
          try {
            visitConfig(proj.path, ss.name, proj.configurations.findByName(ss.compileClasspathConfigurationName))
          } catch (Throwable ignored) {
          }
        }
      } else {
        ["compileClasspath", "runtimeClasspath"].each { cfgName ->
          visitConfig(proj.path, "main", proj.configurations.findByName(cfgName))
        }
      }
    }
  }
}
""".trimIndent()
}
