package com.jetbrains.qodana.codegraph.external.snapshot

/**
 * Holds one ArtifactEntry per artifact; the list may be empty.
 */
data class ExternalSnapshotMetadata(val artifacts: List<ArtifactEntry>)
