/*
 * Pairs a path string with its fingerprint; data-class equality compares both.
 */
package com.jetbrains.qodana.codegraph.external.cache

data class ManifestFileInput(
  val path: String,
  val fingerprint: String,
)
