/*
 * One artifact's entry in the snapshot metadata: its identity, fingerprint, sources, scopes and
 * member counts.
 */
package com.jetbrains.qodana.codegraph.external.snapshot

data class ArtifactEntry(
    val name: String,
    val kind: String,
    val langFamily: String,
    val fingerprint: String,
    val sources: List<String>,
    val scopes: List<String>,
    val counts: Counts,
)
