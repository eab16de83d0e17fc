/*
 * Optional .NET settings: SDK root and version, NuGet assets files, package roots, and whether SDK
 * references are included. Every field has a default.
 */
package com.jetbrains.qodana.codegraph.external

import java.nio.file.Path

data class DotnetExternalConfig(
    val dotnetRoot: Path? = null,
    val dotnetVersion: String? = null,
    val nugetAssetsFiles: List<Path> = emptyList(),
    val packageRoots: List<Path> = emptyList(),
    val includeSdkRefs: Boolean = true,
    val dotnetSymbolDumpProjectDir: Path? = null,
)
