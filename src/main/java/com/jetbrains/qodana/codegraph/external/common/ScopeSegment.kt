package com.jetbrains.qodana.codegraph.external.common

import com.jetbrains.qodana.codegraph.external.BuildScopeKind

/**
 * One level of a source's build scope path, such as PROJECT, SOURCE_SET or CONFIGURATION.
 */
data class ScopeSegment(
  val kind: BuildScopeKind,
  val name: String,
  val metadata: Map<String, String> = emptyMap(),
)
