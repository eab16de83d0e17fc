/*
 * Wraps an indexing result with an integer version, compared by value.
 */
package com.jetbrains.qodana.codegraph.external.common

import com.jetbrains.qodana.codegraph.external.ExternalIndexingResult

data class ExternalCacheBundle(
  val version: Int,
  val result: ExternalIndexingResult,
)
