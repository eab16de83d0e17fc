/*
 * Derives a ProducerIdentity for the code that holds ExternalArtifactExtractor. The name comes
 * from the code-source file name, the version from the package's implementation version, and the
 * fingerprint from hashing the whole jar, a class directory, or just the anchor class file.
 */
package com.jetbrains.qodana.codegraph.external.cache

import com.jetbrains.qodana.codegraph.external.ExternalArtifactExtractor
import com.jetbrains.qodana.codegraph.external.common.StableHashService
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path

/**
 * Builds the producer identity from the artifact's name, version and content fingerprint.
 */
object ProducerIdentityService {
  /**
   * The default codeSourcePath is the anchor class's code-source location; it is null if any step
   * is null or the conversion fails.
   */
  fun current(
      snapshotSchemaVersion: Int,
      codeSourcePath: Path? = ExternalArtifactExtractor::class.java.protectionDomain
          ?.codeSource
          ?.location
          ?.toPathOrNull(),
  ): ProducerIdentity {
    val anchorClass = ExternalArtifactExtractor::class.java
    return ProducerIdentity(
        artifact = codeSourcePath?.fileName?.toString()?.ifEmpty { anchorClass.name }
            ?: anchorClass.name,
        version = anchorClass.`package`?.implementationVersion?.trim()?.ifEmpty { "development" }
            ?: "development",
        contentFingerprint = when {
          // The prefix records which hash was taken, so identities from a jar, a directory or a
          // single class never match each other.
          codeSourcePath != null && Files.isRegularFile(codeSourcePath) ->
            "jar:${StableHashService.hashFileContent64String(codeSourcePath)}"
          codeSourcePath != null && Files.isDirectory(codeSourcePath) ->
            "classes:${StableHashService.hashDirectoryContent64String(codeSourcePath)}"
          else -> anchorClass.classLoader
              ?.getResourceAsStream(anchorClass.name.replace('.', '/') + ".class")
              ?.use { stream -> "class:${StableHashService.hash64String(stream.readBytes())}" }
              ?: "missing"
        },
        snapshotSchemaVersion = snapshotSchemaVersion,
    )
  }

  /**
   * A malformed URL or a non-file URI makes Path.of throw, which yields null here.
   */
  private fun URL.toPathOrNull(): Path? = runCatching { Path.of(URI(toString())) }.getOrNull()
}
