/*
 * Exposes a declaration-map entry's set of Long values as a lazy sequence and ignores the key.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

private object FieldEntryValues : (Map.Entry<TsDeclarationIngestor.DeclarationKey, Set<Long>>) -> Sequence<Long> {
    override fun invoke(it: Map.Entry<TsDeclarationIngestor.DeclarationKey, Set<Long>>): Sequence<Long> = it.value.asSequence()
}
