/*
 * Links one field id to one artifact id as a value pair.
 */
package com.jetbrains.qodana.codegraph.external

data class FieldArtifactBinding(
  val fieldId: Long,
  val artifactId: Long,
)
