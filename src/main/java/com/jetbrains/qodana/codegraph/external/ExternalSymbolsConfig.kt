/*
 * Bundles the external symbol settings: an on switch, a source strategy defaulting to AUTO, JVM
 * and .NET settings, and optional cache and metadata paths.
 */
package com.jetbrains.qodana.codegraph.external

import java.nio.file.Path

data class ExternalSymbolsConfig(
    val enabled: Boolean = true,
    val sourceStrategy: ExternalSourceStrategy = ExternalSourceStrategy.AUTO,
    val jvm: JvmExternalConfig = JvmExternalConfig(),
    val dotnet: DotnetExternalConfig = DotnetExternalConfig(),
    val cacheEnabled: Boolean = true,
    val cacheDir: Path? = null,
    val metadataPath: Path? = null,
)
