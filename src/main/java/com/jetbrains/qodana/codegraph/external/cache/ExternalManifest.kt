/*
 * Bundles the cache version, source strategy, JVM and dotnet inputs, and descriptor list;
 * data-class equality compares all five.
 */
package com.jetbrains.qodana.codegraph.external.cache

data class ExternalManifest(
  val cacheVersion: Int,
  val sourceStrategy: String,
  val jvm: JvmManifestInputs,
  val dotnet: DotnetManifestInputs,
  val descriptors: List<ManifestDescriptorInput>,
)
