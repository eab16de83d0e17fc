/*
 * Checks whether a path exists as a regular file, following symbolic links, so directories return
 * false.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import java.nio.file.Files
import java.nio.file.Path

internal object RegularFileCheck : (Path) -> Boolean {
    override fun invoke(it: Path): Boolean = Files.isRegularFile(it)
}
