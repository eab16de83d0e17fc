package com.jetbrains.qodana.codegraph.external.jvm.discovery

import com.jetbrains.qodana.codegraph.external.ArtifactUsage
import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import java.nio.file.Path

/**
 * A candidate artifact tagged with its kind label, its recognized artifact kind and its usage classification.
 */
internal data class BaseArtifact(
  val kind: String,
  val path: Path,
  val artifactKind: ExternalArtifactKind,
  val usage: ArtifactUsage,
)
