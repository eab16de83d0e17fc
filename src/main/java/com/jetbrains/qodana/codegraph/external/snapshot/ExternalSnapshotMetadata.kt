/*
 * Snapshot metadata is a list of artifact entries. writeSnapshotMetadata builds the metadata from
 * the snapshot before writing it to the target path.
 */
package com.jetbrains.qodana.codegraph.external.snapshot

import com.jetbrains.qodana.codegraph.external.ExternalSnapshot
import java.nio.file.Path

data class ExternalSnapshotMetadata(val artifacts: List<ArtifactEntry>)

fun writeSnapshotMetadata(target: Path, snapshot: ExternalSnapshot) {
  val metadata = ExternalSnapshotMetadataBuilder.build(snapshot)
  ExternalSnapshotMetadataWriter.write(target, metadata)
}
