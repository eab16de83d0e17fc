/*
 * Tests a declaration-map entry: it is true only when the key's path and name equal the given path
 * and resolved name. The set of values is ignored.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import java.nio.file.Path

private class FieldEntryMatcher(
    private val path: Path,
    private val resolvedName: String,
) : (Map.Entry<TsDeclarationIngestor.DeclarationKey, Set<Long>>) -> Boolean {
    override fun invoke(entry: Map.Entry<TsDeclarationIngestor.DeclarationKey, Set<Long>>): Boolean =
        entry.key.path == path && entry.key.name == resolvedName
}
