/*
 * Like ManifestDescriptorFile, but with a String path, one framework, and a fingerprint.
 */
package com.jetbrains.qodana.codegraph.external.cache

data class ManifestDescriptorInput(
  val path: String,
  val framework: String,
  val fingerprint: String,
)
