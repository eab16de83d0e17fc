/*
 * Renders a declaration path as text using Path.toString.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import java.nio.file.Path

internal object DeclarationPathText : (Path) -> CharSequence {
    override fun invoke(it: Path): CharSequence = it.toString()
}
