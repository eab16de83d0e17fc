/*
 * Collects external types and members in maps keyed by Long id, pairing each method, field and
 * property core record with its type signature.
 */
package com.jetbrains.qodana.codegraph.external

/**
 * Parent links and property accessors point back to owners only by Long id.
 */
data class ExternalUniverse(
    val typesById: Map<Long, ExternalTypeCore>,
    val methodsById: Map<Long, Pair<ExternalMethodCore, ExternalMethodTypeSig>>,
    val fieldsById: Map<Long, Pair<ExternalFieldCore, ExternalFieldTypeSig>>,
    val propertiesById: Map<Long, Pair<ExternalPropertyCore, ExternalPropertyTypeSig>>,
    val propertyAccessorsByPropertyId: Map<Long, ExternalPropertyAccessors>,
    val parentTypeIdsByTypeId: Map<Long, Set<Long>>,
    val sources: List<ExternalSourceMeta>,
)
