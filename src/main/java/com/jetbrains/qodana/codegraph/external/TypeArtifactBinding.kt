/*
 * Pairs a type id with an artifact id, compared by both values.
 */
package com.jetbrains.qodana.codegraph.external

data class TypeArtifactBinding(val typeId: Long, val artifactId: Long)
