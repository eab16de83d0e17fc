/*
 * Bundles two lists of external sources, split into heuristic and base ones, with a separate list
 * of strings.
 */
package com.jetbrains.qodana.codegraph.external.jvm.discovery

import com.jetbrains.qodana.codegraph.external.common.ExternalSource

data class JvmMetadataDiscovery(
  val heuristicSources: List<ExternalSource>,
  val baseSources: List<ExternalSource>,
  val heuristicMissing: List<String>,
)
