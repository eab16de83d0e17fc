/*
 * Builds a deterministic ExternalSnapshot from collected external sources: a repository root
 * scope, a tree of build scopes plus one heuristic scope per language family, one artifact per
 * language family and normalized path, and the usage of each artifact in each scope. IDs are
 * StableHashService.hash64 values over fixed strings, and every collection handed to the snapshot
 * is sorted, so the same input gives the same output. A first pass over the sources registers
 * explicit leaf scopes, which the second pass needs in order to bind FAMILY_SHARED sources. Member
 * IDs per artifact are read from the mutable universe, while member definitions are copied from
 * the frozen one.
 */
package com.jetbrains.qodana.codegraph.external.snapshot

import com.jetbrains.qodana.codegraph.external.ArtifactScopeBinding
import com.jetbrains.qodana.codegraph.external.ArtifactUsage
import com.jetbrains.qodana.codegraph.external.BuildScope
import com.jetbrains.qodana.codegraph.external.BuildScopeKind
import com.jetbrains.qodana.codegraph.external.ExternalArtifact
import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.ExternalSnapshot
import com.jetbrains.qodana.codegraph.external.ExternalSourceMeta
import com.jetbrains.qodana.codegraph.external.ExternalUniverse
import com.jetbrains.qodana.codegraph.external.FieldArtifactBinding
import com.jetbrains.qodana.codegraph.external.MethodArtifactBinding
import com.jetbrains.qodana.codegraph.external.PropertyArtifactBinding
import com.jetbrains.qodana.codegraph.external.TypeArtifactBinding
import com.jetbrains.qodana.codegraph.external.common.ArtifactKey
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.common.ScopeBindingMode
import com.jetbrains.qodana.codegraph.external.common.ScopeSegment
import com.jetbrains.qodana.codegraph.external.common.StableHashService
import com.jetbrains.qodana.codegraph.external.common.fileFingerprint
import java.nio.file.Path
import java.util.Locale

/**
 * Keeps no state of its own; all maps are local to each freezeSnapshot call.
 */
internal class ExternalSnapshotAssembler {

  /**
   * From universe only the ID-by-artifact-key indexes are read, and from frozenUniverse only its
   * finished maps, which pass through unchanged.
   */
  fun freezeSnapshot(
    projectRoot: Path,
    universe: MutableUniverse,
    frozenUniverse: ExternalUniverse,
    sources: List<ExternalSource>,
    sourceMeta: List<ExternalSourceMeta>
  ): ExternalSnapshot {
    // Normalizing first means the repository scope hash, the root name and each fingerprint do not
    // change with relative paths or "." and ".." segments.
    val normalizedRoot = projectRoot.toAbsolutePath().normalize()
    // The name falls back to the full path when fileName is null, as for a filesystem root, or
    // blank.
    val repoScope = BuildScope(
      id = StableHashService.hash64("EXT-SCOPE|REPOSITORY|$normalizedRoot"),
      kind = BuildScopeKind.REPOSITORY,
      langFamily = null,
      name = normalizedRoot.fileName?.toString()?.ifBlank { null } ?: normalizedRoot.toString(),
      parentScopeId = null,
      metadata = mapOf("rootPath" to normalizedRoot.toString())
    )
    val scopesById = linkedMapOf(repoScope.id to repoScope)
    val heuristicScopeIds = linkedMapOf<ExternalLangFamily, Long>()
    // Per family, the leaf IDs reached by explicit sources; the set drops a leaf that several
    // sources reach.
    val authoritativeLeafScopeIds = linkedMapOf<ExternalLangFamily, LinkedHashSet<Long>>()
    // This pass must finish before any artifact is processed, or a FAMILY_SHARED source handled
    // early would fall back to the heuristic scope even though its family has explicit scopes
    // later in the list.
    for (source in sources) {
      // An explicit source with no segments is not counted as a leaf here; in the second pass
      // scopeIdForSegments returns the repository ID for it.
      if (source.scopeBindingMode == ScopeBindingMode.EXPLICIT && source.scopeSegments.isNotEmpty()) {
        val leafScopeId = scopeIdForSegments(repoScope, scopesById, source.langFamily, source.scopeSegments)
        authoritativeLeafScopeIds.getOrPut(source.langFamily) { linkedSetOf() }.add(leafScopeId)
      }
    }

    val artifactById = linkedMapOf<Long, ExternalArtifact>()
    // Keyed by (artifactId, scopeId); each pair keeps the highest-priority usage.
    val artifactScopeUsage = linkedMapOf<Pair<Long, Long>, ArtifactUsage>()
    val typeArtifactBindings = linkedSetOf<TypeArtifactBinding>()
    val methodArtifactBindings = linkedSetOf<MethodArtifactBinding>()
    val fieldArtifactBindings = linkedSetOf<FieldArtifactBinding>()
    val propertyArtifactBindings = linkedSetOf<PropertyArtifactBinding>()

    // Sources that name the same file in the same family become one artifact, while the same path
    // under two families gives two artifacts.
    val sourcesByArtifact = linkedMapOf<ArtifactKey, MutableList<ExternalSource>>()
    for (source in sources) {
      val key = ArtifactKey(source.langFamily, source.path.toAbsolutePath().normalize())
      sourcesByArtifact.getOrPut(key) { mutableListOf() }.add(source)
    }

    // Sorting by family name and then path string fixes the processing order, whatever order the
    // sources arrived in.
    for ((artifactKey, artifactSources) in sourcesByArtifact.toSortedMap(compareBy<ArtifactKey> { it.langFamily.name }.thenBy { it.path.toString() })) {
      val artifactId = StableHashService.hash64("EXT-ARTIFACT|${artifactKey.langFamily.name}|${artifactKey.path}")
      val fingerprint = fileFingerprint(normalizedRoot, artifactKey.path)
      // The highest-priority kind among the sources wins, e.g. CLASSPATH_JAR (4) over NUGET_DLL
      // (3); on a tie maxByOrNull keeps the first. Each group has at least one source, so the
      // error branch is not reached.
      val kind = artifactSources.map { it.artifactKind }.maxByOrNull { artifactKindPriority(it) }
        ?: error("artifact kind missing")
      artifactById[artifactId] = ExternalArtifact(
        id = artifactId,
        kind = kind,
        langFamily = artifactKey.langFamily,
        path = artifactKey.path.toString(),
        fingerprint = fingerprint
      )

      // Merges scope hits from several sources of this artifact before they enter the shared map.
      val localScopeBindings = linkedMapOf<Long, ArtifactUsage>()
      for (source in artifactSources) {
        when (source.scopeBindingMode) {
          ScopeBindingMode.EXPLICIT -> {
            // Recomputing the chain gives the same IDs as the first pass, and ensureScope leaves
            // existing scopes untouched, so no duplicates appear.
            val scopeId = scopeIdForSegments(repoScope, scopesById, source.langFamily, source.scopeSegments)
            localScopeBindings.merge(scopeId, source.usage, ::moreSpecificUsage)
          }
          ScopeBindingMode.FAMILY_HEURISTIC -> {
            val scopeId = heuristicScopeId(heuristicScopeIds, repoScope, scopesById, source.langFamily)
            localScopeBindings.merge(scopeId, source.usage, ::moreSpecificUsage)
          }
          ScopeBindingMode.FAMILY_SHARED -> {
            // Shared sources bind to every explicit leaf scope of the family, or to its heuristic scope if there is none
            val authoritativeScopes = authoritativeLeafScopeIds[source.langFamily].orEmpty()
            if (authoritativeScopes.isEmpty()) {
              val scopeId = heuristicScopeId(heuristicScopeIds, repoScope, scopesById, source.langFamily)
              localScopeBindings.merge(scopeId, source.usage, ::moreSpecificUsage)
            } else {
              for (scopeId in authoritativeScopes) {
                localScopeBindings.merge(scopeId, source.usage, ::moreSpecificUsage)
              }
            }
          }
        }
      }
      for ((scopeId, usage) in localScopeBindings) {
        artifactScopeUsage.merge(artifactId to scopeId, usage, ::moreSpecificUsage)
      }

      // Every member ID indexed under this artifact's key gets one binding; a key absent from an
      // index yields none.
      for (typeId in universe.typeIdsByArtifactKey[artifactKey].orEmpty().sorted()) {
        typeArtifactBindings.add(TypeArtifactBinding(typeId, artifactId))
      }
      for (methodId in universe.methodIdsByArtifactKey[artifactKey].orEmpty().sorted()) {
        methodArtifactBindings.add(MethodArtifactBinding(methodId, artifactId))
      }
      for (fieldId in universe.fieldIdsByArtifactKey[artifactKey].orEmpty().sorted()) {
        fieldArtifactBindings.add(FieldArtifactBinding(fieldId, artifactId))
      }
      for (propertyId in universe.propertyIdsByArtifactKey[artifactKey].orEmpty().sorted()) {
        propertyArtifactBindings.add(PropertyArtifactBinding(propertyId, artifactId))
      }
    }

    // Scopes and artifacts are sorted by ID, bindings by scope or member ID and then artifact ID,
    // and sources by path, so the output order never depends on input order.
    return ExternalSnapshot(
      typesById = frozenUniverse.typesById,
      methodsById = frozenUniverse.methodsById,
      fieldsById = frozenUniverse.fieldsById,
      propertiesById = frozenUniverse.propertiesById,
      propertyAccessorsByPropertyId = frozenUniverse.propertyAccessorsByPropertyId,
      parentTypeIdsByTypeId = frozenUniverse.parentTypeIdsByTypeId,
      artifactsById = artifactById.toSortedMap(),
      scopesById = scopesById.toSortedMap(),
      artifactScopeBindings = artifactScopeUsage.entries.map { (key, usage) ->
        ArtifactScopeBinding(
          artifactId = key.first,
          scopeId = key.second,
          usage = usage
        )
      }.sortedWith(compareBy<ArtifactScopeBinding> { it.scopeId }.thenBy { it.artifactId }),
      typeArtifactBindings = typeArtifactBindings.sortedWith(compareBy<TypeArtifactBinding> { it.typeId }.thenBy { it.artifactId }),
      methodArtifactBindings = methodArtifactBindings.sortedWith(compareBy<MethodArtifactBinding> { it.methodId }.thenBy { it.artifactId }),
      fieldArtifactBindings = fieldArtifactBindings.sortedWith(compareBy<FieldArtifactBinding> { it.fieldId }.thenBy { it.artifactId }),
      propertyArtifactBindings = propertyArtifactBindings.sortedWith(compareBy<PropertyArtifactBinding> { it.propertyId }.thenBy { it.artifactId }),
      sources = sourceMeta.sortedBy { it.sourcePath }
    )
  }

  /**
   * A tie keeps existing: REFERENCE (3) then COMPILE (4) gives COMPILE, while HEURISTIC then
   * HEURISTIC keeps the first.
   */
  internal fun moreSpecificUsage(
    existing: ArtifactUsage,
    candidate: ArtifactUsage
  ): ArtifactUsage = if (artifactUsagePriority(existing) >= artifactUsagePriority(candidate)) existing else candidate

  /**
   * Exhaustive when without else, so a new kind cannot compile until it has a priority here.
   */
  private fun artifactKindPriority(kind: ExternalArtifactKind): Int = when (kind) {
    ExternalArtifactKind.GRADLE_TOOLING_JAR,
    ExternalArtifactKind.MAVEN_RESOLVER_JAR,
    ExternalArtifactKind.MSBUILD_REF_DLL -> 5
    ExternalArtifactKind.CLASSPATH_JAR,
    ExternalArtifactKind.JDK_CT_SYM,
    ExternalArtifactKind.JDK_JMOD,
    ExternalArtifactKind.DOTNET_SDK_REF -> 4
    ExternalArtifactKind.MAVEN_LOCAL_JAR,
    ExternalArtifactKind.GRADLE_LOCK_JAR,
    ExternalArtifactKind.NUGET_DLL -> 3
  }

  /**
   * Higher means more specific; moreSpecificUsage relies on this order.
   */
  private fun artifactUsagePriority(usage: ArtifactUsage): Int = when (usage) {
    ArtifactUsage.COMPILE -> 4
    ArtifactUsage.REFERENCE -> 3
    ArtifactUsage.SDK_REFERENCE -> 2
    ArtifactUsage.HEURISTIC -> 1
  }

  /**
   * The first scope stored under an ID wins; later calls with that ID change nothing.
   */
  private fun ensureScope(scopesById: MutableMap<Long, BuildScope>, scope: BuildScope) {
    scopesById.putIfAbsent(scope.id, scope)
  }

  /**
   * Walks the segments down from the repository scope, hashing family, kind, name, parent ID and
   * metadata for each, so equal chains collapse into one scope while the same name under another
   * parent gets a new one. Segments [A, B] give id(A) with the repository as parent and id(B) with
   * id(A) as parent, then return id(B); an empty list returns the repository ID.
   */
  private fun scopeIdForSegments(
    repoScope: BuildScope,
    scopesById: MutableMap<Long, BuildScope>,
    langFamily: ExternalLangFamily,
    segments: List<ScopeSegment>
  ): Long {
    var parentId: Long = repoScope.id
    for (segment in segments) {
      // Sorting by key makes {b=2, a=1} and {a=1, b=2} both "a=1&b=2", so insertion order of
      // metadata cannot change the ID.
      val metadataKey = segment.metadata.entries
        .sortedBy { it.key }
        .joinToString("&") { "${it.key}=${it.value}" }
      val scopeId = StableHashService.hash64(
        "EXT-SCOPE|${langFamily.name}|${segment.kind.name}|${segment.name}|$parentId|$metadataKey"
      )
      ensureScope(
        scopesById,
        BuildScope(
          id = scopeId,
          kind = segment.kind,
          langFamily = langFamily,
          name = segment.name,
          parentScopeId = parentId,
          metadata = segment.metadata.toSortedMap()
        )
      )
      // The next segment hangs under this one, and after the loop this holds the leaf.
      parentId = scopeId
    }
    return parentId
  }

  /**
   * Creates the family's heuristic scope under the repository scope on first use and caches its ID
   * for the rest of the call; the ID depends only on the family name, not on the project root.
   */
  private fun heuristicScopeId(
    heuristicScopeIds: MutableMap<ExternalLangFamily, Long>,
    repoScope: BuildScope,
    scopesById: MutableMap<Long, BuildScope>,
    langFamily: ExternalLangFamily
  ): Long {
    return heuristicScopeIds.getOrPut(langFamily) {
      val scopeId = StableHashService.hash64("EXT-SCOPE|${langFamily.name}|HEURISTIC")
      ensureScope(
        scopesById,
        BuildScope(
          id = scopeId,
          kind = BuildScopeKind.HEURISTIC,
          langFamily = langFamily,
          name = "${langFamily.name.lowercase(Locale.US)}-heuristic",
          parentScopeId = repoScope.id,
          metadata = mapOf("family" to langFamily.name.lowercase(Locale.US))
        )
      )
      scopeId
    }
  }
}
