/*
 * Describes one external artifact by its kind string, path, language family, artifact kind and
 * usage.
 */
package com.jetbrains.qodana.codegraph.external.common

import com.jetbrains.qodana.codegraph.external.ArtifactUsage
import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import java.nio.file.Path

/**
 * When omitted, scope segments default to empty and the binding mode to EXPLICIT.
 */
data class ExternalSource(
  val kind: String,
  val path: Path,
  val langFamily: ExternalLangFamily,
  val artifactKind: ExternalArtifactKind,
  val usage: ArtifactUsage,
  val scopeSegments: List<ScopeSegment> = emptyList(),
  val scopeBindingMode: ScopeBindingMode = ScopeBindingMode.EXPLICIT,
)
