/*
 * Holds discovered sources, the strategy name and status flags; fallbackUsed defaults false.
 */
package com.jetbrains.qodana.codegraph.external.common

data class DiscoveryOutcome(
  val sources: List<ExternalSource>,
  val strategy: String,
  val authoritative: Boolean,
  val toolAccessible: Boolean,
  val fallbackUsed: Boolean = false,
)
