/*
 * Links one method id to one artifact id as a value pair.
 */
package com.jetbrains.qodana.codegraph.external

data class MethodArtifactBinding(
  val methodId: Long,
  val artifactId: Long,
)
