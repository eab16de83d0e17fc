/*
 * Extracts the single Long stored in a type-map entry and discards the key.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

private object TypeEntryValue : (Map.Entry<TsDeclarationIngestor.DeclarationKey, Long>) -> Long {
    override fun invoke(it: Map.Entry<TsDeclarationIngestor.DeclarationKey, Long>): Long = it.value
}
