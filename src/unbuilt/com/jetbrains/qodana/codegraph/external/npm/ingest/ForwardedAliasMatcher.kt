/*
 * True for a pending public export alias only when both its artifact-key path and its exported
 * name equal the given ones.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import java.nio.file.Path

private class ForwardedAliasMatcher(
    private val path: Path,
    private val name: String,
) : (TsDeclarationIngestor.PendingPublicExportAlias) -> Boolean {
    override fun invoke(it: TsDeclarationIngestor.PendingPublicExportAlias): Boolean =
        it.context.artifactKey.path == path && it.exportedName == name
}
