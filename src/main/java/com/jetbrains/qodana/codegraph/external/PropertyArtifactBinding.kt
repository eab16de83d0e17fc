/*
 * Pairs a property id with an artifact id, compared by both values.
 */
package com.jetbrains.qodana.codegraph.external

data class PropertyArtifactBinding(val propertyId: Long, val artifactId: Long)
