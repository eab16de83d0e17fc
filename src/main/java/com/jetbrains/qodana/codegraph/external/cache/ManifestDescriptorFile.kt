/*
 * Pairs a file Path with a list of framework names.
 */
package com.jetbrains.qodana.codegraph.external.cache

import java.nio.file.Path

data class ManifestDescriptorFile(
  val path: Path,
  val frameworks: List<String>,
)
