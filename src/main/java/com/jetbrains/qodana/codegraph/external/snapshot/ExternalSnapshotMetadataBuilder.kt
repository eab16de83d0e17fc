/*
 * Builds a metadata summary of an external snapshot with one entry per artifact. build first
 * indexes source kinds by artifact path, and scope names and binding counts by artifact id. It
 * then joins these indexes onto each artifact and sorts the entries by lowercased file name,
 * language family and fingerprint, so the order does not depend on map iteration order.
 */
package com.jetbrains.qodana.codegraph.external.snapshot

import com.jetbrains.qodana.codegraph.external.ExternalArtifact
import com.jetbrains.qodana.codegraph.external.ExternalSnapshot
import java.nio.file.Path

internal object ExternalSnapshotMetadataBuilder {
  fun build(snapshot: ExternalSnapshot): ExternalSnapshotMetadata {
    // Sources are matched to artifacts by path rather than id, and kinds are deduplicated, so two
    // sources of one kind at one path give a single kind.
    val sourcesByPath = snapshot.sources.groupBy { it.sourcePath }.mapValues { (_, list) ->
      list.map { it.sourceKind }.distinct().sorted()
    }

    val scopeNamesByArtifact = groupScopesByArtifact(snapshot)
    val countsByArtifact = countsByArtifact(snapshot)

    val artifacts = snapshot.artifactsById.values.map { artifact ->
      ArtifactEntry(
        name = artifact.basename(),
        kind = artifact.kind.name,
        langFamily = artifact.langFamily.name,
        fingerprint = artifact.fingerprint,
        sources = sourcesByPath[artifact.path].orEmpty(),
        scopes = scopeNamesByArtifact[artifact.id].orEmpty(),
        counts = countsByArtifact[artifact.id] ?: EMPTY_COUNTS,
      )
    }.sortedWith(ARTIFACT_ORDER)

    return ExternalSnapshotMetadata(artifacts)
  }

  private fun countsByArtifact(snapshot: ExternalSnapshot): Map<Long, Counts> {
    val types = snapshot.typeArtifactBindings.groupingBy { it.artifactId }.eachCount()
    val methods = snapshot.methodArtifactBindings.groupingBy { it.artifactId }.eachCount()
    val fields = snapshot.fieldArtifactBindings.groupingBy { it.artifactId }.eachCount()
    val properties = snapshot.propertyArtifactBindings.groupingBy { it.artifactId }.eachCount()

    val allArtifactIds = (types.keys + methods.keys + fields.keys + properties.keys).distinct()
    // Only ids with at least one binding get an entry, and build falls back to EMPTY_COUNTS for
    // the rest; 2 type bindings and nothing else give Counts(2, 0, 0, 0).
    return allArtifactIds.associateWith { artId ->
      Counts(
        types = types[artId] ?: 0,
        methods = methods[artId] ?: 0,
        fields = fields[artId] ?: 0,
        properties = properties[artId] ?: 0,
      )
    }
  }

  private fun groupScopesByArtifact(snapshot: ExternalSnapshot): Map<Long, List<String>> {
    val byArtifact = LinkedHashMap<Long, MutableSet<String>>()
    for (binding in snapshot.artifactScopeBindings) {
      // Bindings whose scope id is absent from scopesById are skipped.
      val scope = snapshot.scopesById[binding.scopeId] ?: continue
      byArtifact.getOrPut(binding.artifactId) { LinkedHashSet() }.add(scope.name)
    }
    // The sets have already dropped duplicate scope names before sorting.
    return byArtifact.mapValues { (_, names) -> names.sorted() }
  }

  private fun ExternalArtifact.basename(): String = Path.of(path).fileName.toString()

  private val EMPTY_COUNTS = Counts(types = 0, methods = 0, fields = 0, properties = 0)

  /**
   * Two "util.jar" artifacts from different directories tie on name and are ordered by langFamily,
   * then fingerprint.
   */
  private val ARTIFACT_ORDER: Comparator<ArtifactEntry> = compareBy<ArtifactEntry> { it.name.lowercase() }
    .thenBy { it.langFamily }
    .thenBy { it.fingerprint }
}
