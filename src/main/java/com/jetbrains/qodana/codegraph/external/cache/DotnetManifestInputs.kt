/*
 * Bundles the .NET settings, NuGet assets files and package roots into one value-equal record.
 */
package com.jetbrains.qodana.codegraph.external.cache

data class DotnetManifestInputs(
    val includeSdkRefs: Boolean,
    val dotnetVersion: String,
    val symbolDumpDir: String,
    val nugetAssetsFiles: List<ManifestFileInput>,
    val packageRoots: List<String>,
)
