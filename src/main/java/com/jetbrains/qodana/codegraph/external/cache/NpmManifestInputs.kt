/*
 * Groups a standard-library flag, default library file names and manifest source inputs.
 */
package com.jetbrains.qodana.codegraph.external.cache

data class NpmManifestInputs(
  val includeTsStandardLib: Boolean,
  val defaultLibFiles: List<String>,
  val sources: List<ManifestFileInput>,
)
