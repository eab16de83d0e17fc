/*
 * Matches a type-map entry, whose value is a single Long, when its key's path and name equal the
 * given path and resolved name.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import java.nio.file.Path

private class TypeEntryMatcher(
    private val path: Path,
    private val resolvedName: String,
) : (Map.Entry<TsDeclarationIngestor.DeclarationKey, Long>) -> Boolean {
    override fun invoke(entry: Map.Entry<TsDeclarationIngestor.DeclarationKey, Long>): Boolean =
        entry.key.path == path && entry.key.name == resolvedName
}
