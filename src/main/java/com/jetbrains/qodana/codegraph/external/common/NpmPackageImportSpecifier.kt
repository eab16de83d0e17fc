package com.jetbrains.qodana.codegraph.external.common

/** An npm package name with optional package subpath. */
data class NpmPackageImportSpecifier(
    val name: String,
    val subpath: String?,
)
