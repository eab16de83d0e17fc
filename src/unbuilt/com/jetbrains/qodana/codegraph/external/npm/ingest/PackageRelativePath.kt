/*
 * Resolves a relative string under the package directory, then normalizes away '.' and '..'
 * segments.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import java.nio.file.Path

internal class PackageRelativePath(private val packageDir: Path) : (String) -> Path {
    override fun invoke(it: String): Path = packageDir.resolve(it).normalize()
}
