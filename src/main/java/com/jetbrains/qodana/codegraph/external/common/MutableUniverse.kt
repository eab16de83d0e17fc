/*
 * Collects external types, methods, fields, properties and type parents in insertion-ordered maps
 * keyed by id, and merges repeated sightings of the same id into one entry. JVM types are given
 * one id per fqn and generic arity, and a raw sighting is folded into a generic one whenever the
 * two meet. Callers should use the id returned by upsertType for owners and parents, because a
 * later upsert can migrate that id and rewrite the references already stored. freeze turns the
 * accumulated state into an ExternalUniverse sorted by id; the artifact indexes and the fqn map
 * are not part of it.
 */
package com.jetbrains.qodana.codegraph.external.common

import com.jetbrains.qodana.codegraph.external.ExternalFieldCore
import com.jetbrains.qodana.codegraph.external.ExternalFieldTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.ExternalMethodCore
import com.jetbrains.qodana.codegraph.external.ExternalMethodTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalPropertyAccessors
import com.jetbrains.qodana.codegraph.external.ExternalPropertyCore
import com.jetbrains.qodana.codegraph.external.ExternalPropertyTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalSourceMeta
import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.ExternalTypeCore
import com.jetbrains.qodana.codegraph.external.ExternalUniverse
import com.jetbrains.qodana.codegraph.external.TypeKind

internal class MutableUniverse {
  // JVM classes can be discovered from both type-use signatures (raw first) and declaration signatures.
  // Canonicalize to a single id per JVM fqn by preferring the most generic id seen, so that:
  // - references like Map (seen in a field type) can be linked to Map<K,V> (seen as a declaration),
  // - references like Map<K,V> (seen as a declaration) and Map (seen as a type-use) coalesce into one class.
  val typesById: LinkedHashMap<Long, ExternalTypeCore> = linkedMapOf()

  /**
   * Keyed by the method core id; addMethod merges a repeated id instead of replacing it.
   */
  val methodsById: LinkedHashMap<Long, Pair<ExternalMethodCore, ExternalMethodTypeSig>> = linkedMapOf()
  val fieldsById: LinkedHashMap<Long, Pair<ExternalFieldCore, ExternalFieldTypeSig>> = linkedMapOf()
  val propertiesById: LinkedHashMap<Long, Pair<ExternalPropertyCore, ExternalPropertyTypeSig>> = linkedMapOf()
  val propertyAccessorsByPropertyId: LinkedHashMap<Long, ExternalPropertyAccessors> = linkedMapOf()
  /**
   * Child type id to the set of its parent ids; migrateJvmTypeId rewrites both keys and members
   * here.
   */
  val parentTypeIdsByTypeId: LinkedHashMap<Long, MutableSet<Long>> = linkedMapOf()

  /**
   * Filled only when an upsert or add call passes an artifact key, so ids added without a key
   * appear in no set.
   */
  val typeIdsByArtifactKey: LinkedHashMap<ArtifactKey, MutableSet<Long>> = linkedMapOf()
  val methodIdsByArtifactKey: LinkedHashMap<ArtifactKey, MutableSet<Long>> = linkedMapOf()
  val fieldIdsByArtifactKey: LinkedHashMap<ArtifactKey, MutableSet<Long>> = linkedMapOf()
  val propertyIdsByArtifactKey: LinkedHashMap<ArtifactKey, MutableSet<Long>> = linkedMapOf()

  /**
   * One fqn can hold several ids when its sightings have different nonzero generic arities.
   */
  private val jvmTypeIdsByFqn: LinkedHashMap<String, MutableSet<Long>> = linkedMapOf()

  /**
   * Sorting by id makes the output independent of the order in which symbols were added, and
   * sources are ordered by sourcePath.
   */
  fun freeze(sources: List<ExternalSourceMeta>): ExternalUniverse {
    return ExternalUniverse(
      typesById = typesById.toSortedMap(),
      methodsById = methodsById.toSortedMap(),
      fieldsById = fieldsById.toSortedMap(),
      propertiesById = propertiesById.toSortedMap(),
      propertyAccessorsByPropertyId = propertyAccessorsByPropertyId.toSortedMap(),
      parentTypeIdsByTypeId = parentTypeIdsByTypeId
        .mapValues { (_, value) -> value.toSortedSet() }
        .toSortedMap(),
      sources = sources.sortedBy { it.sourcePath },
    )
  }

  /**
   * Resolves the canonical id first and then inserts the type or merges it into the entry there:
   * the larger arity, the first non-blank module, the wider visibility and the richer kind.
   */
  fun upsertType(
    type: ExternalTypeCore,
    artifactKey: ArtifactKey? = null,
  ): Long {
    val canonicalId = resolveJvmTypeId(type)

    val existing = typesById[canonicalId]
    if (existing == null) {
      // The copy is needed because the canonical id can differ from type.id, for example when
      // type.id replaced an earlier raw id.
      typesById[canonicalId] = type.copy(id = canonicalId)
    } else {
      val mergedArity = maxOf(existing.genericArity, type.genericArity)
      typesById[canonicalId] = existing.copy(
        genericArity = mergedArity,
        moduleOrAssembly = if (existing.moduleOrAssembly.isNotBlank()) existing.moduleOrAssembly else type.moduleOrAssembly,
        visibility = moreVisible(existing.visibility, type.visibility),
        kind = mergeKind(existing.kind, type.kind),
      )
    }

    if (artifactKey != null) {
      typeIdsByArtifactKey.getOrPut(artifactKey) { linkedSetOf() }.add(canonicalId)
    }

    return canonicalId
  }

  /**
   * Non-JVM types keep their own id. For JVM types, a raw Map with id 10 is stored first; Map with
   * arity 2 and id 20 finds no exact match, migrates 10 to 20 and returns 20; a later raw Map then
   * resolves to 20 through the anyGenericId branch.
   */
  private fun resolveJvmTypeId(type: ExternalTypeCore): Long {
    if (type.langFamily != ExternalLangFamily.JVM) return type.id

    val knownIds = jvmTypeIdsByFqn[type.fqn] ?: emptySet()
    val exactArityId = knownIds.firstOrNull { typesById[it]?.genericArity == type.genericArity }
    if (exactArityId != null) return exactArityId

    // A raw sighting joins any existing generic id for the same fqn.
    val anyGenericId = knownIds.firstOrNull { (typesById[it]?.genericArity ?: 0) > 0 }
    if (type.genericArity == 0 && anyGenericId != null) return anyGenericId

    val rawId = knownIds.firstOrNull { (typesById[it]?.genericArity ?: 0) == 0 }
    if (type.genericArity > 0 && rawId != null) {
      migrateJvmTypeId(fqn = type.fqn, oldId = rawId, newId = type.id)
      jvmTypeIdsByFqn.getOrPut(type.fqn) { linkedSetOf() }.add(type.id)
      return type.id
    }

    // Keep multiple generic arities distinct so they don't collide into one id.
    jvmTypeIdsByFqn.getOrPut(type.fqn) { linkedSetOf() }.add(type.id)

    // Reached for the first sighting of an fqn, or for a generic arity when neither a matching
    // arity nor a raw id is known.
    return type.id
  }

  /**
   * Move a previously discovered (raw) JVM type to a new more generic id and rewrite all references.
   */
  private fun migrateJvmTypeId(fqn: String, oldId: Long, newId: Long) {
    // Migrating an id onto itself would change nothing.
    if (oldId == newId) return

    // If the old id is not in typesById, no entry moves and no references are rewritten.
    val oldType = typesById.remove(oldId) ?: return
    // The moved entry keeps the raw data, and the calling upsertType then merges the incoming type
    // into it.
    typesById[newId] = oldType.copy(id = newId)

    // Type hierarchy references.
    val oldParents = parentTypeIdsByTypeId.remove(oldId)
    if (oldParents != null) {
      val newParentsSet = parentTypeIdsByTypeId.getOrPut(newId) { linkedSetOf() }
      newParentsSet.addAll(oldParents.map { if (it == oldId) newId else it })
    }
    parentTypeIdsByTypeId.replaceAll { _, parentIds ->
      parentIds.mapTo(linkedSetOf()) { if (it == oldId) newId else it }
    }

    // Artifacts.
    typeIdsByArtifactKey.values.forEach { ids ->
      if (ids.remove(oldId)) ids.add(newId)
    }

    // Owner type references.
    methodsById.replaceAll { _, (core, sig) ->
      if (core.ownerTypeId != oldId) return@replaceAll core to sig
      core.copy(ownerTypeId = newId) to sig
    }
    fieldsById.replaceAll { _, (core, sig) ->
      if (core.ownerTypeId != oldId) return@replaceAll core to sig
      core.copy(ownerTypeId = newId) to sig
    }
    propertiesById.replaceAll { _, (core, sig) ->
      if (core.ownerTypeId != oldId) return@replaceAll core to sig
      core.copy(ownerTypeId = newId) to sig
    }

    // Update fqn map membership.
    val ids = jvmTypeIdsByFqn.getOrPut(fqn) { linkedSetOf() }
    ids.remove(oldId)
    ids.add(newId)
  }

  /**
   * Self-edges are dropped, and a repeated parent collapses in the set.
   */
  fun addParent(typeId: Long, parentTypeId: Long) {
    if (typeId == parentTypeId) return
    parentTypeIdsByTypeId.getOrPut(typeId) { linkedSetOf() }.add(parentTypeId)
  }

  /**
   * On a repeated id, visibility widens and hasVarargs is ORed. The signature with a non-null
   * typeSig wins, and when both have one, the existing signature is kept with its parameter names
   * filled in from the candidate.
   */
  fun addMethod(
    core: ExternalMethodCore,
    typeSig: ExternalMethodTypeSig,
    artifactKey: ArtifactKey? = null,
  ) {
    val existing = methodsById[core.id]
    if (existing == null) {
      methodsById[core.id] = core to typeSig
    }
    else {
      val mergedCore = existing.first.copy(
        visibility = moreVisible(existing.first.visibility, core.visibility),
        hasVarargs = existing.first.hasVarargs || core.hasVarargs,
      )
      val mergedSig = when {
        // Core-only method with unknown type info.
        existing.second.typeSig == null -> typeSig
        typeSig.typeSig == null -> existing.second
        else -> {
          // existing.second.typeSig is non-null here because the first branch took the null case.
          val existingTypeSig = existing.second.typeSig ?: error("existing typeSig missing")
          // The merged list is sized by the existing signature's totalParams, so the candidate's
          // extra names are dropped.
          val mergedParamNames = mergeParamNames(
            totalParams = existingTypeSig.totalParams,
            existing = existing.second.paramNames,
            candidate = typeSig.paramNames,
          )
          existing.second.copy(paramNames = mergedParamNames)
        }
      }
      methodsById[core.id] = mergedCore to mergedSig
    }

    if (artifactKey != null) {
      methodIdsByArtifactKey.getOrPut(artifactKey) { linkedSetOf() }.add(core.id)
    }
  }

  /**
   * On a repeated id, visibility widens, and the first non-null field type is kept.
   */
  fun addField(
    core: ExternalFieldCore,
    typeSig: ExternalFieldTypeSig,
    artifactKey: ArtifactKey? = null,
  ) {
    val existing = fieldsById[core.id]
    if (existing == null) {
      fieldsById[core.id] = core to typeSig
    }
    else {
      val mergedCore = existing.first.copy(
        visibility = moreVisible(existing.first.visibility, core.visibility),
      )
      fieldsById[core.id] = mergedCore to existing.second.copy(type = existing.second.type ?: typeSig.type)
    }

    if (artifactKey != null) {
      fieldIdsByArtifactKey.getOrPut(artifactKey) { linkedSetOf() }.add(core.id)
    }
  }

  fun addProperty(
    core: ExternalPropertyCore,
    typeSig: ExternalPropertyTypeSig,
    accessors: ExternalPropertyAccessors,
    artifactKey: ArtifactKey? = null,
  ) {
    // Merges repeated ids in the same way as addField.
    val existing = propertiesById[core.id]
    if (existing == null) {
      propertiesById[core.id] = core to typeSig
    }
    else {
      val mergedCore = existing.first.copy(
        visibility = moreVisible(existing.first.visibility, core.visibility),
      )
      propertiesById[core.id] = mergedCore to existing.second.copy(type = existing.second.type ?: typeSig.type)
    }

    // Each accessor id is set once: a later call only fills a getter or setter that is still null.
    val existingAccessors = propertyAccessorsByPropertyId[core.id]
    propertyAccessorsByPropertyId[core.id] = ExternalPropertyAccessors(
      propertyId = core.id,
      getterMethodId = existingAccessors?.getterMethodId ?: accessors.getterMethodId,
      setterMethodId = existingAccessors?.setterMethodId ?: accessors.setterMethodId,
    )

    if (artifactKey != null) {
      propertyIdsByArtifactKey.getOrPut(artifactKey) { linkedSetOf() }.add(core.id)
    }
  }

  /**
   * Blank names count as missing. With totalParams 3, existing ["a", "", null] and candidate
   * [null, "b"], the result is ["a", "b", null].
   */
  private fun mergeParamNames(totalParams: Int, existing: List<String?>, candidate: List<String?>): List<String?> {
    if (totalParams <= 0) return emptyList()
    return List(totalParams) { idx ->
      existing.getOrNull(idx)?.takeIf { it.isNotBlank() }
        ?: candidate.getOrNull(idx)?.takeIf { it.isNotBlank() }
    }
  }

  /**
   * UNKNOWN always gives way to the other kind, and CLASS gives way to any other kind; in every
   * other case the existing kind wins.
   */
  private fun mergeKind(existing: TypeKind, candidate: TypeKind): TypeKind {
    return when {
      existing == TypeKind.UNKNOWN -> candidate
      candidate == TypeKind.UNKNOWN -> existing
      // Prefer richer kinds over generic CLASS.
      existing == TypeKind.CLASS && candidate != TypeKind.CLASS -> candidate
      else -> existing
    }
  }

  /**
   * Ranks PUBLIC over PROTECTED over INTERNAL; for example, PRIVATE and INTERNAL give INTERNAL.
   * Any other pair gives PRIVATE.
   */
  private fun moreVisible(a: ExternalSymbolVisibility, b: ExternalSymbolVisibility): ExternalSymbolVisibility {
    return when {
      a == ExternalSymbolVisibility.PUBLIC || b == ExternalSymbolVisibility.PUBLIC -> ExternalSymbolVisibility.PUBLIC
      a == ExternalSymbolVisibility.PROTECTED || b == ExternalSymbolVisibility.PROTECTED -> ExternalSymbolVisibility.PROTECTED
      a == ExternalSymbolVisibility.INTERNAL || b == ExternalSymbolVisibility.INTERNAL -> ExternalSymbolVisibility.INTERNAL
      else -> ExternalSymbolVisibility.PRIVATE
    }
  }
}
