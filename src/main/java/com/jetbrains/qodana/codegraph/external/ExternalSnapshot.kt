package com.jetbrains.qodana.codegraph.external

/**
 * In-memory snapshot of the external-symbol dataset.
 *
 * - entities are kept in maps keyed by id;
 * - artifacts, scopes, their bindings and sources are kept separately.
 */
data class ExternalSnapshot(
    val typesById: Map<Long, ExternalTypeCore>,
    val methodsById: Map<Long, Pair<ExternalMethodCore, ExternalMethodTypeSig>>,
    val fieldsById: Map<Long, Pair<ExternalFieldCore, ExternalFieldTypeSig>>,
    val propertiesById: Map<Long, Pair<ExternalPropertyCore, ExternalPropertyTypeSig>>,
    val propertyAccessorsByPropertyId: Map<Long, ExternalPropertyAccessors>,
    val parentTypeIdsByTypeId: Map<Long, Set<Long>>,
    val artifactsById: Map<Long, ExternalArtifact>,
    val scopesById: Map<Long, BuildScope>,
    val artifactScopeBindings: List<ArtifactScopeBinding>,
    val typeArtifactBindings: List<TypeArtifactBinding>,
    val methodArtifactBindings: List<MethodArtifactBinding>,
    val fieldArtifactBindings: List<FieldArtifactBinding>,
    val propertyArtifactBindings: List<PropertyArtifactBinding>,
    val sources: List<ExternalSourceMeta>,
) {
    /** Returns artifact ids bound to any scope visible from [scopeId]. */
    fun artifactIdsVisibleIn(scopeId: Long): Set<Long> {
        // Visibility runs downward: if scope 2 has parent 1 and artifact 10 is bound to scope 2,
        // then querying scope 1 or scope 2 returns {10}. If artifact 10 were bound to scope 1
        // instead, only querying scope 1 would return it.
        val scopeIds = scopeIdsVisibleIn(scopeId)
        return artifactScopeBindings
            .asSequence()
            .filter { it.scopeId in scopeIds }
            .mapTo(mutableSetOf()) { it.artifactId }
    }

    /** Returns type ids bound to artifacts visible from [scopeId]. */
    fun typeIdsVisibleIn(scopeId: Long): Set<Long> {
        // The scope walk and artifact set are recomputed on each call. The same holds for the
        // method, field and property queries.
        val artifactIds = artifactIdsVisibleIn(scopeId)
        return typeArtifactBindings
            .asSequence()
            .filter { it.artifactId in artifactIds }
            .mapTo(mutableSetOf()) { it.typeId }
    }

    /** Returns method ids bound to artifacts visible from [scopeId]. */
    fun methodIdsVisibleIn(scopeId: Long): Set<Long> {
        val artifactIds = artifactIdsVisibleIn(scopeId)
        return methodArtifactBindings
            .asSequence()
            .filter { it.artifactId in artifactIds }
            .mapTo(mutableSetOf()) { it.methodId }
    }

    /** Returns field ids bound to artifacts visible from [scopeId]. */
    fun fieldIdsVisibleIn(scopeId: Long): Set<Long> {
        val artifactIds = artifactIdsVisibleIn(scopeId)
        return fieldArtifactBindings
            .asSequence()
            .filter { it.artifactId in artifactIds }
            .mapTo(mutableSetOf()) { it.fieldId }
    }

    /** Returns property ids bound to artifacts visible from [scopeId]. */
    fun propertyIdsVisibleIn(scopeId: Long): Set<Long> {
        val artifactIds = artifactIdsVisibleIn(scopeId)
        return propertyArtifactBindings
            .asSequence()
            .filter { it.artifactId in artifactIds }
            .mapTo(mutableSetOf()) { it.propertyId }
    }

    /** Returns [scopeId] and all of its descendant scopes (breadth-first), or an empty set for an unknown scope. */
    fun scopeIdsVisibleIn(scopeId: Long): Set<Long> {
        // An unknown scope makes every visibility query return an empty set.
        if (scopeId !in scopesById) return emptySet()
        // The child index is rebuilt on every call. Top-level scopes group under the null key,
        // which the walk never reaches.
        val childrenByParent = linkedMapOf<Long?, MutableSet<Long>>()
        for (scope in scopesById.values) {
            childrenByParent.getOrPut(scope.parentScopeId) { mutableSetOf() }.add(scope.id)
        }

        // Insertion order keeps the result breadth-first, starting with scopeId itself.
        val out = linkedSetOf<Long>()
        val queue = ArrayDeque<Long>()
        queue.add(scopeId)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // A scope reached twice is expanded only once, so a parent cycle or a scope naming
            // itself as parent cannot loop forever or add duplicates.
            if (!out.add(current)) continue
            for (child in childrenByParent[current].orEmpty()) {
                queue.addLast(child)
            }
        }
        return out
    }

    companion object {
        /**
         * With no scopes, every visibility query on this snapshot returns an empty set.
         */
        fun empty(): ExternalSnapshot = ExternalSnapshot(
            typesById = emptyMap(),
            methodsById = emptyMap(),
            fieldsById = emptyMap(),
            propertiesById = emptyMap(),
            propertyAccessorsByPropertyId = emptyMap(),
            parentTypeIdsByTypeId = emptyMap(),
            artifactsById = emptyMap(),
            scopesById = emptyMap(),
            artifactScopeBindings = emptyList(),
            typeArtifactBindings = emptyList(),
            methodArtifactBindings = emptyList(),
            fieldArtifactBindings = emptyList(),
            propertyArtifactBindings = emptyList(),
            sources = emptyList(),
        )
    }
}
