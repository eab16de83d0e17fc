package com.jetbrains.qodana.codegraph.external.cache

/**
 * Data class, so equality compares all six fields, including list order.
 */
data class JvmManifestInputs(
    val jdkHome: String,
    val javaVersion: String,
    val classpathJars: List<ManifestFileInput>,
    val classpathFiles: List<ManifestFileInput>,
    val includeJdkApis: Boolean,
    val enableAccessorPropertySynthesis: Boolean,
)
