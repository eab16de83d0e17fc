/*
 * Resolves a string beside the source file and normalizes it: './x' from 'a/b.d.ts' gives 'a/x'.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import java.nio.file.Path

internal class SiblingRelativePath(private val sourcePath: Path) : (String) -> Path {
    override fun invoke(it: String): Path = sourcePath.parent.resolve(it).normalize()
}
