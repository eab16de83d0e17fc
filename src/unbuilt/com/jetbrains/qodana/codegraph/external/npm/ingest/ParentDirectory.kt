/*
 * Returns a path's parent, or null when the path has no parent.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import java.nio.file.Path

internal object ParentDirectory : (Path) -> Path? {
    override fun invoke(it: Path): Path? = it.parent
}
