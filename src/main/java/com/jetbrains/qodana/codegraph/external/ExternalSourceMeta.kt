package com.jetbrains.qodana.codegraph.external

/**
 * Describes an external source: its [id], a [sourceKind] label, the [sourcePath]
 * of the artifact and a [fingerprint] of its content.
 */
data class ExternalSourceMeta(
  val id: Long,
  /** Short kind label of the source. */
  val sourceKind: String,
  val sourcePath: String,
  val fingerprint: String,
)
