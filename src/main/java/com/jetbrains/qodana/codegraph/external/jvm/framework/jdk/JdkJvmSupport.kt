/*
 * Locates a JDK home and turns its API artifacts into external sources. discoverJdkSources wraps
 * the output of discoverJdkArtifacts as JVM SDK-reference sources with the caller's binding mode.
 * discoverJdkArtifacts uses lib/ct.sym when it exists and otherwise each .jmod under jmods,
 * appending problems to the caller's missing list. resolveJdkHome tries the configured home, then
 * a macOS install matching javaVersion, then JAVA_HOME or the running JVM's java.home, and
 * buildEnvironment reuses that lookup to produce a JAVA_HOME entry.
 */
package com.jetbrains.qodana.codegraph.external.jvm.framework.jdk

import com.jetbrains.qodana.codegraph.external.ArtifactUsage
import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.JvmExternalConfig
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.ScopeBindingMode
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.streams.asSequence

internal class JdkJvmSupport {

    fun discoverJdkSources(
        config: JvmExternalConfig,
        missing: MutableList<String>,
        bindingMode: ScopeBindingMode,
    ): List<ExternalSource> {
        // Each artifact keeps its kind string, path and artifact kind, while the family is always
        // JVM and the usage is always SDK_REFERENCE.
        return discoverJdkArtifacts(config, missing).map { artifact ->
            ExternalSource(
                kind = artifact.kind,
                path = artifact.path,
                langFamily = ExternalLangFamily.JVM,
                artifactKind = artifact.artifactKind,
                usage = ArtifactUsage.SDK_REFERENCE,
                scopeBindingMode = bindingMode,
            )
        }
    }

    fun discoverJdkArtifacts(
        config: JvmExternalConfig,
        missing: MutableList<String>,
    ): List<JdkSourceArtifact> {
        // With JDK APIs switched off the result is empty and nothing is added to missing, unlike
        // an unresolved home.
        if (!config.includeJdkApis) return emptyList()
        val home = resolveJdkHome(config)
        if (home == null) {
            missing += "jdk.home: not found"
            return emptyList()
        }
        val out = mutableListOf<JdkSourceArtifact>()
        // ct.sym takes precedence: when it exists the jmods directory is not read, so exactly one
        // artifact results.
        val ctSym = home.resolve("lib").resolve("ct.sym")
        if (Files.exists(ctSym)) {
            out += JdkSourceArtifact(
                kind = "jdk-ct-sym",
                path = ctSym,
                artifactKind = ExternalArtifactKind.JDK_CT_SYM,
            )
        } else {
            val jmodsDir = home.resolve("jmods")
            if (Files.isDirectory(jmodsDir)) {
                // use closes the directory stream; sorting by file name keeps the order stable,
                // e.g. java.base.jmod comes before java.sql.jmod.
                Files.list(jmodsDir).use { stream ->
                    stream
                        .asSequence()
                        .filter { it.extension == "jmod" }
                        .sortedBy { it.fileName.toString() }
                        .forEach { jmod ->
                            out += JdkSourceArtifact(
                                kind = "jdk-jmod",
                                path = jmod,
                                artifactKind = ExternalArtifactKind.JDK_JMOD,
                            )
                        }
                }
            } else {
                // Reached only when neither ct.sym nor a jmods directory exists, and the returned
                // list is then empty.
                missing += "jdk.apis: ct.sym and jmods are missing under $home"
            }
        }
        // Duplicates are dropped by data-class equality of kind, path and artifact kind.
        return out.distinct()
    }

    fun resolveJdkHome(config: JvmExternalConfig): Path? {
        val configured = config.jdkHome
        if (configured != null) {
            val normalized = configured.toAbsolutePath().normalize()
            // A configured path that is not a directory is skipped silently and the search
            // continues.
            if (Files.isDirectory(normalized)) return normalized
        }
        config.javaVersion
            ?.takeIf { it.isNotBlank() }
            ?.let { version ->
                // macOS JDK install locations: <root>/<jdk>/Contents/Home
                val roots = listOf(
                    Path.of(System.getProperty("user.home")).resolve("Library").resolve("Java").resolve("JavaVirtualMachines"),
                    Path.of("/Library/Java/JavaVirtualMachines"),
                )
                // The per-user root is searched before the system one; within a root the first
                // bundle whose name contains the version wins, and this is a substring test, so
                // "17" matches "temurin-17.jdk" and also "jdk1.8.0_172.jdk".
                roots.firstNotNullOfOrNull { root ->
                    if (!Files.isDirectory(root)) return@firstNotNullOfOrNull null
                    Files.list(root).use { stream ->
                        stream
                            .asSequence()
                            .map { it.resolve("Contents").resolve("Home") }
                            .filter { Files.isDirectory(it) }
                            .firstOrNull { home ->
                                home.parent.parent.fileName.toString().contains(version)
                            }
                            ?.toAbsolutePath()
                            ?.normalize()
                    }
                }?.let { return it }
            }
        // JAVA_HOME is used when it is non-blank, otherwise java.home; the result is null only if
        // that path is not a directory.
        val javaHome = System.getenv("JAVA_HOME")?.takeIf { it.isNotBlank() }
            ?: System.getProperty("java.home")?.takeIf { it.isNotBlank() }
        return javaHome?.let { Path.of(it).toAbsolutePath().normalize() }?.takeIf { Files.isDirectory(it) }
    }

    fun buildEnvironment(config: JvmExternalConfig): Map<String, String> {
        // A lookup that fails gives an empty map; otherwise the map has the single JAVA_HOME
        // entry.
        val home = resolveJdkHome(config) ?: return emptyMap()
        return linkedMapOf("JAVA_HOME" to home.toString())
    }
}
